/*
 * Requires the trimmed raw text to parse as a number below zero: "-2.5" passes with null, "0" or
 * "3" returns a message, and text that cannot be parsed is printed and passes.
 */
package org.evsavex.framework.action.validation;

import org.evsavex.framework.Validation;
import org.evsavex.framework.field.Field;

public class Negative extends Validation {
	
	public Negative() {
		
	}
	
	public String validate(Field field) {
		
		try {
			
			Float num = new Float(field.getRawValue().trim());
			if (num >= 0) {
				return field.getId() + " must be < than 0.";
			} 

			

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

}
