/*
 * Accepts or rejects strings by whether they contain any configured substring, and
 * acceptIfContains chooses which outcome passes.
 */
package org.evsavex.framework;

import java.util.ArrayList;
import java.util.List;

public class ContainsFilter implements Component, Filter {
	private List<String> contains = new ArrayList<String>();
	private String acceptIfContains = "true";
	
	private boolean contains(String name) {
		for(int i=0;i<contains.size();i++) {
			if(name.indexOf(contains.get(i)) >= 0) {
				return true;
			}
		}
		return false;
	}
	
	public boolean accept(Object object) {
		if(!(object instanceof String)) {
			return false;
		}
		String val = (String)object;
		// acceptIfContains must be exactly true or false, or every string is rejected. E.g. with
		// contains [abc] and true, xabcx passes and xyz does not; an empty list passes strings
		// only under false.
		if(contains(val) && acceptIfContains.equals(Constants.TRUE)) {
			return true;
		}
		if((!contains(val)) && acceptIfContains.equals(Constants.FALSE)) {
			return true;
		}
		return false;
	}
	public String getAcceptIfContains() {
		return acceptIfContains;
	}
	public String getContains() {
		return null;
	}
	public Component getContext() {
		return null;
	}
	public void init() {
		
	}
	public void setAcceptIfContains(String acceptIfContains) {
		this.acceptIfContains = acceptIfContains;
	}
	/**
	 * Each call appends one substring rather than replacing the list.
	 */
	public void setContains(String contains) {
		this.contains.add(contains);
	}
	public void setContext(Component context) {
		
	}
	
}
