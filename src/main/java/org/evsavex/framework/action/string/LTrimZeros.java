package org.evsavex.framework.action.string;

import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;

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
				String text = field.getValue().toString();
				ParsePosition pos = new ParsePosition(0);
				Object number = formatter.parseObject(text, pos);
				// Text that does not parse, or goes on past the number with more than spaces, is left unchanged.
				if(number != null && text.substring(pos.getIndex()).trim().isEmpty())
					field.setValue(number.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
