package org.evsavex.framework.field;

import org.evsavex.framework.DataAdaptor;
import org.evsavex.framework.adaptors.MapData;

/**
 * A field that obtains its value from a Map of values. The value whose key
 * is the mapkey of this field will be chosen as the value of this 
 * field.
 */

public class MapBound extends Field {
	
	@Mapping
	private String mapkey = null;
	
	public DataAdaptor getDefaultDataNavigator() {
		MapData md = new MapData();
		md.setKey(mapkey);
		return md;
	}

	public String getMapkey() {
		return mapkey;
	}
	
	@Override
	public void init() {
		super.init();
		if (mapkey == null) throw new RuntimeException("key must be set for MapBoundField.");
	}

	public void setMapkey(String mapkey) {
		this.mapkey = mapkey;
	}
}
