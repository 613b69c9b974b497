package org.evsavex.framework;

import java.util.Date;

import org.evsavex.framework.locking.LockLease;
import org.evsavex.framework.locking.LockManager;

/*******************************************************************************
 * Default imex lock
 ******************************************************************************/

/**
 * simple locking mechanism
 */

public class DefaultLock extends BaseComponent implements Lock {
	/**
	 * Parsed once from lock.timeout, default "300"; on failure it stays 0.
	 */
	private static int DEF_LOCK_TIMEOUT;
	static {
		try {
			DEF_LOCK_TIMEOUT = Integer.parseInt(Imex.getParam("lock.timeout", Constants.DEF_LOCK_TIMEOUT));
		} catch(Exception e) {
			//keep the default timeout when the parameter cannot be read
		}
	}
	private String entity = null;
	private Long threads = new Long(1);
	private Lock parentLock = null;
	private int timeout = 0;
	private boolean locked = false;
	private LockLease lockLease = null;

	public DefaultLock() {
		// Copied at construction; a later setTimeout overrides it for this instance.
		timeout = DEF_LOCK_TIMEOUT;
	}

	public String getEntity() {
		if(entity == null) {
			// With no entity set, falls back to the bound "entity" property.
			return (String)Imex.getBoundPropertyValue(this, "entity");
		} else {
			return entity;
		}
	}

	public Lock getParentLock() {
		return parentLock;
	}

	public Long getThreads() {
		return threads;
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * Locks the entity and returns the milliseconds spent acquiring the lock
	 */
	public long lock() {
		long time = (new Date()).getTime();
		// The returned time covers the LockManager call, in milliseconds.
		lockLease = LockManager.getInstance().lock(getEntity(), threads.intValue(), timeout);
		locked = true;
		return (new Date()).getTime() - time;
	}

	public boolean locked() {
		return locked;
	}

	public void setEntity(String name) {
		entity = name;
		try {
			// The thread count comes from central configuration; on failure the previous value,
			// initially 1, is kept.
			threads =  Long.parseLong(Imex.getImexConfig().getLock(entity).getThreads());
		} catch(Exception e) {
			log.warn("lock entity ["+entity+"] threads count could not be set from central configuration");
		}
	}

	public void setParentLock(Lock lock) {
		parentLock = lock;
	}

	/**
	 * no need for this since we already have this coming from the entity configuration
	 */
	public void setThreads(Long threads) {
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Unlocks the entity
	 */
	public void unlock() {
		// Without a lease only the flag is cleared.
		if(lockLease != null) {
			lockLease.release();
		}
		locked = false;
	}
}
