package org.evsavex.framework.action.numeric;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

/*
 * Converts a string a java.lang.Number
 */

public class toNumber extends Action {
	
	private String format = null;
	
	/**
	 * NumberFormat.parse reads from the start and stops at the first character it cannot use, so
	 * "12abc" yields 12. The result is a Long or Double.
	 */
	public void execute(Field field) {
		if(field.getValue() == null)
			return;

		try{
			// With no pattern set, the default locale's number format is used.
			field.setValue((format == null) ? 
					NumberFormat.getInstance().parse(field.getValue().toString()) :
					(new DecimalFormat(format)).parse(field.getValue().toString())
					);
		}catch(Exception ex){
			// do nothing, if field value cannot be parsed to a number it remains the same
		}
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}
}
