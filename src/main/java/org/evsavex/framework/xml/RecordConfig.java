/*
 * Describes a record: bean class and method, database table, master record and occurs as strings,
 * plus lazily created lists of fields, statements and actions beside the inherited properties; the
 * constructor sets classtype to "Record". toString nests the record element one level below tab.
 * It writes the children in a fixed order (properties, fields, statements, actions), each one
 * level deeper.
 */
package org.evsavex.framework.xml;

import java.util.ArrayList;
import java.util.List;

public class RecordConfig extends BaseConfig {

	protected String beanclass;
	protected String beanmethod;
	protected String dbtable;
	protected String masterRecord;
	protected String occurs;
	protected List<FieldConfig> field;
	protected List<ActionConfig> action;
	protected List<StatementConfig> statement;

	public RecordConfig() {
		classtype="Record";
	}

	public List<ActionConfig> getAction() {
		if (action == null) {
			action = new ArrayList<ActionConfig>();
		}
		return action;
	}

	public String getBeanclass() {
		return beanclass;
	}

	public String getBeanmethod() {
		return beanmethod;
	}

	public String getDbtable() {
		return dbtable;
	}

	public List<FieldConfig> getField() {
		// Created lazily like the other lists, so a record with no fields reports an empty list
		// rather than null.
		if (field == null) {
			field = new ArrayList<FieldConfig>();
		}
		return field;
	}

	public String getMasterRecord() {
		return masterRecord;
	}

	public String getOccurs() {
		return occurs;
	}

	public List<StatementConfig> getStatement() {
		if (statement == null) {
			statement = new ArrayList<StatementConfig>();
		}
		return statement;
	}

	public void setBeanclass(String beanclass) {
		this.beanclass = beanclass;
	}

	public void setBeanmethod(String beanmethod) {
		this.beanmethod = beanmethod;
	}

	public void setDbtable(String dbtable) {
		this.dbtable = dbtable;
	}

	public void setMasterRecord(String masterRecord) {
		this.masterRecord = masterRecord;
	}

	public void setOccurs(String occurs) {
		this.occurs = occurs;
	}

	public String toString(String tab) {
		StringBuffer sb = new StringBuffer();
		sb.append(tab);
		sb.append("    <record id=\"" + id + "\" classtype=\"" + classtype + "\"");

		// occurs, dbtable and masterRecord are written only when non-null; beanclass and
		// beanmethod are kept but not written.
		if (occurs != null) {
			sb.append(" occurs=\"" + occurs + "\"");
		}
		if (dbtable != null) {
			sb.append(" dbtable=\"" + dbtable + "\"");
		}
		if (masterRecord != null) {
			sb.append(" masterRecord=\"" + masterRecord + "\"");
		}

		// Calling the four getters here creates every list, which is why the loops below can read
		// the fields directly.
		if (this.getProperty().size() > 0 || this.getAction().size() > 0
				|| this.getField().size() > 0
				|| this.getStatement().size() > 0) {
			sb.append(">" + System.lineSeparator());
			for (int i = 0; i < this.getProperty().size(); i++) {
				sb.append(this.getProperty().get(i).toString(tab + "    ")
						+ System.lineSeparator());
			}
			for (int i = 0; i < this.getField().size(); i++) {
				sb.append(field.get(i).toString(tab + "    ")
						+ System.lineSeparator());
			}
			for (int i = 0; i < this.getStatement().size(); i++) {
				sb.append(statement.get(i).toString(tab + "    ")
						+ System.lineSeparator());
			}
			for (int i = 0; i < this.getAction().size(); i++) {
				sb.append(action.get(i).toString(tab + "    ")
						+ System.lineSeparator());
			}

			// No line break follows the closing tag; the parent appends one, just as this method
			// does after each child.
			sb.append(tab + "    </record>");
		} else {
			sb.append("/>");
		}

		return sb.toString();
	}

}
