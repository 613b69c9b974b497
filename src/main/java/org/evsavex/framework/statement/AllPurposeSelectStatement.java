/*
 * Supplies rows from a DataIterator set by the caller, which each fetch resets over the current
 * data of the context Record; init does nothing.
 */
package org.evsavex.framework.statement;

import org.evsavex.framework.DataIterator;
import org.evsavex.framework.Record;

public class AllPurposeSelectStatement extends SelectStatement {

	private DataIterator dataIterator = null;

	public AllPurposeSelectStatement() {
	}
	public DataIterator fetch() {
		// The context must be a Record, and the same iterator instance is reset and handed back on
		// every call.
		dataIterator.initIterator(((Record)this.getContext()).getCurrentData());

		return dataIterator;
	}
	public DataIterator getDataIterator() {
		return dataIterator;
	}
	public void init() {

	}
	public void setDataIterator(DataIterator di) {
		dataIterator = di;
	}
}
