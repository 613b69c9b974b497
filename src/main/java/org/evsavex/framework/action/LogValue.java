/*
 * Writes a field's id and value to the log at info level, for example "qty = 5".
 */
package org.evsavex.framework.action;

import org.evsavex.framework.Action;
import org.evsavex.framework.field.Field;

public class LogValue extends Action {
	public LogValue() {

	}

	public void execute(Field field) {
		log.info(field.getId() + " = " + field.getValue());
	}
}
