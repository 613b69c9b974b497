/*
 * Plain mutable bean with no behaviour beyond its accessors: each of the four parts starts null
 * and is set on its own, with no check that they agree or are complete.
 */
package org.evsavex.framework;

/**
 * Holds the process, file, record and field names.
 */
public class QName {
	
	private String process;

	private String file;

	private String record;

	private String field;
	
	public String getField() {
		return field;
	}

	public String getFile() {
		return file;
	}

	public String getProcess() {
		return process;
	}

	public String getRecord() {
		return record;
	}

	public void setField(String field) {
		this.field = field;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	public void setRecord(String record) {
		this.record = record;
	}

}
