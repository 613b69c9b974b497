package org.evsavex.framework.action.date;

import java.util.Calendar;
import java.util.Date;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

/*
	*	DateToSQLDate // date to SQL date action
	*/

public class DateToSQLDate extends Action {

	//------------------------------ constructor ------------------------------

	public DateToSQLDate()
		{
		setCanCallAtEachRecord(true);											// can call at each record
		}
	
	//------------------------------ execute at field ------------------------------

	@Override
	public void execute(Field field)									// field
		{
		if (field.getValue() == null) return;									// null value
		if (! (field.getValue() instanceof Date) ) return;						// not date
		// The calendar uses the default time zone, so the day boundary is local time.
		Calendar calendar = Calendar.getInstance();								// cal
		calendar.setTime((Date) field.getValue());								// set time
		// Clearing the time fields keeps only the day: 14:35:10.250 becomes 00:00:00.000 of the
		// same day.
		calendar.set(Calendar.HOUR_OF_DAY,0);									// hour of day
		calendar.set(Calendar.MINUTE,0);										// minutes
		calendar.set(Calendar.SECOND, 0);										// seconds
		calendar.set(Calendar.MILLISECOND, 0);									// millis
		field.setValue (new java.sql.Date(calendar.getTimeInMillis()) );		// set value
		}
	}
