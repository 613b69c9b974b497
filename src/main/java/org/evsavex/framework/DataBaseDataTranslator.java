/*
 * Translates one value per call by querying the table directly, with no cache; add and init do
 * nothing. Each lookup borrows a pooled connection, runs a prepared SELECT matching the first
 * configured column, returns the second column of the first row, and frees the connection in
 * finally.
 */
package org.evsavex.framework;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class DataBaseDataTranslator extends BaseComponent implements Translator {
	private String tableName = "";
	private String field = "";
	private String key = "";
	private String condition = "";
	private ConnectionPool connectionPool = null;
	
	public void add(Object value, Object key) {
		//not implemented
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
		Object obj = null;
		
		// A null lookup value returns null without borrowing a connection.
		if(key == null) {
			return null;
		}
		 
		// With field code and an empty condition the query ends in where code = ?; with condition
		// where a = 1 it ends in where a = 1 and code = ?.
		Connection conn =  connectionPool.getConnection();
		// As in CachedDataTranslator, the condition carries its own WHERE keyword.
		String sql = "SELECT " + field+ "," + this.key + " from " + tableName+ " " + condition + (condition.trim().equals("") ? " where " : " and ") + field+ " = ? ";
		PreparedStatement st = null;
		try {
			st = conn.prepareStatement(sql);
			st.setObject(1, key);
			ResultSet rs = st.executeQuery();
			// Only the first matching row counts. Extra rows are ignored, and no match leaves
			// null.
			if(rs.next()) {
				obj = rs.getObject(2);
			}
		} catch(Exception ex) {
			// A failed query is thrown, so null means no match.
			ImexException ie = new ImexException(ex.getMessage());
			ie.initCause(ex);
			throw ie;
		} finally {
			try {
				if(st != null) {
					st.close();					
				}
				connectionPool.freeConnection(conn);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return obj;
	}
	public void init() {
		//not implemented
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
