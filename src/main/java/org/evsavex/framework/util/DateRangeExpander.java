/*
 * Lists every date from a start date up to and including the end instant whose weekday, counted
 * from a chosen first day of the week, appears as a digit in a string; each listed date keeps the
 * start date's time of day.
 */
package org.evsavex.framework.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateRangeExpander
{
	/**
	 * Main
	 * @param args
	 */
	public static void main(String[] args)
	{
		DateRangeExpander d = new DateRangeExpander();
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, 11);
		List r = d.expand(new Date(), cal.getTime(), "  3 5 ", 2);
		for (int i = 0; i < r.size(); i++)
		{
		}
	}

	/**
	 * Expand a range of dates
	 * @param startDate
	 * @param endDate
	 * @param weekDays
	 * @param firstDayOfWeek
	 * @return
	 */
	public List expand(Date startDate, Date endDate, String weekDays, int firstDayOfWeek)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(startDate);
		List r = new ArrayList();
		while (!c.getTime().after(endDate))
		{
			// Day 1 is firstDayOfWeek: with 2, a Monday gives (2+7-2)%7+1 = 1 and a Sunday
			// (1+7-2)%7+1 = 7, so "  3 5 " picks Wednesday and Friday.
			if (weekDays.indexOf("" + (((c.get(Calendar.DAY_OF_WEEK) + 7
				- firstDayOfWeek) % 7) + 1)) >= 0)
			{
				r.add(c.getTime());
			}
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		return r;
	}

}
