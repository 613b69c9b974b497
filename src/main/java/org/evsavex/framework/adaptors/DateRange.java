/*
 * Ignores the datasource and returns whatever DateRangeExpander.expand produces from the
 * configured start and end dates, the dow string and the first day of week, building a new
 * expander on each call.
 */
package org.evsavex.framework.adaptors;

import java.util.Date;

import org.evsavex.framework.Component;
import org.evsavex.framework.DataAdaptor;
import org.evsavex.framework.util.DateRangeExpander;

public class DateRange implements Component, DataAdaptor {

	private Date startDate = null;
	private Date endDate = null;
	private String dow = "1234567";
	
	public DateRange() {
		
	}
	/**
	 * Unboxed with intValue in get, so setting it to null makes get throw a NullPointerException.
	 */
	private Long firstDayOfWeek = 1l;

	public Object get(Object datasource) {
		DateRangeExpander expander = new DateRangeExpander();
		return expander.expand(startDate, endDate, dow, firstDayOfWeek.intValue());
	}

	public Component getContext() {
		return null;
	}

	public String getDow() {
		return dow;
	}

	public Date getEndDate() {
		return endDate;
	}

	public Long getFirstDayOfWeek() {
		return firstDayOfWeek;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void init() {
		
	}

	public void setContext(Component component) {
		
	}

	public void setDow(String dow) {
		this.dow = dow;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void setFirstDayOfWeek(Long firstDayOfWeek) {
		this.firstDayOfWeek = firstDayOfWeek;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

}
