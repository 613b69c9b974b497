/*
 * A field whose value is read through a SpaceDelimited adaptor set to this field's order, which
 * starts at 1.
 */
package org.evsavex.framework.field;

import org.evsavex.framework.DataAdaptor;
import org.evsavex.framework.adaptors.SpaceDelimited;

public class SpaceDelimitedField extends Field {

	@Mapping
	protected int order = 1;

	/**
	 * Each call builds a new adaptor with the order current at that moment, so a later setOrder
	 * leaves adaptors already returned unchanged.
	 */
	public DataAdaptor getDefaultDataNavigator() {
        SpaceDelimited sd = new SpaceDelimited();
        sd.setOrder(order);
        return sd;
	}
	
	public int getOrder() {
		return order;
	}
	
	@Override
	public void init() {
		super.init();
	}
	
	public void setOrder(int order) {
		this.order = order;
	}
}
