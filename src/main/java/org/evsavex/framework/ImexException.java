package org.evsavex.framework;

/**

 * Signals a problem or an error during an import experience.

 */

public class ImexException extends RuntimeException {

	/**
	 * ERROR_CODE_DB - error code for a generic database error.
	 */
	public static String ERROR_CODE_DB = "0003";
	/**
	 * ERROR_CODE_SQL - error code for a generic SQL error.
	 */
	public static String ERROR_CODE_SQL = "0002";
	/**
	 * Error code.
	 */
	private String code = "0001";

	/**
	 * Constructor for ImexException with an explicit error code.
	 * 
	 * @param code -
	 *            error code that signifies the nature of the error.
	 * @param message -
	 *            genuine error message.
	 */
	public ImexException( String code, String message ) {
		super( message );
		this.code = code;
	}

	/**
	 * Constructors without a code keep the default "0001".
	 */
	public ImexException() {
		super();
	}

	public ImexException( String message ) {
		super( message );
	}

	/**
	 * getErrorCode - returns the error code
	 * 
	 * @return String
	 */
	public String getErrorCode( ) {
		// This is "0001" unless a code was passed, e.g. ERROR_CODE_SQL.
		return this.code;
	}
}
