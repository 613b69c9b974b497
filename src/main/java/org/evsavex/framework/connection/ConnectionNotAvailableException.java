/*
 * Unchecked error thrown when a pool cannot hand out a connection.
 */
package org.evsavex.framework.connection;

public class ConnectionNotAvailableException extends RuntimeException {
    public ConnectionNotAvailableException(String msg) {
        super(msg);
    }
}
