package org.evsavex.framework;

/**
 * Handles a value, e.g. an SQL error code, and returns the outcome.
 */
public interface Handler {
	public Object execute(Object obj);
}
