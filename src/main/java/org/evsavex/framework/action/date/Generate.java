package org.evsavex.framework.action.date;

import java.util.Date;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

/*
	*	Generate // generate date action
	*/

public class Generate extends Action {

	@Override
	public void execute(Field field)									// field
		{
		// Only a missing value is filled in with the current time; an existing one is kept.
		if (field.getValue() == null)											// null value
			field.setValue(new Date());												// set as field value
		}
	}
