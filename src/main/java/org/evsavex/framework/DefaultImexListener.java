package org.evsavex.framework;

/*******************************************************************************
 *  Default imex listener, passes the error code of a failed run to the error handler
 * ******************************************************************************/
public class DefaultImexListener extends ImexListenerAdapter {
	private Handler errorHandler = null;
	
	public Handler getErrorHandler() {
		return errorHandler;
	}

	public void onFinished(ImexEvent event) {
		if(errorHandler != null && event.getException() != null) {
			// Only ImexException failures reach the handler; other exceptions, successful runs and
			// a missing handler are ignored.
			if(event.getException() instanceof ImexException) {
				errorHandler.execute(((ImexException)event.getException()).getErrorCode());
			}
		}
	}

	public void setErrorHandler(Handler errorHandler) {
		this.errorHandler = errorHandler;
	}
	
	
}
