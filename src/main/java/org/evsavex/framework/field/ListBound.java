package org.evsavex.framework.field;

import org.evsavex.framework.DataAdaptor;
import org.evsavex.framework.adaptors.ListData;

/**
 * A field that obtains its value from a List of values. The value at the
 * position given by the order of this field will be chosen as the value 
 * of this field.
 */
public class ListBound extends Field {
	
	@Mapping
	private int order = -1;
	
	public DataAdaptor getDefaultDataNavigator() {
        ListData ld = new ListData();
        ld.setOrder(order);
        return ld;
	}

	public int getOrder() {
		return order;
	}
	
	@Override
	public void init() {
		super.init();
		if (order == -1) throw new RuntimeException("order must be set for ListBoundField.");
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
