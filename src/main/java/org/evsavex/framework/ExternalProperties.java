package org.evsavex.framework;

/**
 * Source of property values kept outside the config files.
 */
public interface ExternalProperties {
	public String getExternalProperty(String name);
}
