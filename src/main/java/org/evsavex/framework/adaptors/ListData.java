/*
 * Returns the element at index order of the list passed in, or null for a null input; the input
 * must be a java.util.List, and a bad index or a wrong type is logged and rethrown as an
 * ImexException.
 */
package org.evsavex.framework.adaptors;

import java.util.List;

import org.evsavex.framework.BaseComponent;
import org.evsavex.framework.Component;
import org.evsavex.framework.DataAdaptor;
import org.evsavex.framework.ImexException;

/**
 * 
 * get data at the specified index in the list
 *
 */
public class ListData extends BaseComponent  implements DataAdaptor {
	/**
	 * -1 marks the index as unset and init rejects it; setIndex and setOrder both write this
	 * field.
	 */
	private int order = -1;

	public Object get(Object datasource) {
		if (datasource == null) return null;
		try {
				return ((List) datasource).get(order);

		} catch (Exception e) {
			log.error("",e);
			throw new ImexException(e.getMessage());
		}
	}

	public Component getContext() {

		return null;
	}

	public int getIndex() {
		return order;
	}

	public int getOrder() {
		return order;
	}

	public void init() {
		super.init();
		if (order == -1) {
			throw new RuntimeException("index must be set for ListData Navigator.");
		}
	}

	public void setContext(Component component) {


	}

	public void setIndex(int order) {
		this.order = order;
	}

	public void setOrder(int order) {
		this.order = order;
	}


}
