/*
 * Adds the numeric value of another field, looked up by name through Imex, to the input field's
 * value and stores the sum back as a Double. While no field name is set, the input is left as it
 * is.
 */
package org.evsavex.framework.action.numeric;

import org.evsavex.framework.Action;
import org.evsavex.framework.Imex;
import org.evsavex.framework.field.Field;

/**
 * Action that can only be called when an input field is available
 */

public class Add extends Action {
	private String field = null;
	
	public void execute(Field inputField) {	
		if(inputField.getValue() == null)
			return;
		
		if(this.field != null){
			Field namedField = Imex.getField(this, this.field);
			
			// A null in the named field makes the result null rather than being treated as zero.
			if(namedField.getValue() == null){
				inputField.setValue(null);
				return;
			}
			
			// Both values are cast to Number, so 2 and 3.5 give 5.5; a non-numeric value throws
			// here, the trace is printed, and the input keeps its old value.
			try {					
				inputField.setValue(
						new Double( 
								((Number)namedField.getValue()).doubleValue() + 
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
