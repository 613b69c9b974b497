/*
 * Writes a component element with its inherited id, classtype and properties, one level below tab.
 * It self-closes when there are no properties, and each property is nested one level deeper.
 */
package org.evsavex.framework.xml;

public class ComponentConfig extends BaseConfig {
	public String toString(String tab) {
		StringBuffer sb = new StringBuffer();
		sb.append(tab);
		sb.append("    <component id=\"" + getId() + "\" classtype=\"" + getClasstype()
				+ "\"");

		if (this.getProperty().size() > 0) {
			for (int i = 0; i < this.getProperty().size(); i++) {
				if (i == 0) {
					sb.append(">" + System.lineSeparator());
				}
				sb.append(this.getProperty().get(i).toString(tab + "    ")
						+ System.lineSeparator());
			}
			sb.append(tab + "    </component>");
		} else {
			sb.append("/>");
		}
		return sb.toString();
	}
}
