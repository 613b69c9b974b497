/*
 * Contract for framework parts that are cloneable, initializable and can be given a context
 * component.
 */
package org.evsavex.framework;

/*******************************************************************************
 * Contract for any IMEX component
 ******************************************************************************/

public interface Component extends Cloneable, Initializeable {
	public void setContext(Component component);
}
