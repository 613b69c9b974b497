/*
 * Accepts every object; its lifecycle and context methods do nothing.
 */
package org.evsavex.framework;

public class DefaultFilter implements Component, Filter {

	public boolean accept(Object object) {
		return true;
	}

	public Component getContext() {
		return null;
	}

	public void init() {
		
	}

	public void setContext(Component context) {
		
	}
	
}
