package org.evsavex.framework.action.date;

import java.util.Calendar;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

/*
	*	CalendarToDate // calendar to date action
	*/

public class CalendarToDate extends Action {

	//------------------------------ constructor ------------------------------

	public CalendarToDate()
		{
		setCanCallAtEachRecord(true);											// can call at each record
		}


	@Override
	public void execute(Field field)																// field
		{
		// The value must be a Calendar; a null or any other type throws here instead of being
		// skipped.
		field.setValue(((Calendar) field.getValue()).getTime());	// field
		}
	}
