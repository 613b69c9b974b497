/*
 * Sets a field to the configuration parameter named by param, passing a default value to the
 * lookup.
 */
package org.evsavex.framework.action;

import org.evsavex.framework.Action;
import org.evsavex.framework.Imex;
import org.evsavex.framework.field.Field;

public class ReadConfigParam extends Action {

	private String param = null;
	private String defaultValue = null;

	public void execute(Field f) {
		f.setValue(Imex.getParam(getParam(), getDefaultValue()));
	}

	public String getDefaultValue() {
		// Without an explicit default, falls back to the value bound to the defaultValue property
		// through Imex.
		if (defaultValue == null) {
			return (String) Imex.getBoundPropertyValue(this, "defaultValue");
		}
		return defaultValue;
	}

	public String getParam() {
		return param;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setParam(String param) {
		this.param = param;
	}
}
