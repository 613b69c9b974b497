package org.evsavex.framework.util;

/**
 * Interface for FileEvent listeners.
 */
public interface FileSearchListener
{

	/**
	 * Invoked when a file is found.
	 * @param event
	 */
	public void fileFound(FileEvent event);
}
