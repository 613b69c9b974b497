/*
 * Requires the trimmed raw text to parse as a number above zero: "0" or "-1" returns a message,
 * "0.1" passes with null, and text that cannot be parsed is printed and passes.
 */
package org.evsavex.framework.action.validation;

import org.evsavex.framework.Validation;
import org.evsavex.framework.field.Field;

public class Positive extends Validation {
	public String validate(Field field) {
		
		try {
			
			Float num = new Float(field.getRawValue().trim());
			if (num <=0) {
				return field.getId() + " must be > than 0.";
			} 

			

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

}
