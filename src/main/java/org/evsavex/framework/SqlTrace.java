package org.evsavex.framework;

import java.util.List;

/**
 * SqlTrace is simple collection of sql statements
 */
public interface SqlTrace {

	
	/**
	 * Records one SQL statement in the trace.
	 */
	public void addSql(String sql);

	public List getSqlTrace();

}
