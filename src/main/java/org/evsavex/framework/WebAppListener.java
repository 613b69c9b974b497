/*
 * Starts the framework's services through Service.start when the web application starts, then
 * prints a confirmation line. Shutdown does nothing.
 */
package org.evsavex.framework;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class WebAppListener implements ServletContextListener{
	
	public WebAppListener() {
		super();
	}

	public void contextDestroyed(ServletContextEvent event) {
	}

	public void contextInitialized(ServletContextEvent event) {
		Service.start();
		System.out.println("iMex framework initialized");
	}


}
