/*
 * Turns a numeric field value into text using a DecimalFormat pattern; null and non-numeric values
 * are left untouched.
 */
package org.evsavex.framework.action.numeric;

import java.text.DecimalFormat;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

/*
 * Formats a number to a string
 */

public class Format extends Action {
	private String format = "";
	
	public Format(){
		super();
		setCanCallAtEachRecord(true); 
	}
	
	public void execute(Field field) {
		if(field.getValue() == null || !(field.getValue() instanceof Number))
			return;
		// A new DecimalFormat is built on every call, so a pattern changed through setFormat
		// applies from the next call on.
		field.setValue((new DecimalFormat(format)).format(field.getValue()));
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

}
