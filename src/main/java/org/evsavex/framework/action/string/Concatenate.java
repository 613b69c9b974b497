/*
 * Joins extra text to the input field's value, either in front or behind. The text comes from
 * another field, found by name through Imex, when that field exists and holds a non-null value.
 * Otherwise the constant is used, and if that is also null the value is left alone.
 */
package org.evsavex.framework.action.string;

import org.evsavex.framework.Action;
import org.evsavex.framework.Imex;
import org.evsavex.framework.field.Field;

/**
 * Concatenates a constant or a field value with the current field element
 *
 */

public class Concatenate extends Action {
	private String constant = null;
	private String field = null;
	/**
	 * With "pre" the extra text is prepended; any other value appends it.
	 */
	private String orientation = "pre"; 

	public void execute(Field inputField) {
		if(inputField.getValue() == null)
			return;
		
		Field f = null;
		
		// The lookup happens only when a field name is configured; otherwise f stays null and the
		// constant applies.
		if(field != null)
			f = Imex.getField(this,field);
		
		// For input "42" and constant "ID-", "pre" gives "ID-42" and any other orientation gives
		// "42ID-".
		if(orientation.equals("pre")){
			if(f != null && f.getValue() != null)
				inputField.setValue(f.getValue().toString() + inputField.getValue().toString());
			else{
				if(constant == null)
					return;
				
				inputField.setValue(constant + inputField.getValue().toString());
			}		
		}else{
			if(f != null && f.getValue() != null)
				inputField.setValue(inputField.getValue().toString() + f.getValue().toString());
			else{
				if(constant == null)
					return;
				
				inputField.setValue(inputField.getValue().toString() + constant);
			}
		}
	}
	
	public String getConstant() {
		return constant;
	}

	public String getField() {
		return field;
	}
	
	public String getOrientation() {
		return orientation;
	}

	public void setConstant(String constant) {
		this.constant = constant;
	}

	public void setField(String field) {
		this.field = field;
	}
	
	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}
}
