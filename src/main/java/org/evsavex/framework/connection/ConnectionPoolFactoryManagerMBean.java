/*
 * Management interface that reports the connection pool names as a string array.
 */
package org.evsavex.framework.connection;

public interface ConnectionPoolFactoryManagerMBean 
{
    public String[] getPoolsList();
}
