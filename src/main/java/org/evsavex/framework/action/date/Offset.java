package org.evsavex.framework.action.date;

import java.util.Date;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

/*
	*	Offset // offset date action
	*/

public class Offset extends Action {
	/**
	 * There is no default offset; it must be set before execute, or the multiplication throws.
	 */
	private Long offset = null;												// offset
	private String unit = "millis";											// unit
	private String direction = "backward";									// move date


	//------------------------------ constructor ------------------------------

	public Offset()
		{
		setCanCallAtEachRecord(true);											// can call at each record
		}
	

	//------------------------------ execute at field ------------------------------

	@Override
	public void execute(Field field)									// field
		{
		if (field.getValue() == null) return;									// null value
		if (! (field.getValue() instanceof Date) ) return;						// not date
		long o;																	// offset amount
		// Each unit is converted to milliseconds, so a day is 86,400,000 ms.
		if (unit.equals("day")) o = 1000L * 60L * 60L * 24L;					// day
		else if (unit.equals("hour")) o = 1000L * 60L * 60L;					// hour
		else if (unit.equals("min")) o = 1000L * 60L;							// min
		else if (unit.equals("sec")) o = 1000L;									// sec
		else if (unit.equals("millis")) o = 1L;									// millis
		else throw new RuntimeException("Offset Action: Invalid unit, supported units are day/hour/min/sec/millis");		// exception
 		// Only "backward" subtracts; any other direction string moves the date forward.
 		if (direction.equals("backward")) o *= -1L;								// backward
	 	// With an offset of 2, unit "day" and direction "backward", 172,800,000 ms are subtracted.
	 	field.setValue(new Date(((Date) field.getValue()).getTime() + offset * o) );		// field value
		}


	//------------------------------ get : set ------------------------------

	public String getDirection() {return direction;}						// direction
	public Long getOffset() {return offset ;}								// offset
	public String getUnit() {return unit;}									// unit
	public void setDirection(String s) {direction = s;}						// direction
	public void setOffset(Long l) {offset = l;}								// offset
	public void setUnit(String s) {unit = s;}								// unit
	}
