package org.evsavex.framework.action.date;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

/*
	*	Format // format action
	*/

public class Format extends Action {
	private String format = "";												// format


	//------------------------------ constructor ------------------------------

	public Format()
		{
		setCanCallAtEachRecord(true);											// can call at each record
		}


	@Override
	public void execute(Field field)									// field
		{
		if (field.getValue() == null) return;									// null value
		// Non-Date values are left as they are.
		if (! (field.getValue() instanceof Date) ) return;						// not date
		// The pattern comes from setFormat, and a new formatter is built on each call.
		SimpleDateFormat sdf = new SimpleDateFormat(format);					// sdf
		// The Date is replaced by a String, so later date actions on this field skip it.
		field.setValue(sdf.format(field.getValue()));							// set value
		}


	//------------------------------ get : set string ------------------------------

	public String getFormat() { return format; }							// format

	public void setFormat(String f) {format = f;} 							// format
	}
