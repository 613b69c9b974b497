package org.evsavex.framework.action.string;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

/**
 * Converts the current element string value to lower case
 */

public class toLower extends Action {
	/**
	 * Uses the default locale's case rules; non-String values are left unchanged.
	 */
	public void execute(Field field) {
		if(field.getValue() != null && field.getValue() instanceof String){
			field.setValue(field.getValue().toString().toLowerCase());
		}		
	}
}
