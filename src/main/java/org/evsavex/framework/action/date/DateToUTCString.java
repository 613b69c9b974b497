/*
 * Replaces a Date field value with its UTC text in the pattern yyyy-MM-dd'T'HH:mm:ss.SSS, which
 * has no zone suffix; null and non-Date values stay untouched.
 */
package org.evsavex.framework.action.date;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

/*
	*	DateToUTCString // date to UTC string action
	*/

public class DateToUTCString extends Action {
	// format
	private SimpleDateFormat _fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");


	//------------------------------ constructor ------------------------------

	public DateToUTCString()
		{
		setCanCallAtEachRecord(true);											// can call at each record
		// Fixing the zone to UTC makes the output independent of the JVM's default zone.
		_fmt.setTimeZone(TimeZone.getTimeZone("UTC"));							// time zone
		}


	@Override
	public void execute(Field field)
		{
		if (field.getValue() == null) return;
		// Strings already produced by an earlier call pass through unchanged, so running twice is
		// harmless.
		if (! (field.getValue() instanceof Date) ) return;
		field.setValue(_fmt.format((Date) field.getValue()));
		}
	}
