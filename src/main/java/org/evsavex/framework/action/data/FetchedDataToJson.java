/*
 * Turns a record's fetched data into JSON array text indented by four spaces and stores it as the
 * record's fetched data object.
 */
package org.evsavex.framework.action.data;

import org.json.JSONArray;
import org.evsavex.framework.Action;
import org.evsavex.framework.Export;
import org.evsavex.framework.ImexException;
import org.evsavex.framework.Record;

public class FetchedDataToJson extends Action {
	private String recordName = null;
	
	public void execute(Export ex) {
		// With no recordName the export's first element is used, and it must be a Record or the
		// cast fails.
		Record r = recordName == null ?  (Record) ex.getElementByIndex(0) : ex.getRecordByName(recordName);
		try {
			r.setFetchedDataObject(new JSONArray(r.getFetchedData()).toString(4));
		}
		catch (Exception e) {
			// The caught exception is kept as the cause, so its stack trace survives the wrapping.
			ImexException ie = new ImexException(e.getMessage());
			ie.initCause(e);
			throw ie;
		}
	}
	public void execute(Record m) {
		try {
			m.setFetchedDataObject(new JSONArray(m.getFetchedData()).toString(4));
		}
		catch (Exception e) {
			ImexException ie = new ImexException(e.getMessage());
			ie.initCause(e);
			throw ie;
		}
	}

	public String getRecordName() {
		return recordName;
	}

	public void setRecordName(String recordName) {
		this.recordName = recordName;
	}
}
