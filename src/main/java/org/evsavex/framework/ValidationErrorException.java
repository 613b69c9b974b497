/*
 * Thrown by Validation.execute when a failed check is allowed to fail the import.
 */
package org.evsavex.framework;

public  class ValidationErrorException extends ImexException {

	public ValidationErrorException() {
		super();
	}
	
	public ValidationErrorException(String message) {
		super(message);
	}

}
