/*
 * Holds a statement definition: table, field list, mode, and error and failure flags as strings,
 * an optional Script, and a lazily created action list beside the inherited properties. The
 * getters for canFailTransaction, logError and mode return "true", "true" and "batch" when unset.
 * toString writes only the classtype attribute, then properties, actions and the script, in that
 * order.
 */
package org.evsavex.framework.xml;

import java.util.ArrayList;
import java.util.List;

public class StatementConfig extends BaseConfig {
	protected String canFailTransaction;
	protected String dbtable;
	protected String fieldlist;
	protected String logError;
	protected String mode;
	protected Script script;
	protected List<ActionConfig> action;

	public List<ActionConfig> getAction() {
		if (action == null) {
			action = new ArrayList<ActionConfig>();
		}
		return action;
	}

	public String getCanFailTransaction() {
		if (canFailTransaction == null) {
			return "true";
		}
		return canFailTransaction;
	}

	public String getDbtable() {
		return dbtable;
	}

	public String getFieldlist() {
		return fieldlist;
	}

	public String getLogError() {
		if (logError == null) {
			return "true";
		}
		return logError;
	}

	public String getMode() {
		if (mode == null) {
			return "batch";
		}
		return mode;
	}

	public Script getScript() {
		return script;
	}

	public void setCanFailTransaction(String canFailTransaction) {
		this.canFailTransaction = canFailTransaction;
	}

	public void setDbtable(String dbtable) {
		this.dbtable = dbtable;
	}

	public void setFieldlist(String fieldlist) {
		this.fieldlist = fieldlist;
	}

	public void setLogError(String logError) {
		this.logError = logError;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setScript(Script script) {
		this.script = script;
	}

	public String toString() {
		return this.toString("");
	}

	public String toString(String tab) {
		StringBuffer sb = new StringBuffer();
		sb.append(tab);
		sb.append("    <statement classtype=\"" + classtype + "\"");

		// The element opens when it has properties, actions or a script; otherwise it self-closes,
		// for example `    <statement classtype="X"/>` for tab "" and classtype "X".
		if (this.getProperty().size() > 0 || this.getAction().size() > 0
				|| this.getScript() != null) {
			sb.append(">" + System.lineSeparator());
			for (int i = 0; i < this.getProperty().size(); i++) {
				sb.append(this.getProperty().get(i).toString(tab + "    ")
						+ System.lineSeparator());
			}
			for (int i = 0; i < this.getAction().size(); i++) {
				sb.append(action.get(i).toString(tab + "    ")
						+ System.lineSeparator());
			}
			// The script is written last, indented one level below the statement tag.
			if (this.getScript() != null) {
				sb.append(script.toString(tab + "    ")
						+ System.lineSeparator());
			}

			sb.append(tab + "    </statement>");
		} else {
			sb.append("/>");
		}
		return sb.toString();
	}

}
