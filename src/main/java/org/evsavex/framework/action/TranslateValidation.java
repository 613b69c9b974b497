/*
 * Validates a field by translating its value and reports an error when no translation exists.
 * validate returns null when the field passes and a message when it fails. A failure is also
 * logged as a warning with the field's raw value.
 */
package org.evsavex.framework.action;

import org.evsavex.framework.CachedDataTranslator;
import org.evsavex.framework.ImexComponent;
import org.evsavex.framework.Translator;
import org.evsavex.framework.Validation;
import org.evsavex.framework.field.Field;

public class TranslateValidation extends Validation {

	Translator translator = new CachedDataTranslator();

	public TranslateValidation() {
		setCanCallAtEachRecord(true);
	}

	public Translator getTranslator() {
		return translator;
	}

	public void init() {
		if (translator == null) {
			throw new RuntimeException("please set translator.");
		}
	}

	public void setTranslator(Translator translator) {
		this.translator = translator;
	}

	public String validate(ImexComponent c) {
		return validateAgainstCache(c);
	}

	protected String validateAgainstCache(ImexComponent c) {
		Field field = (Field) c;
		Object value = field.getValue();
		String message = null;
		// An empty field passes; only non-null values are checked.
		if (value == null) {
			return null;
		}
		Object translatedValue = translator.getTranslatedValue(field.getValue()
				.toString());
		// A null translation is treated as a value missing from the lookup data.
		if (translatedValue == null) {
			message = "Field " + field.getId()
					+ " has values that do not exist in the DataBase.";
			log.warn("Missing " + field.getId() + " " + field.getRawValue()
					+ " in the DataBase.");
		}

		return message;
	}

}
