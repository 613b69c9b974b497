package org.evsavex.framework.iterators;

import org.evsavex.framework.Component;
import org.evsavex.framework.DataIterator;

/**
 * An implementation of a DataIterator that iterates only once to return the initial data source.
 */
public class Default implements Component, DataIterator{
	
	Object data = null;
	
	boolean nextInvoked = false;

	/**
	 * Does nothing, returns null. Since Default DataIterator is a 
	 * self-running Component, it does not need a parent.
	 */
	
	public Component getContext() {
		return null;
	}
	
	public void init() {
	}
	
	public void initIterator(Object obj){
		data = obj;
		nextInvoked = false;
	}
	
	public Object next(){
		if (!nextInvoked) {
	    	nextInvoked = true;
	    	return data;
	    }
	    return null;
	}
	
	public void setContext(Component parent) {
	}

}
