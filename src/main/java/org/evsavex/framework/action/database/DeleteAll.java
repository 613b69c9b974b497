package org.evsavex.framework.action.database;

import java.sql.Statement;

import org.evsavex.framework.Action;
import org.evsavex.framework.ImexComponent;
import org.evsavex.framework.ImexException;
import org.evsavex.framework.Import;

/*
	*	DeleteAll // delete all action
	*/

public class DeleteAll extends Action {

	private String tableName = "";											// table


	//------------------------------ get initializer ------------------------------

	@Override
	public String getInitializer()
		{
		return "true";
		}


	//------------------------------ execute at component ------------------------------

	@Override
	public void execute(ImexComponent component)									// component
		{
		super.execute(component);											// execute
		}

	//------------------------------ execute at import ------------------------------

	@Override
	public void execute(Import imex)									// import
		{
		Statement statement = null;											// statement
		try {
			String sql;															// sql
			statement = imex.getConnection().createStatement();					// statement
			// The table name from setTableName is appended as given, unquoted, and every row of
			// that table is deleted.
			sql = "delete from " + tableName;									// sql
			statement.executeUpdate (sql);										// execute sql
			// The statement is recorded in the SQL trace only after executeUpdate returns without
			// throwing.
			imex.addSql (sql);													// add sql
			}
		catch (Exception e)
			{
			e.printStackTrace();												// stack trace
			// The trace is printed here and the failure is rethrown to the caller as
			// ImexException.
			throw new ImexException (e.getMessage()); 											// error
			}

		finally
			{
			// Closing in finally releases the statement on success and on failure; a close error
			// is only printed, so it cannot replace the original exception.
			if (statement != null)												// statement
				try { statement.close(); }											// close
					catch (Exception e) {e.printStackTrace();}							// error
			}
		}

		//------------------------------ get : set table name ------------------------------

	public String getTableName()										// table name
		{
		return tableName;														// table name
		}

	public void setTableName(String t)									// table name
		{
		tableName = t;															// table name
		}
	}
