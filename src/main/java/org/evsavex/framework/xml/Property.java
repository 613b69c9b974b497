package org.evsavex.framework.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

/**
 * One property element: a name with an optional value, field or param, plus an optional nested
 * component and actions.
 */
public class Property {
	protected String external;
	protected String field;
	protected String name;
	protected String param;
	protected String value;
	protected ComponentConfig component;
	protected List<ActionConfig> action;

	/**
	 * Escapes the five XML special characters. The ampersand is handled first so the entities
	 * added by the later steps are not escaped again. An ampersand already followed by "amp;" is
	 * left as is: "a &amp; b" stays unchanged, while "a & b" becomes "a &amp; b". A null input
	 * throws NullPointerException, so toString calls this only for a non-null value.
	 */
	private String xmlEscape(String input) {
		try {
			input = input.replaceAll("&(?!amp;)", "&amp;");
		} catch (PatternSyntaxException e) {
			e.printStackTrace();
			return input;
		}
		try {
			input = input.replaceAll("<", "&lt;");
		} catch (PatternSyntaxException e) {
			e.printStackTrace();
			return input;
		}
		try {
			input = input.replaceAll(">", "&gt;");
		} catch (PatternSyntaxException e) {
			e.printStackTrace();
			return input;
		}
		try {
			input = input.replaceAll("'", "&apos;");
		} catch (PatternSyntaxException e) {
			e.printStackTrace();
			return input;
		}
		try {
			input = input.replaceAll("\"", "&quot;");
		} catch (PatternSyntaxException e) {
			e.printStackTrace();
			return input;
		}

		return input;
	}

	public List<ActionConfig> getAction() {
		if (action == null) {
			action = new ArrayList<ActionConfig>();
		}
		return action;
	}

	public ComponentConfig getComponent() {
		return component;
	}

	public String getExternal() {
		return external;
	}

	public String getField() {
		return field;
	}

	public String getName() {
		return name;
	}

	public String getParam() {
		return param;
	}

	public String getValue() {
		return value;
	}

	public void setComponent(ComponentConfig component) {
		this.component = component;
	}

	public void setExternal(String external) {
		this.external = external;
	}

	public void setField(String field) {
		this.field = field;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String toString() {
		return this.toString("");
	}

	/**
	 * Only value is escaped; name, field and param are written as given. The component comes
	 * before the actions, and the element closes itself when it has neither.
	 */
	public String toString(String tab) {
		StringBuffer sb = new StringBuffer();
		sb.append(tab);
		sb.append("    <property name=\"" + name + "\"");

		if (value != null) {
			sb.append(" value=\"" + xmlEscape(value) + "\"");
		}
		if (field != null) {
			sb.append(" field=\"" + field + "\"");
		}
		if (param != null) {
			sb.append(" param=\"" + param + "\"");
		}

		if (this.getAction().size() > 0 || component != null) {
			sb.append(">" + System.lineSeparator());
			if (component != null) {
				sb.append(component.toString(tab + "    ")
						+ System.lineSeparator());
			}
			for (int i = 0; i < this.getAction().size(); i++) {
				sb.append(action.get(i).toString(tab + "    ")
						+ System.lineSeparator());
			}
			sb.append(tab + "    </property>");
		} else {
			sb.append("/>");
		}
		return sb.toString();
	}
}
