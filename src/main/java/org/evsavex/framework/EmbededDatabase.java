package org.evsavex.framework;

import java.io.File;

/**
 * Interface for managing embeded database
 */
public interface EmbededDatabase {
	/**
	 * Implementations report the file holding the embedded database.
	 */
	public File getDbfile();
}
