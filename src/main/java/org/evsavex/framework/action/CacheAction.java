/*
 * Builds, across calls for successive records, a list of the distinct values one field takes, and
 * after each call writes that list into a sibling field of the same record.
 */
package org.evsavex.framework.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.evsavex.framework.Action;
import org.evsavex.framework.ImexComponent;
import org.evsavex.framework.Record;
import org.evsavex.framework.field.Field;

public class CacheAction extends Action {

	private String fieldName = null;
	/**
	 * Distinct values in first-seen order, kept by this instance across all calls.
	 */
	private List values = new ArrayList();
	/**
	 * Tracks which values are already in values, compared by equals and hashCode; null counts as a
	 * value.
	 */
	private HashMap keys = new HashMap();

	public CacheAction() {
		setCanCallAtEachRecord(true);
	}

	/*
	 * Collects the distinct values of this field and stores the list in the
	 * sibling field named by fieldName.
	 */
	public void execute(ImexComponent c) {
		Field targetField = (Field) ((Record) c.getParentComponent()).getElementById(
				fieldName);
		Object value = ((Field) c).getValue();
		if (keys.get(value) == null) {
			keys.put(value, new Object());
			values.add(value);
		}
		targetField.setValue(values);
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
}
