/*
 * Reads the first two characters of the raw text as the hour and the next two as the minutes,
 * returning null when the hour is at most 23 and the minutes at most 59, and a message otherwise.
 */
package org.evsavex.framework.action.validation;

import org.evsavex.framework.Validation;
import org.evsavex.framework.field.Field;

public class TimeHH24MM extends Validation {
	
	public TimeHH24MM() {
		setCanFailImport("true");
	}
	
	public String validate(Field field) {
		if (!field.getRawValue().toString().trim().equals("")) {
			String rootMessage =  "Error parsing " + field.getId() + 
			" (" + field.getRawValue() + ") as HH24MM";
			
			try {
				// Only the first four characters are read: "0930" passes, "2460" fails the range
				// test, "930" makes substring throw and so fails, and "09301" passes.
				Integer hour = new Integer(field.getRawValue().substring(0, 2));
				Integer min = new Integer(field.getRawValue().substring(2, 4));
				if (hour <= 23 && min <= 59) {
					return null;
				} else {
					return rootMessage;
				}
			} catch (Exception e) {
				return rootMessage;
			}
		}
		// Blank raw text returns an empty string here, not null.
		return "";
		
	}

}
