package org.evsavex.framework;

import java.io.Serializable;
import java.util.Date;

/**

 * Class representing an Imex Event.

 * 
 * <p>
 * An Imex Event is raised during an import experience.
 * </p>

 */

public class ImexEvent implements Serializable {

	/**
	 * End time of import.
	 */
	protected Date endTime = null;

	/**
	 * Error message
	 */
	protected String errorMessage = null;

	/**
	 * Entire Exception.
	 */
	protected transient Exception exception = null;

	/**
	 * Name of import or subprocess.
	 */
	protected String name = null;

	/**
	 * Number of records affected.
	 */
	protected int numberOfRecords = 0;

	/**
	 * Record number of record being processed.
	 */
	protected int recordNumber = 0;

	/**
	 * Reference to component that raised the event.
	 */
	protected transient ImexComponent source = null;

	/**
	 * Start time of import or subprocess.
	 */
	protected Date startTime = null;

	/**
	 * Status of import.
	 */
	protected String status = null;

	/**
	 * Warning message.
	 */
	protected String warningMessage = null;

	/**
	 * exception and source are transient, so a deserialized event carries neither.
	 */
	public ImexEvent() {
		super();
	}

	public ImexEvent( ImexComponent source ) {
		super();
		this.source = source;
	}

	/**
	 * Returns the end time for the import experience.
	 */
	public Date getEndTime() {
		return endTime;
	}

	/**
	 * Returns the error message.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	public Exception getException() {
		return exception;
	}

	public String getName() {
		return name;
	}

	public int getNumberOfRecords() {
		return numberOfRecords;
	}

	public int getRecordNumber() {
		return recordNumber;
	}

	public ImexComponent getSource() {
		return source;
	}

	/**
	 * Returns the start time for the import experience.
	 */
	public Date getStartTime() {
		return startTime;
	}

	public String getStatus() {
		return status;
	}

	public String getWarningMessage() {
		return warningMessage;
	}

	/**
	 * Sets the end time
	 */
	public void setEndTime( Date endTime ) {
		this.endTime = endTime;
	}

	public void setErrorMessage( String errorMessage ) {
		this.errorMessage = errorMessage;
	}

	public void setException( Exception exception ) {
		this.exception = exception;
	}

	public void setName( String name ) {
		this.name = name;
	}

	public void setNumberOfRecords( int numberOfRecords ) {
		this.numberOfRecords = numberOfRecords;
	}

	public void setRecordNumber( int recordNumber ) {
		this.recordNumber = recordNumber;
	}

	/**
	 * Sets the start time.
	 */
	public void setStartTime( Date startTime ) {
		this.startTime = startTime;
	}

	public void setStatus( String status ) {
		this.status = status;
	}

	public void setWarningMessage( String warningMessage ) {
		this.warningMessage = warningMessage;
	}

	/**
	 * @return the event status in a String
	 */
	public String toString() {

		// While status is "In-Progress" only the start time and status are shown. Any other
		// status, including null, adds the end time, the record count and the error message when
		// present.
		String retString = "Process " + name + " started at " + startTime;
		if ( !"In-Progress".equals( status ) ) {
			// Lines are separated with "\r\n".
			retString += ( " and " + status + " at " + endTime ) + "\r\n";
			retString += ( " with " + numberOfRecords + " records affected/retrieved.\r\n" );
			retString += errorMessage == null ? "" : errorMessage;
		}else {
			retString += ( " and is " + status );
		}

		return retString;
	}
}
