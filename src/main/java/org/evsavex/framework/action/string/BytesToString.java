/*
 * Decodes a byte-array field value into a String using the platform's default charset.
 */
package org.evsavex.framework.action.string;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

/*
 * Converts a byte[] to String
 */

public class BytesToString extends Action {

	public void execute(Field field) {
		if( field.getValue() != null ){
			try {
				// Any other value type fails the cast, the error is printed, and the value is
				// kept.
				field.setValue(new String((byte[])field.getValue()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
