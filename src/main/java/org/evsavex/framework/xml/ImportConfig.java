/*
 * Holds an import definition as strings: batch size, error path, verbose flag, transaction
 * boundary and mode, plus lazily created record and action lists; the constructor sets classtype
 * to "Import". Three getters supply defaults when a value is unset: batch size "1", mode "batch"
 * and transaction boundary "record". toString writes the import element with its inherited
 * properties, then records, then actions.
 */
package org.evsavex.framework.xml;

import java.util.ArrayList;
import java.util.List;

public class ImportConfig extends BaseConfig {

	protected String batchSize;
	protected String errorPath;
	protected String verbose;
	protected String transactionBoundary;
	protected String mode;
	protected List<ActionConfig> action;
	protected List<RecordConfig> record;

	public ImportConfig() {
		classtype="Import";
	}

	public List<ActionConfig> getAction() {
		if (action == null) {
			action = new ArrayList<ActionConfig>();
		}
		return action;
	}

	public String getBatchSize() {
		// Returns "1" when unset. toString reads the field rather than this getter, so this
		// default is not written out.
		if (batchSize == null) {
			return "1";
		}
		return batchSize;
	}

	public String getErrorPath() {
		return errorPath;
	}

	public String getMode() {
		if (mode == null) {
			return "batch";
		}
		return mode;
	}

	public List<RecordConfig> getRecord() {
		if (record == null) {
			record = new ArrayList<RecordConfig>();
		}
		return record;
	}

	public String getTransactionBoundary() {
		if (transactionBoundary==null) {
			return "record";
		}
		return transactionBoundary;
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

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setTransactionBoundary(String transactionBoundary) {
		this.transactionBoundary = transactionBoundary;
	}

	public void setVerbose(String verbose) {
		this.verbose = verbose;
	}

	public String toString(String tab) {
		StringBuffer sb = new StringBuffer();
		sb.append("<import id=\"" + getId() + "\" classtype=\"" + getClasstype()
				+ "\"");
		if (verbose != null) {
			sb.append(" verbose=\"" + verbose + "\"");
		}
		// Only verbose and batchSize are written as attributes, and only when set explicitly;
		// mode, transactionBoundary and errorPath do not appear in the output.
		if (batchSize != null) {
			sb.append(" batchSize=\"" + batchSize + "\"");
		}

		// The element opens only if at least one child exists. Children get tab unchanged because
		// each one adds its own four spaces.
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

			sb.append(tab + "</import>" + System.lineSeparator());
		} else {
			sb.append(tab + "/>" + System.lineSeparator());
		}
		return sb.toString();
	}

}
