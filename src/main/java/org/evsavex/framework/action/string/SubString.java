package org.evsavex.framework.action.string;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

/**
 * Extracts a substring from the current element string value
 * 
 *
 */
public class SubString extends Action {
	
	private int beginIndex = 0;
	private int endIndex = 0;

	/**
	 * endIndex 0 means up to the end; a negative endIndex counts back from the end, so "abcdef"
	 * with 1 and -2 gives "bcd".
	 */
	public void execute(Field field) {
		if(field.getValue() == null)
			return;
		
		int toIndex;
		if(endIndex == 0)
			toIndex = field.getValue().toString().length();
		else
			toIndex = endIndex < 0 ? field.getValue().toString().length() + endIndex : endIndex;
		
		// A range past the end of the text, or one that ends before it begins, leaves the value unchanged.
		if(toIndex <= field.getValue().toString().length() && beginIndex <= field.getValue().toString().length() && beginIndex <= toIndex)
			field.setValue(field.getValue().toString().substring(beginIndex,toIndex));
	}
	
	public int getBeginIndex(){
		return beginIndex;
	}
	
	public int getEndIndex(){
		return endIndex;
	}
	
	public void init() {
		super.init();
	}
	
	public void setBeginIndex(int beginIndex) {
		this.beginIndex = beginIndex;
	}
	
	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}
}
