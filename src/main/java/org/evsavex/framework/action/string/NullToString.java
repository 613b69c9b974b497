package org.evsavex.framework.action.string;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

/**
 * Converts a null value to an empty string
 */

public class NullToString extends Action {
	
	/**
	 * Only null changes; every other value, including non-strings, stays exactly as it is.
	 */
	public void execute(Field field) {
		// set the value to empty string if null 
		if(field.getValue() == null)
			field.setValue(new String(""));
	}
}
