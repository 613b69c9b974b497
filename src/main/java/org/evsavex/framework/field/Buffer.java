package org.evsavex.framework.field;

import org.evsavex.framework.ImexException;

/**
 * A field that accumulates the values read by its data adaptor, one per line.
 */
public class Buffer extends Field
{
	public void init(){
		super.init();
		// Each init starts the accumulated text from empty.
		objectValue = new StringBuffer();
	}

	/**
	 * super.reset is not called, so earlier lines are kept between records.
	 */
	public void reset(Object in)
	{
		try{
            if(dataNavigatorInstance!=null)
                ((StringBuffer)objectValue)
					.append( dataNavigatorInstance.get(in) + System.lineSeparator() );
			// rawValue holds all text gathered so far, one value per line.
			rawValue = objectValue.toString();
			fireActions();
		}
        catch(ImexException ie)
        {
            log.error(ie);throw ie;
        }
	}

	public void resetBuffer(){
		// Lets callers clear the accumulated text without a full init.
		objectValue = new StringBuffer();
	}
}
