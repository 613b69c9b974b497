/*
 * Clears a buffer field, found by id relative to this action, each time the action runs for a
 * record.
 */
package org.evsavex.framework.action;

import org.evsavex.framework.Action;
import org.evsavex.framework.Imex;
import org.evsavex.framework.Record;
import org.evsavex.framework.field.Buffer;

public class ResetBufferField extends Action {

	private String field = null;

	public void execute(Record r) {
		// The id must name a Buffer field; otherwise the cast throws.
		Buffer f = (Buffer) Imex.getField(this, field);
		f.resetBuffer();
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}
}
