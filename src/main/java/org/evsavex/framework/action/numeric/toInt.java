package org.evsavex.framework.action.numeric;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

/*
 * Converts a string to a java.lang.Integer
 */


public class toInt extends Action {

	/**
	 * Parses the value's text, so "12.0" or digits beyond the int range fail and the value stays
	 * as it was.
	 */
	public void execute(Field field) {
		if(field.getValue() == null)
			return;
		
		try{
			field.setValue(new Integer(field.getValue().toString()));
		}catch(Exception ex){
			// do nothing, if field value cannot be converted to an integer it remains the same
		}
	}
}
