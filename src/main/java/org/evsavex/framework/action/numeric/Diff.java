/*
 * Computes the difference between the input field's value and another field's value, found by name
 * through Imex, and writes it back to the input field as a Double. The orientation decides which
 * operand comes first.
 */
package org.evsavex.framework.action.numeric;

import org.evsavex.framework.Action;
import org.evsavex.framework.Imex;
import org.evsavex.framework.field.Field;

/**
 * Action that can only be called when an input field is available
 */

public class Diff extends Action {
	private String field = null;
	/**
	 * With "pre" the named field comes first (named minus input); any other value gives input
	 * minus named. For named 10 and input 3, "pre" yields 7.0 and anything else yields -7.0.
	 */
	private String orientation = "pre"; 
	
	public void execute(Field inputField) {	
		if(inputField.getValue() == null)
			return;
		
		if(this.field != null){
			Field namedField = Imex.getField(this, this.field);
			
			// A null named value nulls the input rather than counting as zero.
			if(namedField.getValue() == null){
				inputField.setValue(null);
				return;
			}	
			
			// A value that is not a Number fails the cast, the trace is printed, and the input
			// keeps its old value.
			try {
				inputField.setValue( 
						orientation.equals("pre") ? 
							new Double( 
									((Number)namedField.getValue()).doubleValue() - 
									((Number)inputField.getValue()).doubleValue() 
								)
						:
							new Double( 
									((Number)inputField.getValue()).doubleValue() - 
									((Number)namedField.getValue()).doubleValue() 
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
	
	public String getOrientation() {
		return orientation;
	}
	
	public void setField(String field) {
		this.field = field;
	}
	
	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}
}
