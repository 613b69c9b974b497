package org.evsavex.framework.action.date;

import java.sql.Timestamp;
import java.util.Date;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

/*
	*	DateToSQLDatetime // date to sql datetime action
	*/

public class DateToSQLDatetime extends Action {


	//------------------------------ constructor ------------------------------

	public DateToSQLDatetime()
		{
		setCanCallAtEachRecord(true);											// can call at each record
		}
	//------------------------------ execute at field ------------------------------

	@Override
	public void execute(Field field)									// field
		{
		if (field.getValue() == null) return;									// null
		// Non-Date values pass through unchanged.
		if (! (field.getValue() instanceof Date) ) return;						// not a date
		// Timestamp keeps the full millisecond value, unlike DateToSQLDate, which cuts it to
		// midnight.
		field.setValue (new Timestamp(((Date) field.getValue()).getTime()));		// timestamp
		}
	}
