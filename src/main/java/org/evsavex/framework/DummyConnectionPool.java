/*
 * A pool with no database behind it: getConnection returns null, while freeing and init do
 * nothing, so no factory lookup happens.
 */
package org.evsavex.framework;

import java.sql.Connection;

/**
 *  returns no connection 
 */

public class DummyConnectionPool extends DefaultConnectionPool {
	public DummyConnectionPool() {
	}

	public void freeConnection(Connection connection) {
	}
	public void freeConnection(Connection connection, boolean reuse) {
	}
	public Connection getConnection() {
		return null;
	}
	public void init() {
	}
}
