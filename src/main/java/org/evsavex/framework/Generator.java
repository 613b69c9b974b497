package org.evsavex.framework;

import java.sql.Connection;

/**
 * Produces values, e.g. names or keys, optionally from a database connection.
 */
public interface Generator {
	public Object get();

	public void setConnection(Connection connection);
}
