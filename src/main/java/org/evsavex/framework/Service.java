/*
 * start forces Scheduler, LockManager and ConnectionPoolFactory to create their single instances,
 * in that order.
 */
package org.evsavex.framework;

import org.evsavex.framework.connection.ConnectionPoolFactory;
import org.evsavex.framework.locking.LockManager;
import org.evsavex.framework.scheduling.Scheduler;

public class Service {

	public Service() {
		super();
	}

	
	public static void start() {
		Scheduler.getInstance();
		LockManager.getInstance();
		ConnectionPoolFactory.getInstance();
	}

}
