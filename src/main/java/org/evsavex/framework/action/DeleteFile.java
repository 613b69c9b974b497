/*
 * Deletes the file held as a field's value.
 */
package org.evsavex.framework.action;

import java.io.File;

import org.evsavex.framework.Action;
import org.evsavex.framework.ImexException;
import org.evsavex.framework.field.Field;

public class DeleteFile extends Action {
	public DeleteFile() {
	}

	public void execute(Field field) {
		try {
			File f = (File) field.getValue();
			// The boolean result of delete is ignored. A null or non-File value fails in the cast
			// or here and is rethrown as ImexException.
			f.delete();
		} catch (Exception ex) {
			log.error("", ex);
			throw new ImexException(ex.getMessage());
		}
	}
}
