package org.evsavex.framework;

public interface DataIterator {
	public void initIterator(Object source);
	/**
	 * Returns null at the end, as CachedResultSet does.
	 */
	public Object next();
}
