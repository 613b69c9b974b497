/*
 * Replaces every occurrence of one character with another in the text form of the field value.
 */
package org.evsavex.framework.action.string;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

/**
 * Replaces a single character with another in the current field element
 *
 */
public class CharacterReplacing extends Action {

	/**
	 * Only the first character of oldChar and newChar is used; both must be set and non-empty
	 * before execute runs on a non-null value.
	 */
	String oldChar;
	String newChar;
	
	public void execute(Field field) {
		if(field.getValue() != null){
			// Non-string values go through toString, so the result is always a String; for example
			// "1.5" with '.' replaced by ',' becomes "1,5".
			field.setValue(field.getValue().toString().replace(oldChar.charAt(0), newChar.charAt(0)));
		}		
	}
		
	public String getNewChar() {
		return newChar;
	}

	public String getOldChar() {
		return oldChar;
	}

	public void setNewChar(String newChar) {
		this.newChar = newChar;
	}

	public void setOldChar(String oldChar) {
		this.oldChar = oldChar;
	}
}
