/*
 * Throws an ImexException naming the field when getValue is null, rather than returning a message
 * as the Validation subclasses do; the catch sends every exception, that one included, through
 * sneakyThrow, so it leaves execute unchecked and unwrapped.
 */
package org.evsavex.framework.action.validation;

import org.evsavex.framework.Action;
import org.evsavex.framework.ImexException;
import org.evsavex.framework.field.Field;

public class NotNull extends Action {

	
	@Override
	public void execute( Field field) {
		
			
			try {
				if (field.getValue() == null) {
					throw new ImexException(
					field.getId() + " is required");
				}

			} catch (Exception e) {
				sneakyThrow(e);
			}
			
			
		
	}

	// rethrows the exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void sneakyThrow(Throwable e) throws T {
		throw (T) e;
	}

}
