package org.evsavex.framework.adaptors;

import org.evsavex.framework.Component;
import org.evsavex.framework.DataAdaptor;

//TODO: why this class is a component? can be removed?
//TODO: why an adaptor cannot know the framework
public class Default implements Component, DataAdaptor {

	/**
	 * Identity adaptor. It is the starting point of the adaptor chains in this package.
	 */
	public Object get(Object datasource) {
		return datasource;
	}

	public void setContext(Component component) {

	}

	public Component getContext() {

		return null;
	}

	public void init() {
		
	}
}
