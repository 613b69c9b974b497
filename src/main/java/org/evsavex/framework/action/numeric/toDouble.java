package org.evsavex.framework.action.numeric;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

public class toDouble extends Action {

	/**
	 * Parses the value's text; text that is not a valid double, such as "abc", stays as it was.
	 */
	public void execute(Field field) {
		if(field.getValue() == null)
			return;
		
		try{
			field.setValue(new Double(field.getValue().toString()));
		}catch(Exception ex){
			// do nothing, if field value cannot be converted to a double it remains the same
		}		
	}

}
