/*
 * Calls flushData on the import this action is run for.
 */
package org.evsavex.framework.action;

import org.evsavex.framework.Action;
import org.evsavex.framework.Import;

public class ImportDataFlush extends Action {
	public ImportDataFlush() {
	}

	public void execute(Import i) {
		i.flushData();
	}
}
