package org.evsavex.framework;

/**
 * Holds the process, file, record and field names. Each setter stores into its like-named field,
 * whatever its parameter is called.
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

	public void setFile(String json) {
		this.file = json;
	}

	public void setProcess(String wizard) {
		this.process = wizard;
	}

	public void setRecord(String block) {
		this.record = block;
	}

}
