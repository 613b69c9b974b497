/*
 * Returns the same Map of String arrays once for each value of the named parameter.
 * HTTPRequestParametersField then reads the matching element by record number. init rejects a
 * missing parameterName, and initIterator must run before next.
 */
package org.evsavex.framework.iterators;

import java.util.Map;

import lombok.SneakyThrows;

import org.evsavex.framework.Component;
import org.evsavex.framework.DataIterator;
import org.evsavex.framework.ImexException;

/**
 * DataIterator over a Map of HTTP request parameters. It iterates once
 * for each value of the parameter named by parameterName.
 */

public class HTTPRequestParameters implements Component, DataIterator {

	Map data = null;

	int recordCount = 0;

	int currentRecord = 0;

	String parameterName = null;

	public Component getContext() {
		return null;
	}

	public String getParameterName() {
		return parameterName;
	}

	public void init() {
		if (parameterName == null) throw new RuntimeException(
				"Please set a parameterName");
	}

	@SneakyThrows
	public void initIterator(Object obj) {
		try {
			data = (Map) obj;
			// A missing key or a value that is not a String[] throws, and the error is rethrown as
			// ImexException. A value of ["a","b","c"] gives recordCount 3.
			recordCount = ((String[]) data.get(parameterName)).length;
			currentRecord = 0;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ImexException(e.getMessage());
		}
	}

	public Object next() {
		// With recordCount 3, the first three calls return the map and the fourth returns null.
		if (currentRecord < recordCount) {
			currentRecord++;
			return data;
		}
		return null;
	}

	public void setContext(Component parent) {
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

}
