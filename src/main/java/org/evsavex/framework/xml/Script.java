/*
 * Holds a script body and a file name; toString wraps only the body in a CDATA section inside a
 * script element.
 */
package org.evsavex.framework.xml;

public class Script {
	protected String file;
	protected String value;

	public String getFile() {
		return file;
	}

	public String getValue() {
		return value;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String toString() {
		return this.toString("");
	}

	public String toString(String tab) {
		StringBuffer sb = new StringBuffer("");
		sb.append(tab);
		sb.append("    <script>" + System.lineSeparator());
		sb.append(tab + "    <![CDATA[ ");
		// A null value is written by StringBuffer as the text "null"; the value is padded by one
		// space on each side.
		sb.append(value);
		sb.append(" ]]>" + System.lineSeparator());
		sb.append(tab + "    </script>");

		return sb.toString();
	}

}
