package org.evsavex.framework.action.string;

import java.text.Format;
import java.text.NumberFormat;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

/*
 * Removes leading zeros by parsing the value as a number
 */

public class LTrimZeros extends Action {
	
	private Format formatter;

	public LTrimZeros(){
		formatter = NumberFormat.getInstance();
	}
	
	/**
	 * Leading zeros go because the value is parsed with the default-locale number format and
	 * printed back: "007" becomes "7".
	 */
	public void execute(Field field) {
		if(field.getValue() != null){
			try {
				field.setValue(formatter.parseObject(field.getValue().toString()).toString());
			} catch (Exception e) {
				// Text that does not parse is left unchanged.
				e.printStackTrace();
			}
		}
	}
}
