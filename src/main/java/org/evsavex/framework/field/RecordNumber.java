package org.evsavex.framework.field;

import org.evsavex.framework.Record;

/**
 * A field whose value is the number of the record 
 * that is being processed.
 */
public class RecordNumber extends Field {
	/**
	 * Based on the type of the record that contains this 
	 * field, we will always be successful in parsing 
	 * a RecordNumber.
	 */
	public void addDefaultValidations(){}
	
	public Object getValue() {
		return new Integer(((Record)getParentComponent()).getRecordNumber());
	}	
}
