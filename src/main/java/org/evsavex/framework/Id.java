package org.evsavex.framework;

/**
 * An object that stands in SQL for its id.
 */
public interface Id {
	public Object getId();
}
