package org.evsavex.framework.locking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.evsavex.framework.Imex;

/**
 * This class provides an implementation of a Lock for all Components to lock and unlock.
 */

public class LockManager {
  /**
   * Lock name to Lock; there is one Lock per name.
   */
  private HashMap locks = null;  
  private Log log = LogFactory.getLog("imex.locking");
  
   /** The use of a singleton allows efficient one point locking access to classes  */
  private volatile static LockManager _instance;
  /** 
   * getInstance
   * @return Instance of LockManager
   */
  public static LockManager getInstance() { 
    // Double-checked creation; the volatile field makes other threads see a fully built instance.
    if (_instance == null) { 
        synchronized (LockManager.class) {
          if (_instance == null) {
            _instance = new LockManager();
          }
        }
    }
    return _instance;
  }
  
  /** 
   * default constructor, reads the jmx.enabled parameter without using its value
   */  
  private LockManager()
  {
    locks = new HashMap();
    
    try { 
     // The result is discarded, and any Throwable is swallowed so the singleton can always be
     // built.
     Imex.getParam("jmx.enabled", "false").equals("true");
    } catch (Throwable e) { 
    }
  }
   
  /** 
   * @return list of locks
   */  
  public String[] getLocksList()
  {
    List l = new ArrayList();
    for (Iterator i = locks.keySet().iterator();i.hasNext();) {
      Object x = i.next();
      Lock lock = (Lock)locks.get(x);
      // Formatted as "name: held/max", for example "db: 1/3".
      l.add(lock.getName() + ": " + lock.getLocks() + "/" + lock.getMaxLocks());
    }
    String[] res = new String[l.size()];
    for (int i=0;i<l.size();i++)
    {
      res[i] = (String)l.get(i); 
    }
    return res;
  }
  
  /**
   * Method used to get a lock
   * @param lname
   * @param maxProcess
   * @param timeOut
   * @return lock
   */
  public LockLease lock(String lname, int maxProcess, int timeOut)
  {
    LockLease lease = new LockLease();
    Lock lock = null;
    // maxProcess and timeOut apply only when a name is first seen; later calls reuse the existing
    // Lock with its original limits.
    lock = (Lock)locks.get(lname);
    if (lock == null) {
      synchronized(locks) {
        lock = (Lock)locks.get(lname);
        if (lock == null) {
          lock = new Lock(lname,maxProcess,timeOut);
          locks.put(lname,lock);
        }
      }
    } 
    // The proxy constructor blocks until a slot is free or it throws LockTimeOutException, so a
    // returned lease always holds its lock.
    lease.addLockProxy(new LocalLockProxy(lock));
    return lease;
  }

}
