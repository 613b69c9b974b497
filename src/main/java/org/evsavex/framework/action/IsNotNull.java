/*
 * Overwrites a field that already has a value, either with a fixed string or with the value of a
 * sibling field in the same record.
 */
package org.evsavex.framework.action;

import org.evsavex.framework.Action;
import org.evsavex.framework.Record;
import org.evsavex.framework.field.Field;

public class IsNotNull extends Action {
	private String field = null;

	private String strValue = null;

	public void execute(Field f) {
		if (f.getValue() == null) {
			return;
		}
		// strValue wins when both are set; if neither is set, the value is left unchanged.
		if (strValue != null) {
			f.setValue(strValue);
		} else if (field != null) {
			Field sourceField = (Field) ((Record) f.getParentComponent())
					.getElementById(field);
			f.setValue(sourceField.getValue());
		}
	}

	public String getField() {
		return field;
	}

	public String getStrValue() {
		return strValue;
	}

	public void setField(String field) {
		this.field = field;
	}

	public void setStrValue(String strValue) {
		this.strValue = strValue;
	}
}
