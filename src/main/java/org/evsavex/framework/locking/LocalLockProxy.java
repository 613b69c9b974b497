package org.evsavex.framework.locking;

/**
 * A local process lock. This will run totally with-in a process or a JVM
 */

public class LocalLockProxy implements LockProxy {

  Lock lock = null;

  boolean unlocked = true;

  /**
   * @param lock
   */
  public LocalLockProxy(Lock lock) {
    // The lock is taken at construction. If Lock.lock times out, LockTimeOutException propagates
    // and no proxy is created.
    synchronized (lock) {
      this.lock = lock;
      lock.lock();
      unlocked = false;
    }
  }

  /**
   * @see java.lang.Object#finalize()
   */
  public void finalize() throws Throwable {
    // Releases the slot if it was never unlocked explicitly.
    synchronized (lock) {
      if (!unlocked) {
        lock.unlock();
      }
    }
    super.finalize();
  }

  /**
   * @see org.evsavex.framework.locking.LockProxy#lock()
   */

  public void lock() {

  }

  /**
   * @see org.evsavex.framework.locking.LockProxy#unlock()
   */
  public void unlock() {
    synchronized (lock) {
      lock.unlock();
      unlocked = true;
    }
  }

}
