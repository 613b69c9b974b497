package org.evsavex.framework.action.date;

import java.util.Date;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

/*
	*	LongToDate // long to date action
	*/

public class LongToDate extends Action {
	

	//------------------------------ constructor ------------------------------

	public LongToDate()
		{
		setCanCallAtEachRecord(true);											// can call at each record
		}


	//------------------------------ execute at field ------------------------------

	@Override
	public void execute(Field field)									// field
		{
		// Parsing goes through toString, so a Long or a numeric String both work as epoch
		// milliseconds; null or non-numeric text throws.
		long l = (new Long(field.getValue().toString())).longValue();			// long
		field.setValue(new Date(l));											// field value
		}
	}
