package org.evsavex.framework.field;

import org.evsavex.framework.DataAdaptor;
import org.evsavex.framework.Record;
import org.evsavex.framework.adaptors.ResultSetData;

/**
 * Defines fields that will receive their value 
 * from result sets of queries.
 * 
 */
public class ResultSet extends OutField {
	
	/**
	 * The org.evsavex.framework.adaptors.ResultSetData will be set as the 
	 * field's DataNavigator.
	 * @return ResultSetData
	 */  
	public DataAdaptor getDefaultDataNavigator() {
		ResultSetData rsd = new ResultSetData();
		rsd.setMapto(getMapto());
		rsd.setDataName(getId());
		rsd.setType(type);
		return rsd;
	}
	
	public void reset(Object obj) {
		super.reset();
		rawValue = "";
		objectValue = null;
		if ( dataNavigatorInstance != null ) {
			objectValue = dataNavigatorInstance.get(obj);
		}
		if ( objectValue != null ) rawValue = objectValue.toString();
		if ( ! ((Record) getParentComponent()).isCachingMode() ) fireActions();
	}
}
