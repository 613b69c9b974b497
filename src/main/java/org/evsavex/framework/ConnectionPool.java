/*
 * Borrow-and-return pair for JDBC connections: each connection taken from getConnection is handed
 * back through freeConnection.
 */
package org.evsavex.framework;

import java.sql.Connection;

/*******************************************************************************
 * Interface for managing connections
 ******************************************************************************/
public interface ConnectionPool {
	public void freeConnection(Connection connection);

	public Connection getConnection();
}
