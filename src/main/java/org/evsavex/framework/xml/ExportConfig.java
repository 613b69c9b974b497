/*
 * Holds an export definition: batch size, error path and verbose flag as strings, plus lazily
 * created lists of records and actions; the constructor sets classtype to "Export". toString
 * writes the export element with its inherited properties, then its records, then its actions,
 * each followed by a line break.
 */
package org.evsavex.framework.xml;

import java.util.ArrayList;
import java.util.List;

public class ExportConfig extends BaseConfig {

	protected String batchSize;
	protected String errorPath;
	protected String verbose;
	protected List<ActionConfig> action;
	protected List<RecordConfig> record;

	public ExportConfig() {
		classtype="Export";
	}

	public List<ActionConfig> getAction() {
		if (action == null) {
			action = new ArrayList<ActionConfig>();
		}
		return action;
	}

	public String getBatchSize() {
		return batchSize;
	}

	public String getErrorPath() {
		return errorPath;
	}

	public List<RecordConfig> getRecord() {
		if (record == null) {
			record = new ArrayList<RecordConfig>();
		}
		return record;
	}

	public String getVerbose() {
		return verbose;
	}

	public void setBatchSize(String batchSize) {
		this.batchSize = batchSize;
	}

	public void setErrorPath(String errorPath) {
		this.errorPath = errorPath;
	}

	public void setVerbose(String verbose) {
		this.verbose = verbose;
	}

	public String toString(String tab) {
		StringBuffer sb = new StringBuffer();
		sb.append(tab + "<export id=\"" + getId() + "\" classtype=\""
				+ getClasstype() + "\"");
		// verbose and batchSize appear as attributes only when set, and errorPath is not written
		// at all.
		if (verbose != null) {
			sb.append(" verbose=\"" + verbose + "\"");
		}
		if (batchSize != null) {
			sb.append(" batchSize=\"" + batchSize + "\"");
		}

		// Children receive tab unchanged because each child adds its own four-space indent; with
		// tab "" the export tag has no indent and a record starts with four spaces.
		if (this.getProperty().size() > 0 || this.getAction().size() > 0
				|| this.getRecord().size() > 0) {
			sb.append(">" + System.lineSeparator());
			for (int i = 0; i < this.getProperty().size(); i++) {
				sb.append(this.getProperty().get(i).toString(tab)
						+ System.lineSeparator());
			}
			for (int i = 0; i < this.getRecord().size(); i++) {
				sb.append(record.get(i).toString(tab) + System.lineSeparator());
			}
			for (int i = 0; i < this.getAction().size(); i++) {
				sb.append(action.get(i).toString(tab) + System.lineSeparator());
			}

			sb.append(tab + "</export>" + System.lineSeparator());
		} else {
			sb.append(tab + "/>" + System.lineSeparator());
		}
		return sb.toString();
	}

}
