package org.evsavex.framework.field;

/**
 * This field maps to the fetched data of its context record.
 */
public class FetchedData extends Field
{
	public FetchedData(){
		id = "fetchedData";
	}
	
	/**
	 * Reads the context record on each call, so objectValue and reset play no part.
	 */
	public Object getValue(){
		return (getContextRecord().getFetchedData());
	}
}
