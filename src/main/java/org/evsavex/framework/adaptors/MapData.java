/*
 * Looks up key in the map produced by an inner adaptor, which by default passes the input through.
 * A null input or a value that is not a map gives null instead of an error, and init rejects a
 * missing key.
 */
package org.evsavex.framework.adaptors;

import java.util.Map;

import org.evsavex.framework.BaseComponent;
import org.evsavex.framework.Component;
import org.evsavex.framework.DataAdaptor;
import org.evsavex.framework.ImexException;

/**
 * 
 * get field from datasource
 *
 */
public class MapData  extends BaseComponent  implements DataAdaptor {
	private String key = null;

	//Starting data
	protected DataAdaptor  dataNavigatorInstance  = new Default();

	public MapData() {
		
	}
	
	public MapData(String key) {
		this.key = key;
	}

	public Object get(Object datasource) {
		// This tests the original input, before the inner adaptor runs; a null from the adaptor is
		// not a Map and so also yields null.
		if (datasource == null) return null;
		try {
			Object raw = dataNavigatorInstance.get(datasource);
			if (raw instanceof Map) {
				return ((Map)raw).get(key);
			} else {
				return null;
			}
			

		} catch (Exception e) {
			log.error("",e);
			throw new ImexException(e.getMessage());
		}
	}

	public Component getContext() {

		return null;
	}

	public DataAdaptor getDataAdaptor() {
		return dataNavigatorInstance;
	}

	public String getKey() {
		return key;
	}
	
	
	public void init() {
		super.init();
		if (key == null) {
			throw new RuntimeException("key must be set for MapDataNavigator.");
		}
	}
	

	public void setContext(Component component) {


	}

	public void setDataAdaptor(DataAdaptor instance) {
		this.dataNavigatorInstance = instance;
	}

	public void setKey(String key) {
		this.key = key;
	}


}
