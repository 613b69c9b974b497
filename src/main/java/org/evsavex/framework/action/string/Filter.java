/*
 * Rewrites the text form of a field value by replacing every match of a regular expression with a
 * replacement string.
 */
package org.evsavex.framework.action.string;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

public class Filter extends Action {
	
	String regex = "";
	String replaceWith = "";

	
	public void execute(Field field) {
		// An empty regex turns the action off. The replacement follows String.replaceAll rules, so
		// $ and backslash in replaceWith are special, and an invalid pattern throws.
		if(field.getValue() != null && !"".equals(regex))
			field.setValue(field.getValue().toString().replaceAll(regex, replaceWith));
	}
	
	public String getRegex() {
		return regex;
	}
	
	public String getReplaceWith() {
		return replaceWith;
	}
	
	public void setRegex(String regex) {
		this.regex = regex;
	}
	
	public void setReplaceWith(String replaceWith) {
		this.replaceWith = replaceWith;
	}
}
