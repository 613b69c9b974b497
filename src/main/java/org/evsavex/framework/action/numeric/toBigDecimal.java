package org.evsavex.framework.action.numeric;

import java.math.BigDecimal;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

/*
 * Converts a string a java.math.BigDecimal
 */

public class toBigDecimal extends Action {

	/**
	 * Parses the value's text, so any type whose toString is a valid decimal, such as "12.50",
	 * converts.
	 */
	public void execute(Field field) {
		if(field.getValue() == null)
			return;
		
		try{
			field.setValue(new BigDecimal(field.getValue().toString()));
		}catch(Exception ex){
			// do nothing, if field value cannot be converted to a BigDecimal it remains the same
		}
	}
}
