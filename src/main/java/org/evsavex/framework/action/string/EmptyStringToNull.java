package org.evsavex.framework.action.string;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

/*
 * A string field with an empty string is set to null
 */

public class EmptyStringToNull extends Action {

	/**
	 * Compares the text form, so any value whose toString is "" becomes null.
	 */
	public void execute(Field field) {
		if(field.getValue() != null && field.getValue().toString().equals(""))
			field.setValue(null);
	}
}
