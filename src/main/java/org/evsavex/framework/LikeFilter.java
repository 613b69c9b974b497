/*
 * Accepts a JDBC row when the named column's string contains the pattern as a plain substring,
 * with no SQL wildcards. A null column rejects the row, and a null pattern accepts every row with
 * a value.
 */
package org.evsavex.framework;

import java.sql.ResultSet;

public class LikeFilter implements Filter,Component {
	
	private String pattern=null;
	
	private String field=null;
	
	public boolean accept(Object o){
		try{
			String value = ((ResultSet)o).getString(field);
			if(value==null)
				return false;
			
			String pat = getPattern();
			
			if(pat==null)
				return true;
			
			return (value.indexOf(pat)>=0);
			
		}catch (Exception e) {
			// Any failure, such as an object that is not a ResultSet, prints the trace and
			// rejects.
			e.printStackTrace();
		}
		return false;
	}

	public void init() {
		

	}

	public String getPattern() {
		
		// Without an explicit pattern, the bound property "pattern" is looked up through Imex on
		// every call.
		if(pattern==null)
			return (String)Imex.getBoundPropertyValue(this,"pattern");
		
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public void setContext(Component parent) {
		
	}

	public Component getContext() {
		return null;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}
}
