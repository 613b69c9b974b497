/*
 * Hands out numeric keys from blocks reserved through SysTableKey and fetches a new block only
 * when the current one cannot cover a request. id holds the next key to hand out, and currentLevel
 * holds how many keys of the block are used.
 */
package org.evsavex.framework;

import java.sql.Connection;

import org.evsavex.framework.util.SysTableKey;

/**
 * Default Imex key generator.  Takes the keys either from a given connection or from a connection pool.
 */

public class DefaultKeyGenerator extends BaseComponent implements KeyGenerator {

	private Connection conn;
	private ConnectionPool connectionPool;
	private int currentLevel = 0;
	private long id = 0;
	private int range = 1;

	public ConnectionPool getConnectionPool() {
		return connectionPool;
	}

	public int getRange() {
		return range;
	}

	public void init() {
	}

	public Object next() {
		return next(1);
	}

	public Object next(int count) {
		// E.g. range 10 and SysTableKey returning 100: next() refills and returns 100, leaving id
		// 101. next(9) fits because 1 + 9 is not above 10 and returns 101. The following next()
		// refills. A count above range reserves count keys instead.
		if ((id == 0) || (currentLevel + count > range)) {
			currentLevel = 0;
			int keyrange = range;
			if (count > range) {
				keyrange = count;
			}
			// A connection given through setConnection takes precedence over the pool and serves
			// one refill only, since conn is cleared afterwards. A later refill needs the pool or
			// a new connection.
			if (connectionPool != null && conn == null) {
				conn = connectionPool.getConnection();
				try {
					id = ((Number) (SysTableKey.getInstance().next(conn, keyrange, true))).longValue();
				} catch (Exception e) {
					log.error("", e);
					ImexException ex = new ImexException("Failed to generate a new key.");
					ex.initCause(e);
					throw ex;
				} finally {
					this.connectionPool.freeConnection(conn);
					conn = null;
				}
			} else {
				if (conn == null) {
					throw new RuntimeException("Please provide a JDBC connection");
				} else {
					try {
						id = ((Number) (SysTableKey.getInstance().next(conn, keyrange, false))).longValue();
					} catch (Exception e) {
						log.error("", e);
						ImexException ex = new ImexException("Failed to generate a new key.");
						ex.initCause(e);
						throw ex;
					} finally {
						conn = null;
					}
				}
			}
			log.debug("key = " + id);
		}
		currentLevel += count;
		id += count;
		// Reserves count consecutive keys and returns the first.
		return new Long(id - count);
	}

	public void setConnection(Connection connection) {
		conn = connection;
	}

	public void setConnectionPool(ConnectionPool connectionPool) {
		this.connectionPool = connectionPool;
	}

	public void setContext(Component context) {
	}

	public void setRange(int range) {
		if (range <= 0) {
			throw new RuntimeException("Invalid key range requested:" + range);
		}
		this.range = range;
	}
}
