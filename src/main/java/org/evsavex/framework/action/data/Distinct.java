/*
 * Replaces a record's fetched data with the values of its fetched-data key map, in the order that
 * map's values() returns them.
 */
package org.evsavex.framework.action.data;

import java.util.ArrayList;
import java.util.List;

import org.evsavex.framework.Action;
import org.evsavex.framework.Record;

public class Distinct extends Action {
	public void execute(Record r) {
		List l = new ArrayList();
		l.addAll(r.getFetchedDataKey().values());
		r.setFetchedData(l);
	}
	public void init() {
		super.init();
	}
}
