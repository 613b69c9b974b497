/*
 * Singleton that builds ConnectionPool objects on demand and caches them. Pools built from
 * configured connections are keyed "name|context", and pools built from an explicit ConnectionInfo
 * are keyed by URL. The configured connection list is read from the Imex configuration once, when
 * the instance is created.
 */
package org.evsavex.framework.connection;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.evsavex.framework.Imex;
import org.evsavex.framework.config.Connection;

public class ConnectionPoolFactory {
    private static ConnectionPoolFactory _instance;
    private Hashtable pools = new Hashtable();
    private ConnectionPool defaultConnectionPool = null;
    private List condata = null;

    /**
     * If reading the configuration fails, the error is swallowed and condata stays null.
     */
    private ConnectionPoolFactory() {
        try {
            condata = Imex.getImexConfig().getConnection();
        } catch (Exception e) {
        }

        try {
            Imex.getParam("jmx.enabled", "false").equals("true");
        } catch (Throwable t) {
        }
    }

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static ConnectionPoolFactory getInstance() {
        if (_instance == null) {
            _instance = new ConnectionPoolFactory();
        }

        return _instance;
    }

    /**
     * Picks the first configured connection whose default is "true" and caches it. It is also
     * stored under "name|context", so named lookups reuse the same pool. Returns null if no
     * connection is marked default. maxConnections and connectionTime must be numeric strings, or
     * new Long throws NumberFormatException.
     */
    public ConnectionPool getConnectionPool() {
        if (defaultConnectionPool == null) {
            for (int i = 0; i < condata.size(); i++) {
                Connection con = (Connection) condata.get(i);
                if ("true".equals(con.getDefault())) {
                    defaultConnectionPool = new ConnectionPool(new ConnectionInfo(con.getName(),
                            con.getUrl(), con.getDriver(),
                            con.getUser(), con.getPassword(),
                            new Long(con.getMaxConnections()), new Long(con.getConnectionTime()), con.getDialect()));

                    pools.put(con.getName() + "|" + con.getContext(), defaultConnectionPool);
                    break;
                }
            }
        }

        return defaultConnectionPool;
    }


    /**
     * The context comes from the "connectionContext" attribute, or is empty when that is unset.
     * For name "db" and context "eu", the cache keys "db|eu" and then "db|" are tried. After that
     * the configuration is scanned in order for the first "db" entry whose context is "eu" or
     * empty. An entry with empty context is cached as "db|" and shared by every context. Returns
     * null when nothing matches.
     */
    public ConnectionPool getConnectionPool(String name) {
        ConnectionPool pool = null;

        // Find the connection context.

        String context = Imex.getAttribute("connectionContext");
        if (context == null) {
            context = "";
        }

        // First check for a pool with the same name and context.
        pool = (ConnectionPool) pools.get(name + "|" + context);

        if (pool == null) {
            // Now look for one without any particular context.
            pool = (ConnectionPool) pools.get(name + "|");
        }

        if (pool == null) {
            for (int i = 0; i < condata.size(); i++) {
                Connection con = (Connection) condata.get(i);
                // && binds tighter than ||, so each name test pairs with its own context test.
                if (name.equals(con.getName()) && (con.getContext().equals(context)) ||
                        name.equals(con.getName()) && (con.getContext().equals(""))) {
                    pool = new ConnectionPool(new ConnectionInfo(con.getName(),
                            con.getUrl(), con.getDriver(),
                            con.getUser(), con.getPassword(),
                            new Long(con.getMaxConnections()), new Long(con.getConnectionTime()), con.getDialect()));

                    pools.put(name + "|" + con.getContext(), pool);
                    break;
                }
            }
        }

        return pool;
    }

    /**
     * Keyed only by URL, so two infos with the same URL share one pool whatever their user or pool
     * size.
     */
    public ConnectionPool getConnectionPool(ConnectionInfo cfg) {
        ConnectionPool pool = (ConnectionPool) pools.get(cfg.getUrl());

        if (pool == null) {
            pool = new ConnectionPool(cfg);
            pools.put(cfg.getUrl(), pool);
        }

        return pool;
    }

    public String[] getPoolsList() {
        List list = new ArrayList();

        Iterator i = pools.keySet().iterator();
        while (i.hasNext()) {
            ConnectionPool cPool = (ConnectionPool) pools.get(i.next());
            // Each entry reads "name: checkedOut/maxConn", in the hash table's iteration order.
            list.add(cPool.getName() + ": " + cPool.getCheckedOut() + "/" + cPool.getMaxConn());
        }

        String[] str = new String[list.size()];
        for (int j = 0; j < list.size(); j++) {
            str[j] = (String) list.get(j);
        }

        return str;
    }
}
