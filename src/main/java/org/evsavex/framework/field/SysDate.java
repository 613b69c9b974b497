package org.evsavex.framework.field;

import java.util.Date;

import org.evsavex.framework.DataAdaptor;

/**
 * A Datefield whose value is obtained from the current
 * system time during data generation.
 * 
 */
public class SysDate extends Field {
	
	
	/**
	 * Based on the type of the record that contains this 
	 * field, we will always be successful in parsing 
	 * a SysDate.
	 */
	public void addDefaultValidations(){}
	
	public DataAdaptor getDefaultDataNavigator() {
		return new DataAdaptor() {
			public Object get(Object obj) {
				return new Date();
			}
		};
	}
}
