/*
 * Multiplies the input field's numeric value by that of another field looked up by name through
 * Imex, storing the product back into the input field as a Double. Nothing happens until a field
 * name is set.
 */
package org.evsavex.framework.action.numeric;

import org.evsavex.framework.Action;
import org.evsavex.framework.Imex;
import org.evsavex.framework.field.Field;

/**
 * The field value is multiplied with the value of another field
 */

public class Multiply extends Action {
	private String field = null;
	
	public void execute(Field inputField) {	
		if(inputField.getValue() == null)
			return;
		
		if(this.field != null){
			Field namedField = Imex.getField(this, this.field);
			
			// A null named value makes the product null instead of zero.
			if(namedField.getValue() == null){
				inputField.setValue(null);
				return;
			}
			
			// For 4 and 2.5 the product is 10.0; a value that is not a Number throws, the trace is
			// printed, and the input stays as it was.
			try {					
				inputField.setValue(
						new Double( 
								((Number)namedField.getValue()).doubleValue() * 
								((Number)inputField.getValue()).doubleValue() 
							)
				);
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}
}
