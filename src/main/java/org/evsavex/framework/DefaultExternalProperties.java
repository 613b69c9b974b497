/*
 * Looks up a property across a list of loaded property files. Each file is asked in the order it
 * was added, and the first non-null value wins, or null when no file has it.
 */
package org.evsavex.framework;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Properties;

public class DefaultExternalProperties implements Component, ExternalProperties {
	protected ArrayList<Properties> externalProperties = new ArrayList<Properties>();
	protected Component context = null;
	
	public String getExternalProperty(String propertyName) {
		for(int i=0;i<externalProperties.size();i++) {
			Properties props = externalProperties.get(i);
			String propValue = props.getProperty(propertyName);
			if(propValue != null) {
				return propValue;
			}
		}
		return null;
	}

	public String getProperties() {
		return null;
	}

	public void init() {
	}

	public void setContext(Component context) {
		this.context = context;

	}

	/**
	 * Each call loads the whole string as one file path and appends it. Blank input is skipped,
	 * and a load failure becomes a RuntimeException.
	 */
	public void setProperties(String propertyFiles) {
		try {
			if(propertyFiles != null && !propertyFiles.trim().equals("")) {
				Properties props = new Properties();
				props.load(new FileInputStream(propertyFiles));
				externalProperties.add(props);
			}
		} catch(Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}
}
