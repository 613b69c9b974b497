/*
 * Passes a field whose value is null; otherwise asks the configured Translator to look up the
 * value's string form, and returns a message and logs a warning when the lookup gives null.
 */
package org.evsavex.framework.action.validation;

import org.evsavex.framework.ImexComponent;
import org.evsavex.framework.Translator;
import org.evsavex.framework.Validation;
import org.evsavex.framework.field.Field;

/**
 * 
 * use translator to check whether a value exists in DB. 
 * 
 */
public class Translate extends Validation {
	
	
	/**
	 * init throws while this is null, and validateAgainstCache uses it without a null check.
	 */
	Translator translator = null;


	public Translate() {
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
	
	/**
	 * Takes the broader ImexComponent and delegates, so the component must be a Field or the cast
	 * in validateAgainstCache throws.
	 */
	public String validate(ImexComponent component) {
		
		//check if the field exists in database
		return  validateAgainstCache(component);
	}

	
	protected String validateAgainstCache(ImexComponent component) {
		Field field = (Field) component;
		Object value = field.getValue();
		if (value == null) return null;

		String message = null;
		// The lookup uses toString of the value, so a value of 12 is checked as "12", while the
		// warning logs the raw text.
		if (translator.getTranslatedValue(field.getValue().toString()) == null ) {
			message = 
				"Field " + field.getId() + " has values that do not exist in the DataBase.";
			log.warn("Missing " + field.getId() + " " + field.getRawValue() 
					+ " in the DataBase.");
		}
		
		
		return message;
	}

}
