package org.evsavex.framework;

/**
 * Decides whether a data object is processed.
 */
public interface Filter {
	public boolean accept(Object o);
}
