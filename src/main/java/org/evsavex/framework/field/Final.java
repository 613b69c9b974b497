package org.evsavex.framework.field;

import org.evsavex.framework.ImexException;

/**
 * A Final field, whose value can only be set until it is first reset.
 * 
 */
public class Final extends Field
{
	private boolean inited = false;

	/**
	 * Neither the value nor the adaptor is touched; only the actions run.
	 */
	public void reset(Object in){
		inited = true;
	    try{
			fireActions();
	    }
	    catch(ImexException ie){
	        log.error(ie);throw ie;
	    }
	}

	public synchronized void setValue(Object value){
		// After the first reset every setValue call is ignored.
		if(!inited)
			objectValue = value;
	}
}
