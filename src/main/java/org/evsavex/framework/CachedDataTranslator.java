/*
 * Loads a two-column lookup from one table into an in-memory Hashtable and answers translations
 * from it without further queries. init must run first: it creates the cache, runs one SELECT on a
 * pooled connection at read-uncommitted isolation, and maps each first-column value to its
 * second-column value. getTranslatedValue and add only read or write that cache.
 */
package org.evsavex.framework;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

public class CachedDataTranslator extends BaseComponent implements Translator {
	private String tableName = "";
	private String field = "";
	private String key = "";
	private String condition = "";
	private Hashtable cache = null;
	private ConnectionPool connectionPool = null;
	private boolean inited = false;
	
	/**
	 * Stores under key, not value, the same direction init uses. Hashtable rejects a null key or
	 * value with NullPointerException, and before init the cache is still null.
	 */
	public void add(Object value, Object key) {
		cache.put(key, value);
		
	}
	public String getCondition() {
		return condition;
	}
	public ConnectionPool getConnectionPool() {
		return connectionPool;
	}
	public Component getContext() {
		return null;
	}
	public String getField() {
		return field;
	}
	public String getKey() {
		return key;
	}
	public String getTableName() {
		return tableName;
	}
	public Object getTranslatedValue(Object key) {
		return cache.get(key);
	}
	public void init() {
		Connection conn =  connectionPool.getConnection();
		cache = new Hashtable();
		// The condition is pasted verbatim after the table, so a non-empty one needs its own
		// where; e.g. field code, key name, table t and an empty condition give SELECT distinct
		// code,name from t.
		String sql = "SELECT distinct " + field+ "," + key + " from " + tableName+ " "+condition;
		log.debug(sql);
		Statement st = null;
		try {
			try {
				conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			} catch(Exception ignored) {
				//failure to change the isolation level is ignored
			}
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			while(rs.next()) {
				try {
					// A null first column makes the put throw, so that row is skipped. A null
					// second column is stored as an empty string. A repeated first-column value
					// keeps the last row read.
					cache.put(rs.getString(1), (rs.getObject(2)==null?"":rs.getObject(2)));
				} catch(Exception ignored) {
					log.debug("Ignoring null values");
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			log.error("", ex);
			ImexException iex = new ImexException(ex.getMessage());
			iex.initCause(ex);
			throw iex;
		} finally {
			try {
				st.close();
				try {
					// The connection is switched to read committed before it goes back to the
					// pool.
					conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);				
				} catch(Exception ignored) {
					//failure to change the isolation level is ignored
				}
				connectionPool.freeConnection(conn);
			} catch(Exception e) {
				e.printStackTrace();
				
			}
		}
		inited = true;
	}
	public void setCondition(String condition) {
		this.condition = condition;
	}
	public void setConnectionPool(ConnectionPool connectionPool) {
		this.connectionPool = connectionPool;
	}
	public void setContext(Component context) {
	}
	public void setField(String field) {
		this.field = field;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

}
