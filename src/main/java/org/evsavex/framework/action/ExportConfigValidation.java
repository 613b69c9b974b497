package org.evsavex.framework.action;

import java.io.File;

import org.evsavex.framework.Action;
import org.evsavex.framework.Factory;
import org.evsavex.framework.ImexException;
import org.evsavex.framework.field.Field;

public class ExportConfigValidation extends Action {
	public ExportConfigValidation() {
	}

	public void execute(Field field) {
		try {
			log.info("now validating " + field.getValue());
			// The export is only created, never executed; a config that fails is reported as an
			// ImexException.
			new Factory().createExport(((File) field.getValue()).toString());
		} catch (Exception ex) {
			throw new ImexException(ex.getMessage());
		}
	}

	public void init() {
		super.init();
	}
}
