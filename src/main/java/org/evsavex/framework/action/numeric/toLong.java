package org.evsavex.framework.action.numeric;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

/*
 * Converts a string to a java.lang.Long
 */

public class toLong extends Action {

	/**
	 * Parses the value's text; decimals or digits beyond the long range fail and the value stays
	 * unchanged.
	 */
	public void execute(Field field) {
		if(field.getValue() == null)
			return;
		
		try{
			field.setValue(new Long(field.getValue().toString()));
		}catch(Exception ex){
			// do nothing, if field value cannot be converted to a long it remains the same
		}
	}
}
