/*
 * Replaces a String field value with its String.hashCode as an Integer; null and values of other
 * types are left unchanged.
 */
package org.evsavex.framework.action.string;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

public class hashCode extends Action {

	public void execute(Field field) {
		if(field.getValue() != null && field.getValue() instanceof String){
			field.setValue(new Integer(field.getValue().toString().hashCode()));
		}	
	}
}
