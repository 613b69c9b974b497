/*
 * Configurable front for a pool obtained from ConnectionPoolFactory, which does the actual
 * connection handling. Setters record name, URL, driver, credentials, limits and dialect. init
 * then picks the underlying pool, and getConnection, freeConnection and getDialect delegate to it.
 * While cp is null, as before init, frees are silently skipped, getConnection throws and
 * getDialect returns null.
 */
package org.evsavex.framework;

import java.sql.Connection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.evsavex.framework.connection.ConnectionInfo;
import org.evsavex.framework.connection.ConnectionPoolFactory;

/**
 * Base class for all connection pools
 *
 */

public class DefaultConnectionPool implements Component, ConnectionPool {
	protected static String DEF_DIALECT = "";
	static {
		try {
			// SQLServer is passed as the fallback value; if the call throws, DEF_DIALECT stays
			// empty.
			DEF_DIALECT = Imex.getParam("database.dialect", "SQLServer");
		} catch(Exception e) {
			//keep the empty dialect when the parameter cannot be read
		}
	}
	protected String name = "default";
	protected String url = "";
	protected String driver = "";
	protected String user = "";
	protected String password = "";
	protected String dialect = "";
	protected long maxConnections = 25;
	/**
	 * 15 * 60 * 1000 = 900000 milliseconds, used here only when building ConnectionInfo.
	 */
	protected long connectionTime = 15 * 60 * 1000L;// 15 minutes
	protected Log log = LogFactory.getLog("imex.ConnectionPool");
	protected org.evsavex.framework.connection.ConnectionPool cp = null;

	public DefaultConnectionPool() {
		dialect = DEF_DIALECT;
	}
	
	public void freeConnection(Connection connection) {
		if (cp != null) {
			// The single-argument form always frees with reuse set to true.
			cp.freeConnection(connection, true);
		}
	}
	

	public void freeConnection(Connection connection, boolean reuse) {
		if (cp != null) {
			cp.freeConnection(connection, reuse);
		}
	}

	public Connection getConnection() {
		if (cp != null) {
			return cp.getConnection();
		} else {
			throw new RuntimeException("Unknown Database definition:" + name + " or context not matching.");
		}
	}

	public long getConnectionTime() {
		return connectionTime;
	}

	public Component getContext() {
		return null;
	}

	/**
	 * Reports the underlying pool's dialect, not the dialect field, which only reaches
	 * ConnectionInfo.
	 */
	public String getDialect() {
		if (cp != null) {
			return cp.getDialect();
		} else {
			return null;
		}
	}

	public String getDriver() {
		return driver;
	}

	public long getMaxConnections() {
		return maxConnections;
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public void init() {
		// Name wins over URL. Because name starts as default, the URL branch runs only after
		// setName with an empty string, and the no-argument factory call only when both are empty.
		if (!"".equals(name)) {
			cp = ConnectionPoolFactory.getInstance().getConnectionPool(name);
		} else if (!"".equals(url)) {
			cp = ConnectionPoolFactory.getInstance().getConnectionPool(
					new ConnectionInfo(name, url, driver, user, password, new Long(maxConnections),
							new Long(connectionTime), dialect));
		} else {
			cp = ConnectionPoolFactory.getInstance().getConnectionPool();
		}
	}

	public void setConnectionTime(long connectionTime) {
		this.connectionTime = connectionTime;
	}

	public void setContext(Component component) {
	}

	public void setDialect(String dialect) {
		this.dialect = dialect;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public void setMaxConnections(long maxConnections) {
		this.maxConnections = maxConnections;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUser(String user) {
		this.user = user;
	}

}
