/*
 * Does nothing when run: addStatement always returns 0 without touching the database.
 */
package org.evsavex.framework.statement;

public class NoStatement extends UpdateStatement{


	public int addStatement() {
		return 0;
	}

}
