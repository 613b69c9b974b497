/*
 * Sorts a record's fetched data by the sort keys its fields provide. The Export entry point picks
 * the record named by recordName, or the first element when none is set. Both entry points then
 * pass through sort.
 */
package org.evsavex.framework.action.data;

import java.util.ArrayList;
import java.util.List;

import org.evsavex.framework.Action;
import org.evsavex.framework.Export;
import org.evsavex.framework.Record;
import org.evsavex.framework.field.Field;
import org.evsavex.framework.util.QuickSort;
import org.evsavex.framework.util.SortKey;

public class Sort extends Action {
	private String recordName = null;

	public void execute(Export e) {
		Record m = recordName != null ? e.getRecordByName(recordName) : (Record) e.getElementByIndex(0);
		sort(m);
	}
	public void execute(Record m) {
		sort(m);
	}
	public String getRecordName() {
		return recordName;
	}
	public void init() {
		super.init();
	}
	public void setRecordName(String recordName) {
		this.recordName = recordName;
	}
	/**
	 * Keys are gathered in field order, skipping fields whose fetchSortKey returns null; if no
	 * field gives a key, QuickSort is not called and the data is left as it is.
	 */
	protected void sort(Record m) {
		List l = new ArrayList();
		for (int i =0; i < m.getElements().size(); i++) {
			Field f = (Field) m.getElementByIndex(i);
			SortKey sk = f.fetchSortKey();
			if (null != sk) {
				l.add(sk);
			}
		}
		if (l.size() > 0) {
			QuickSort qs = new QuickSort();
			SortKey[] sortKeys = new SortKey[l.size()];
			for (int index =0; index < l.size(); index++) {
				sortKeys[index] = (SortKey) l.get(index);
			}
			qs.sort(m.getFetchedData(), sortKeys);
		}
	}
}
