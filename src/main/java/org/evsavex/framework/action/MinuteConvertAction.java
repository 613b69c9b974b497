/*
 * Converts an hours:minutes value in a field into total minutes, written as a five-digit
 * zero-padded string.
 */
package org.evsavex.framework.action;

import java.math.BigDecimal;

import org.evsavex.framework.Action;
import org.evsavex.framework.ImexException;
import org.evsavex.framework.field.Field;

public class MinuteConvertAction extends Action {
	public MinuteConvertAction() {
	}

	public void execute(Field field) {
		try {
			String value = field.getValue().toString();
			BigDecimal hour = new BigDecimal(value.substring(0, value
					.indexOf(":")));
			// Exactly two characters after the colon are read, so "2:5" throws and is rethrown as
			// ImexException.
			BigDecimal minute = new BigDecimal(value.substring(value
					.indexOf(":") + 1, value.indexOf(":") + 3));
			// For "2:30": 2*60+30 = 150, padded to "00000150", and the last five characters give
			// "00150". Totals above 99999 lose their leading digits.
			String minterm = "00000"
					+ hour.multiply(new BigDecimal(60)).add(minute).toString();
			field
					.setValue(minterm.substring(minterm.length() - 5, minterm
							.length()));
		} catch (Exception ex) {
			throw new ImexException(ex.getMessage());
		}
	}
}
