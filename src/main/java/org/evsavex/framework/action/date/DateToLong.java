package org.evsavex.framework.action.date;

import java.util.Date;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

/*
	*	DateToLong // date to long action
	*/

public class DateToLong extends Action {

	//------------------------------ constructor ------------------------------

	public DateToLong()
		{
		setCanCallAtEachRecord(true);											// can call at each record
		}
	
	//------------------------------ execute at field ------------------------------

	@Override
	public void execute(Field field)									// field
		{
		if (field.getValue() == null) return;									// null value
		try {
			// A Date becomes its epoch milliseconds as a long.
			field.setValue(((Date) field.getValue()).getTime());					// field value
			}
		catch (Exception e) {}													// ignore
		}
	}
