package org.evsavex.framework.field;

import org.evsavex.framework.DataAdaptor;

/**
 * A field whose value is incremented each time 
 * its value is obtained.  
 */
public class RowNumber extends OutField {

	private int row = 1; 

	/**
	 * Based on the type of the record that contains this 
	 * field, we will always be successful in parsing 
	 * a RowNumber.
	 */
	public void addDefaultValidations(){}

	public DataAdaptor getDefaultDataNavigator() {
		return new DataAdaptor() {
			public Object get(Object obj) {
				return new Long(row++);
			}
		};
	}
	
	public void init() {
		super.init();
	}

	public void resetRow() {
		row = 1;
	}
}
