package org.evsavex.framework;

/**
 * Lock on the entity named by getEntity; locked() reports its state.
 */
public interface Lock {
	
	public void unlock();
	
	public long lock();
	
	public boolean locked();
	
	public String getEntity();
	
}
