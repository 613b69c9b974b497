/*
 * A single yes-or-no test, evaluated on each check call.
 */
package org.evsavex.framework;

public interface Condition {
	public boolean check();
}
