package org.evsavex.framework.locking;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides an implementation of a Lock for all Components to lock and unlock.
 */

public class Lock {

  /**
   * Number of current holders, kept between 0 and maxThreads.
   */
  private int locked = 0;
  private int maxThreads = 1;
  private String lname ="";
  private int timeOut = 0;
  private Log log = LogFactory.getLog("imex.locking");
  /**
   * @param lname
   * @param maxThreads
   * @param timeOut
   */
  public Lock(String lname,int maxThreads,int timeOut) {
    this.lname = lname;
    this.maxThreads = maxThreads;
    this.timeOut = timeOut;
  }
  
  /**
   * @return locks
   */
  public int getLocks() {
    return locked; 
  }

  /** 
   * @return maxlocks
   */
  public int getMaxLocks() {
    return maxThreads;
  }

  /**
   * @return lockName
   */
  public String getName() {
    return lname;
  }

  /**
   *  lock
   */
  public synchronized void lock() {
    // With timeOut 2 the slot is checked three times, each time followed by a wait of up to one
    // second. wait releases the monitor so that unlock can run.
    int count = 0;
    do {
      if (locked < maxThreads) {
        locked++;
        log.info("locked " + lname + " = " + locked);
        return;
      }
      count++;
      try { 
        this.wait(1000);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } while (count <= timeOut);
    throw new LockTimeOutException(lname);
  }
  
  /**
   *  unlock
   */
  public synchronized void unlock() {
    locked--;
    // Extra unlocks never push the count below zero.
    if (locked < 0) locked = 0;
    // Freeing one slot wakes one waiter.
    notify();
    log.info("unlocked " + lname + " = " + locked);
  }

}
