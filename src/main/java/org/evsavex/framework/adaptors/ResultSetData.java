/*
 * Reads one column, named by mapto, from a ResultSet, choosing getDouble, getString or getObject
 * by type; any other input is cast to Map and read by dataName instead.
 */
package org.evsavex.framework.adaptors;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.evsavex.framework.BaseComponent;
import org.evsavex.framework.DataAdaptor;
import org.evsavex.framework.ImexException;

/**
 * 
 * map a resultSet to a field
 *
 */
public class ResultSetData  extends BaseComponent implements DataAdaptor {
	public final static String NUMERIC = "numeric";
	public final static String STRING = "string";
	public final static String DATE = "date";
	public final static String BINARY = "binary";
	
	
	
	
	/**
	 * Only "numeric" and "string" pick a typed getter; null, "date", "binary" or any other value
	 * falls through to getObject.
	 */
	private String type = null;
	private String mapto = null;
	private String dataName = null;//for use with a map

	public Object get(Object datasource) {
		try {
			if (datasource instanceof ResultSet) {
				if (NUMERIC.equals(type)) {
					// JDBC getDouble returns 0 for an SQL NULL, so a missing number reads as 0.0
					// here.
					return ((ResultSet)datasource).getDouble(getMapto());
				} else if (STRING.equals(type)) {
					return ((ResultSet)datasource).getString(getMapto());
				} else {
					return ((ResultSet)datasource).getObject(getMapto());
				}
			} else {
				//use the map
				return ((Map) datasource).get(getDataName());
			}
		} catch (SQLException e) {
			// Only SQLException is wrapped; an input that is not a Map fails the cast with a
			// ClassCastException, which propagates as is.
			throw new ImexException(e.getMessage());
		}
	}

	
	
	public String getDataName() {
		return dataName;
	}



	public String getMapto() {
		return mapto;
	}

	public String getType() {
		return type;
	}



	public void setDataName(String dataName) {
		this.dataName = dataName;
	}

	public void setMapto(String mapto) {
		this.mapto = mapto;
	}

	public void setType(String type) {
		this.type = type;
	}

	


}
