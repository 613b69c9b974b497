package org.evsavex.framework.action.database;

import java.sql.Statement;

import org.evsavex.framework.Action;
import org.evsavex.framework.ImexException;
import org.evsavex.framework.Record;
import org.evsavex.framework.Value;
import org.evsavex.framework.connection.DataBaseDialect;

/*
 *	ExclusiveTableLock // exclusive table lock action
 */

public class ExclusiveTableLock extends Action implements Value
	{
	private String tableName = "";										// table name

	//------------------------------ execute at record ------------------------------

	@Override
	public void execute(Record rec)									// record
		{
		Statement statement = null;											// statement
		try {
			DataBaseDialect dialect = rec.getDataBaseDialect();					// database dialect
			statement = rec.getConnection().createStatement();					// statement
			// The lock syntax comes from the dialect, so the same action runs against different
			// databases.
			String sql = dialect.lockTableCommand(tableName);					// sql
			log.debug(sql);														// log
			// An empty command means the dialect gives no lock statement, and nothing is executed.
			if ( ! sql.equals("") )												// sql not empty
				statement.execute(sql);												// execute sql
			}
		catch (Exception e)
			{
			log.error("", e);													// error
			ImexException ie = new ImexException (e.getMessage()); 				// imex exception
			// The original exception is kept as the cause so its stack trace survives the rethrow.
			ie.initCause(e);													// cause
			throw ie;															// throw exception
			}
		finally
			{
			// Closing in finally releases the statement in both outcomes; close errors are
			// printed, not thrown.
			if (statement != null)												// statement not null
				try {statement.close(); }												// close
				catch (Exception e) { e.printStackTrace(); }								// stack trace
			}
		}

	//------------------------------ get : set string ------------------------------

	public String getTableName() { return tableName; }
	public void setTableName(String s) { tableName = s; }
	}
