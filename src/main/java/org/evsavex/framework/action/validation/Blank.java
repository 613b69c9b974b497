/*
 * Returns a message when the trimmed raw text is empty, otherwise null; an exception, as from a
 * null raw text, is printed and yields null.
 */
package org.evsavex.framework.action.validation;

import org.evsavex.framework.Validation;
import org.evsavex.framework.field.Field;

public class Blank extends Validation {
	
	public String validate(Field field) {
		
		try {
			
			if (field.getRawValue().trim().equals("")) {
				return field.getId() + " is Blank";
			} 

			

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

}
