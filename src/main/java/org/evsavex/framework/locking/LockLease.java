/*
 * Groups the lock proxies taken for one caller so they can be passed around and released together.
 */
package org.evsavex.framework.locking;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A locking lease on the host
 */

public class LockLease implements Serializable {

  private List locks = new ArrayList();
  
  public void addLockProxy(LockProxy lock) {
    if (lock != null) locks.add(lock);
  }
  
  public LockProxy getLockProxy() {
    if (locks.size() == 0) return null;
    return (LockProxy)locks.get(0); 
  }
  
  /**
   * Unlocks each proxy in the order it was added; no entry is null, since addLockProxy skips null.
   */
  public void release() {
     for (int i=0;locks != null && i<locks.size();i++) {
       LockProxy lp = (LockProxy)locks.get(i);
       lp.unlock();
     }
  }
}
