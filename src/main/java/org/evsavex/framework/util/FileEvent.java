package org.evsavex.framework.util;

import java.io.File;
import java.util.EventObject;

/**
 * Tells a FileSearchListener about a file found; the file is the event's source.
 */
public class FileEvent extends EventObject {
	public FileEvent(File file) {
		super(file);
	}
}
