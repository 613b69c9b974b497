package org.evsavex.framework.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings shared by the config elements that build a component: id, classtype and the nested
 * property elements.
 */
public abstract class BaseConfig {
	protected String id;
	protected String classtype;
	protected List<Property> property;

	public String getClasstype() {
		return classtype;
	}

	public String getId() {
		return id;
	}

	/**
	 * Created on first use, so the parser can add to it directly.
	 */
	public List<Property> getProperty() {
		if (property == null) {
			property = new ArrayList<Property>();
		}
		return property;
	}

	public void setClasstype(String classtype) {
		this.classtype = classtype;
	}

	public void setId(String id) {
		this.id = id;
	}
}
