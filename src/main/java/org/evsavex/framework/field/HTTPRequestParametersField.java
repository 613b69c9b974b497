/*
 * Supplies a field value taken from a Map of String arrays, one array per parameter name, such as
 * HTTP request parameters. The value is the array element that matches the current record number
 * of the Import two levels up the component tree. It pairs with the HTTPRequestParameters
 * iterator, which returns the same Map once for each value.
 */
package org.evsavex.framework.field;

import java.util.Map;

import org.evsavex.framework.DataAdaptor;
import org.evsavex.framework.Import;

/**
 * Use this with org.evsavex.framework.iterators.HTTPRequestParameters
 * @see org.evsavex.framework.iterators.HTTPRequestParameters
 */
public class HTTPRequestParametersField extends Field {

	private String parameterName = null;

	public DataAdaptor getDefaultDataNavigator() {
		return new DataAdaptor() {
			public Object get(Object obj) {
				int record = ((Import)getParentComponent().getParentComponent()).getRecordNumber();
				try {
					// record - 1 turns the one-based record number into an array index, so record
					// 2 reads element 1. A missing key, a non-array value or an index out of range
					// returns null.
					return ((String[])((Map)obj).get(parameterName))[record-1];
				}
				catch (Exception e) {
					return null;
				}
			}
		};
	}

	/**
	 * @return Returns the parameterName.
	 */
	public String getParameterName() {
		return parameterName;
	}

	@Override
	public void init() {
		super.init();
		// The adaptor has no other way to find its array, so the field refuses to start without a
		// parameter name.
		if (parameterName == null) throw new RuntimeException("parameterName must be set for HTTPRequestParametersField.");
	}

	/**
	 * @param parameterName The parameterName to set.
	 */
	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

}
