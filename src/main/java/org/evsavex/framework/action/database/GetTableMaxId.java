package org.evsavex.framework.action.database;

import java.sql.ResultSet;
import java.sql.Statement;

import org.evsavex.framework.Action;
import org.evsavex.framework.ImexException;
import org.evsavex.framework.Value;
import org.evsavex.framework.field.Field;

/*
	*	GetTableMaxId // get table max index action
	*/

public class GetTableMaxId extends Action implements Value
	{
	private String tableName = "";											// table name
	private String fieldName = "";											// field name


	//------------------------------ execute at field ------------------------------

	@Override
	public void execute(Field field)									// field
		{
		Statement statement = null;											// statement
		try {
			statement = field.getConnection().createStatement();				// statement
			// Field and table names are appended as given, unquoted.
			String sql = "select max(" + fieldName + ") from " + tableName;		// sql
			ResultSet resultSet = statement.executeQuery(sql);					// result set
			// An aggregate query without grouping returns exactly one row, so a single next() is
			// enough.
			resultSet.next();													// next
			// getLong returns 0 for SQL NULL, so an empty table yields 1; a current max of 41
			// yields 42.
			Object value = resultSet.getLong(1);								// value
			if (value == null) value = new Long(1L);							// initial value
			else value = ((Long) value + 1L);									// plus 1
			// The same number is kept as this action's value and also written to the field.
			setValue(value);													// set as value
			field.setValue(value);												// set as field value
			}
		catch (Exception e)
			{
			log.error("", e);													// error
			ImexException sqlException = new ImexException (e.getMessage()); 		// sql exception
			sqlException.initCause(e);											// cause
			throw sqlException;													// throw exception
			}

		finally
			{
			if (statement != null)												// statement not null
				try {statement.close(); }												// close
				catch (Exception e) { e.printStackTrace(); }								// stack trace
			}
		}

	//------------------------------ get : set string ------------------------------

	public String getFieldName() { return fieldName; }
	public String getTableName() { return tableName; }
	public void setFieldName(String s) { fieldName = s; }
	public void setTableName(String s) { tableName = s; }
	}
