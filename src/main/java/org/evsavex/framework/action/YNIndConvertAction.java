/*
 * Sets a field's value to 1 when its text is "Y" in any case, and to 0 otherwise, so "yes" gives
 * 0.
 */
package org.evsavex.framework.action;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

public class YNIndConvertAction extends Action {
	public void execute(Field f) {
		f.setValue(f.getValue().toString().toUpperCase().equals("Y") ? new Integer(1) :new Integer(0));
	}
}
