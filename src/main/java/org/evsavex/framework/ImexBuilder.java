/*
 * Declares one factory method, create, returning an Object of any type.
 */
package org.evsavex.framework;

public interface ImexBuilder {
	public Object create();
}
