package org.evsavex.framework;

/**

 * Interface ImexListener

 * 
 * <p>
 * An interface that can be used to notify the user of a task being processed.
 * </p>

 */

public interface ImexListener {

	/**
	 * Called once the import experience has finished.
	 */
	public void onFinished( ImexEvent event );

	/**
	 * Called while processing takes place between the start and the end of
	 * the import experience or a sub process.
	 */
	public void onProgress( ImexEvent event );

	/**
	 * Called when an import experience has started; the event carries the
	 * status information.
	 */
	public void onStarted( ImexEvent event );
}
