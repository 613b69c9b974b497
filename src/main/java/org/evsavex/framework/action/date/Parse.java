package org.evsavex.framework.action.date;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

/*
	*	Parse // parse date action
	*/

public class Parse extends Action {
	private List<String> formats = new ArrayList<String>();					// list of formats


	//------------------------------ constructor ------------------------------

	public Parse()
		{
		setCanCallAtEachRecord(true);											// can call at each record
		}

	//------------------------------ get : set format ------------------------------

	public String getFormat() {return "";}									// format

	/**
	 * Each call appends a pattern, so several patterns can be configured and are tried in the
	 * order they were set.
	 */
	public void setFormat(String s)										// format
		{
		formats.add(s);															// add format
		}

	//------------------------------ execute at field ------------------------------

	@Override
	public void execute(Field field)									// field
		{
		if (field.getValue() == null) return;									// null value
		boolean processed = false;												// processed
		// The loop stops at the first pattern that parses, so earlier patterns win.
		for (int i=0; i<formats.size() && !processed; i++)						// format
			{
			SimpleDateFormat f = new SimpleDateFormat(formats.get(i));				// format
			try {
				// parse may succeed on a leading part of the text, so the more specific patterns
				// should come first.
				field.setValue(f.parse(field.getValue().toString()));					// set as field value
				processed = true;														// processed
				}
			catch (Exception e) {}													// ignore
			}
		}
	}
