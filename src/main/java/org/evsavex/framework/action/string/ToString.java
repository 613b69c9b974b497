/*
 * Converts any field value to its String form and turns null into an empty string.
 */
package org.evsavex.framework.action.string;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

/*
 * Converts a value to String
 */

public class ToString extends Action {

	public void execute(Field field) {
		field.setValue((field.getValue() != null) ? field.getValue().toString() : new String(""));
	}
}
