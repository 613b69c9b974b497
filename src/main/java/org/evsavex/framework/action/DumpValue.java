/*
 * Prints a field's value followed by a separator to standard output.
 */
package org.evsavex.framework.action;

import org.evsavex.framework.Action;
import org.evsavex.framework.ImexComponent;
import org.evsavex.framework.field.Field;

public class DumpValue extends Action {

	String separator = ",";

	public void execute(ImexComponent c) {
		// No newline is written, so successive calls build one line: values 3 then 5 give "3,5,",
		// and a null value prints as "null".
		String value = ((Field) c).getValue() + separator;

		System.out.print(value);
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}
}
