/*
 * Describes one field of a record: database column, type, size, format, SQL type, mandatory flag
 * and bean method as strings, plus a lazily created action list beside the inherited properties.
 * The constructor sets classtype to "Field". toString writes the field element one level below
 * tab, with its properties and then its actions nested a further level down.
 */
package org.evsavex.framework.xml;

import java.util.ArrayList;
import java.util.List;

public class FieldConfig extends BaseConfig {

	// ### <field> level attributes
	protected String beanmethod;
	protected String dbfield;
	protected String format;
	protected String mandatory;
	protected String size;
	protected String sqlType;
	protected String type;
	protected List<ActionConfig> action;

	public FieldConfig() {
		classtype = "Field";
	}

	public List<ActionConfig> getAction() {
		// The list is created on first use, so getAction never returns null.
		if (action == null) {
			action = new ArrayList<ActionConfig>();
		}
		return action;
	}

	public String getBeanmethod() {
		return beanmethod;
	}

	public String getDbfield() {
		return dbfield;
	}

	public String getFormat() {
		return format;
	}

	public String getMandatory() {
		return mandatory;
	}

	public String getSize() {
		return size;
	}

	public String getSqlType() {
		return sqlType;
	}

	public String getType() {
		return type;
	}


	public void setBeanmethod(String beanmethod) {
		this.beanmethod = beanmethod;
	}

	public void setDbfield(String dbfield) {
		this.dbfield = dbfield;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setMandatory(String mandatory) {
		this.mandatory = mandatory;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setSqlType(String sqlType) {
		this.sqlType = sqlType;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String toString() {
		return this.toString("");
	}

	public String toString(String tab) {
		StringBuffer sb = new StringBuffer();
		sb.append(tab);
		sb.append("    <field id=\"" + id + "\" classtype=\"" + classtype
				+ "\"");

		// Only dbfield, type, size and mandatory are written, each only when non-null; format,
		// sqlType and beanmethod are left out of the output.
		if (dbfield != null) {
			sb.append(" dbfield=\"" + dbfield + "\"");
		}
		if (type != null) {
			sb.append(" type=\"" + type + "\"");
		}
		if (size != null) {
			sb.append(" size=\"" + size + "\"");
		}
		if (mandatory != null) {
			sb.append(" mandatory=\"" + mandatory + "\"");
		}

		// The element stays open only if it has children. For example, a field with id "a" and
		// nothing else set gives `    <field id="a" classtype="Field"/>` for tab "".
		if (this.getProperty().size() > 0 || this.getAction().size() > 0) {
			sb.append(">" + System.lineSeparator());
			for (int i = 0; i < this.getProperty().size(); i++) {
				sb.append(this.getProperty().get(i).toString(tab + "    ")
						+ System.lineSeparator());
			}
			for (int i = 0; i < this.getAction().size(); i++) {
				sb.append(action.get(i).toString(tab + "    ")
						+ System.lineSeparator());
			}

			sb.append(tab + "    </field>");
		} else {
			sb.append("/>");
		}
		return sb.toString();
	}

}
