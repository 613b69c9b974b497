package org.evsavex.framework;

/**
 * Names are arbitrary objects, so lookup equality is up to the implementation.
 */
public interface DataAdaptor {
	/**
	 * gets the value stored under this name
	 * @param name
	 * @return value
	 */
	public Object get(Object name);
}
