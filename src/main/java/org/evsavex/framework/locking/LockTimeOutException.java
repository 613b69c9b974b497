/*
 * Unchecked error carrying the lock name, thrown when Lock.lock stops waiting.
 */
package org.evsavex.framework.locking;

public class LockTimeOutException extends RuntimeException {

  public LockTimeOutException(String name) {
    super(name);
  }
  
}
