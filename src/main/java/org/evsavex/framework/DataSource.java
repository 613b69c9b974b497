package org.evsavex.framework;

import java.io.InputStream;

/*******************************************************************************
 * Manages loading InputStream from various sources
 ******************************************************************************/

public interface DataSource {
	/**
	 * returns an inputStream to the object hosting the data.
	 */
	public InputStream getInputStream(Object object);
}
