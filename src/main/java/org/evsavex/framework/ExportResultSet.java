package org.evsavex.framework;

/**
 * Rows of an export record with rowContainer "resultSet", read one at a time from the open
 * select instead of being collected in a list.
 */
public class ExportResultSet {
	private final Record record;

	public ExportResultSet(Record record) {
		this.record = record;
	}

	/**
	 * Moves to the next row; false at the end.
	 */
	public boolean next() {
		return record.next();
	}

	public int getColumnCount() {
		return record.getOutFieldCount();
	}

	/**
	 * Value of the index-th output field (0-based) in the current row.
	 */
	public Object getObject(int index) {
		return record.getOutField(index).getValue();
	}
}
