/*
 * Accepts blank raw text, or text found inside the list string, and otherwise returns a message
 * naming the field, the value and the list.
 */
package org.evsavex.framework.action.validation;

import org.evsavex.framework.Validation;
import org.evsavex.framework.field.Field;

public class ValueList extends Validation {
	
	public String list = "";
	
	public String getList() {
		return list;
	}

	public void setList(String list) {
		this.list = list;
	}

	
	
	public String validate(Field field) {
		
		// The test is a substring search, not a split: with list "AB,CD", both "CD" and "B,C"
		// pass.
		if (!field.getRawValue().trim().equals("") &&
				list.indexOf(field.getRawValue().trim()) < 0) {
			return  field.getId() +
			" " + field.getRawValue() +
			" not in ( " + list + " )";
			
		}
		return null;
		
	}

}
