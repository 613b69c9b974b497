/*
 * Replaces a field's value with one piece of it, cut out at a delimiter.
 */
package org.evsavex.framework.action;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

public class SplitAction extends Action {
	private String delimiter;
	private String index;

	public void execute(Field f) {

		// split takes a regular expression, so "|" or "." must be escaped. "a;b;c" with ";" and
		// index "1" gives "b", and an index past the last piece throws.
		String[] data = f.getValue().toString().split(delimiter);
		f.setValue(data[Integer.valueOf(index)]);

	}

	public String getDelimiter() {
		return delimiter;
	}

	public String getIndex() {
		return index;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public void setIndex(String index) {
		this.index = index;
	}

}
