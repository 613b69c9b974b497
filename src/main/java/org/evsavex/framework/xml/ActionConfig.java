/*
 * Holds the settings of one action element as strings and writes them back out as indented XML.
 * The getters for the three can* flags return "true" while a flag is unset, and the property list
 * is created on first access. toString(tab) writes only classtype and the properties; initializer,
 * propertyName and statement are kept but not written.
 */
package org.evsavex.framework.xml;

import java.util.ArrayList;
import java.util.List;

public class ActionConfig {
	protected String canCallAtEachRecord;
	protected String canFailImport;
	protected String canFailTransaction;
	protected String classtype;
	protected String initializer;
	protected List<Property> property;
	protected String propertyName;
	protected String statement;

	public String getCanCallAtEachRecord() {
		// An unset flag reads as "true"; the two getters below apply the same default.
		if (canCallAtEachRecord == null) {
			return "true";
		}
		return canCallAtEachRecord;
	}

	public String getCanFailImport() {
		if (canFailImport == null) {
			return "true";
		}
		return canFailImport;
	}

	public String getCanFailTransaction() {
		if (canFailTransaction == null) {
			return "true";
		}
		return canFailTransaction;
	}

	public String getClasstype() {
		return classtype;
	}

	public String getInitializer() {
		return initializer;
	}

	public List<Property> getProperty() {
		// The list is created on first use, and there is no setter, so callers add properties
		// through the returned list.
		if (property == null) {
			property = new ArrayList<Property>();
		}
		return this.property;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getStatement() {
		return statement;
	}

	public void setCanCallAtEachRecord(String canCallAtEachRecord) {
		this.canCallAtEachRecord = canCallAtEachRecord;
	}

	public void setCanFailImport(String canFailImport) {
		this.canFailImport = canFailImport;
	}

	public void setCanFailTransaction(String canFailTransaction) {
		this.canFailTransaction = canFailTransaction;
	}

	public void setClasstype(String classtype) {
		this.classtype = classtype;
	}

	public void setInitializer(String initializer) {
		this.initializer = initializer;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public void setStatement(String statement) {
		this.statement = statement;
	}

	public String toString() {
		return this.toString("");
	}

	public String toString(String tab) {
		StringBuffer sb = new StringBuffer();
		sb.append(tab);
		sb.append("    <action classtype=\"" + classtype + "\"");

		// Example with tab "" and classtype "X": with no properties this gives `    <action
		// classtype="X"/>`; with one property it gives the open tag, the property indented eight
		// spaces, then `    </action>` with no trailing line break, which the caller adds.
		if (getProperty().size() > 0) {
			for (int i = 0; i < getProperty().size(); i++) {
				if (i == 0) {
					sb.append(">" + System.lineSeparator());
				}
				// Reading the field directly works because getProperty() above has already created
				// the list.
				sb.append(property.get(i).toString(tab + "    ")
						+ System.lineSeparator());
			}
			sb.append(tab + "    </action>");
		} else {
			sb.append("/>");
		}
		return sb.toString();
	}
}
