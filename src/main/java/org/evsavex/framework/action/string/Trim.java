package org.evsavex.framework.action.string;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

/*
 * Removes leading and trailing whitespace from a string value
 */

public class Trim extends Action {

	/**
	 * Only String instances are trimmed; other types pass through untouched, even if their text
	 * has spaces.
	 */
	public void execute(Field field) {
		if(field.getValue() != null && field.getValue() instanceof String){
			field.setValue(field.getValue().toString().trim());
		}		
	}
}
