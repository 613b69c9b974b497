package org.evsavex.framework;

/**
 *
 * Implemented by components that can be initialized.
 * 
 */
public abstract interface Initializeable {
	/**
	 * Import's implementation throws when no DataIterator is set.
	 */
	public abstract void init();
}
