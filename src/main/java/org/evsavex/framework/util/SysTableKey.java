/*
 * Hands out numeric ids from the single-row counter table ctl_sys_next_id by raising the counter
 * by the requested count and reading back the first value of the block just reserved, returned as
 * a Double. A shared instance is available through getInstance, though the constructor is public
 * as well. Both next methods are synchronized on the instance. The caller supplies the connection
 * and decides whether it is committed here.
 */
package org.evsavex.framework.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SysTableKey {

	private static SysTableKey instance ;

	
	public SysTableKey() {
	}
	
	public synchronized  static final  SysTableKey getInstance() {
		if (instance == null) {
			instance = new SysTableKey();
		}
		return instance;
	}
	
	/** Get the next available id; returns null if the database update fails. */
	public synchronized Object next(Connection con,int aSeqId, boolean ifCommit) {
		Statement st = null;
		ResultSet rs = null;
		try {
			st = con.createStatement();
			// Example: with Next_Id at 100 and aSeqId 5, the update leaves 105 and the query
			// returns 105 - 4 = 101, so ids 101 to 105 belong to this caller.
			st.executeUpdate("update ctl_sys_next_id set Next_Id = Next_Id + "+aSeqId);
			
			// Get the values back
			rs = st.executeQuery("select Next_Id - " + (aSeqId-1) + " from ctl_sys_next_id");
			if (rs.next()) {
				Double id = new Double(rs.getDouble(1));
				if (ifCommit) {
					con.commit();
				}
				return id;
			} else {
				// This is not an SQLException, so it skips the rollback and propagates, while the
				// finally block still closes the statement.
				throw new RuntimeException("No records found in ctl_sys_next_id.");
			}
		} catch (SQLException e) {
			// A failed update or query is rolled back and reported only as a null return.
			try {
				con.rollback();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public synchronized Object next(Connection con, boolean ifCommit) {
		// A block of one makes the query subtract 0, so the new counter value itself is returned.
		return next(con,1,ifCommit);
	}

}
