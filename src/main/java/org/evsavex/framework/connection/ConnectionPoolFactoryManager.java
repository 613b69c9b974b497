/*
 * Exposes the factory's pool summaries through its MBean interface, one "name: out/max" string per
 * pool.
 */
package org.evsavex.framework.connection;

public class ConnectionPoolFactoryManager implements ConnectionPoolFactoryManagerMBean {
    public ConnectionPoolFactoryManager() {
    }

    public String[] getPoolsList() {
        return ConnectionPoolFactory.getInstance().getPoolsList();
    }
}
