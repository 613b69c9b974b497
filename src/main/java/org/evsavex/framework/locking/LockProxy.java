package org.evsavex.framework.locking;

/**
 * A local process lock proxy. This is typically a local or remote lock.
 */
public interface LockProxy {

  /**
   * May do nothing when the implementation acquires the lock on creation, as LocalLockProxy does.
   */
  public void lock();
  public void unlock();
  
}
