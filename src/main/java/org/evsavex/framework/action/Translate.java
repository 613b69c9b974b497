/*
 * Replaces a field's text with its translation from a translator, which defaults to a
 * CachedDataTranslator.
 */
package org.evsavex.framework.action;

import org.evsavex.framework.Action;
import org.evsavex.framework.CachedDataTranslator;
import org.evsavex.framework.Translator;
import org.evsavex.framework.field.Field;

public class Translate extends Action {

	private Translator translator = new CachedDataTranslator();

	public Translate() {
		setCanCallAtEachRecord(true);
	}

	public void execute(Field field) {
		// Null values are skipped. Any other value is translated from its toString form, and
		// whatever the translator returns, null included, becomes the new value.
		if (field.getValue() == null) {
			return;
		}
		field.setValue(translator.getTranslatedValue(field.getValue()
				.toString()));
	}

	public Translator getTranslator() {
		return translator;
	}

	public void init() {
		// Only a translator explicitly set to null fails here.
		if (translator == null) {
			throw new RuntimeException("please set a translator.");
		}
	}

	public void setTranslator(Translator translator) {
		this.translator = translator;
	}
}
