/*
 * Pools JDBC connections to one database. Connections are handed out by getConnection, which fails
 * at once, or getConnectionB, which waits, and are taken back by freeConnection, which commits or
 * rolls back before pooling. Every connection's creation time is recorded so that any connection
 * older than CONNECTION_TIME milliseconds is closed, either when returned or when next taken from
 * the free list. All methods that change the free list or the count synchronize on the pool, and
 * freeConnection's notifyAll wakes callers waiting in getConnectionB.
 */
package org.evsavex.framework.connection;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectionPool {

    /**
     * Raised by the two checkout methods and lowered by freeConnection; getConnectionP compares it
     * with maxConn before opening a new connection.
     */
    private int checkedOut;
    private Vector freeConnections = new Vector();
    /**
     * Maps each connection to its creation Date; the age checks read it, so every pooled
     * connection must have come from newConnection.
     */
    private Hashtable connectionTime = new Hashtable();
    /**
     * Defaults to 900000 ms (15 minutes). A configured connectionTime replaces it; a negative
     * value turns age checks off, and zero retires every connection on return.
     */
    private int CONNECTION_TIME = 15 * 1000 * 60;
    private Log logger = LogFactory.getLog("imex.dbpool");
    private String name;
    private String URL;
    private String user;
    private String password;
    private int maxConn;
    private String dialect;

    /**
     * The driver is registered by instantiating its class reflectively; a failure is only logged
     * and the pool is still built.
     */
    ConnectionPool(ConnectionInfo connInfo) {
        this.name = connInfo.getName();
        this.URL = connInfo.getUrl();
        this.user = connInfo.getUser();
        this.password = connInfo.getPassword();
        this.maxConn = connInfo.getMaxConnections().intValue();
        this.dialect = connInfo.getDialect();

        if (connInfo.getConnectionTime() != null)
            CONNECTION_TIME = connInfo.getConnectionTime().intValue();

        try {
            DriverManager.registerDriver((Driver) Class.forName(connInfo.getDriver()).newInstance());
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Opens with the URL alone when no user is set. Auto-commit is turned off so work is settled
     * in freeConnection. A SQLException yields null, which getConnection turns into
     * ConnectionNotAvailableException.
     */
    private Connection newConnection() {
        try {
            Connection con = null;
            if (user == null) {
                con = DriverManager.getConnection(URL);
            } else {
                con = DriverManager.getConnection(URL, user, password);
            }

            connectionTime.put(con, new Date());
            con.setAutoCommit(false);
            return (con);
        } catch (SQLException e) {
        }

        return (null);
    }

    public synchronized void freeConnection(Connection con) {
        freeConnection(con, true);
    }

    /**
     * Returns a connection to the pool, committing first when action is true and rolling back
     * otherwise. A connection past its age is closed instead of pooled (after the commit), and one
     * that fails to reset, commit or roll back is closed too; a failed commit is then thrown once
     * the count is updated.
     */
    public synchronized void freeConnection(Connection con, boolean action) {
        RuntimeException commitFailure = null;

        if (con == null) {
            return;
        }

        // A connection already in the free list is ignored, so returning it twice does not lower
        // the count twice.
        if (freeConnections.contains(con)) {
            return;
        }

        // With the default limit, a connection created 16 minutes ago has age 960000 >= 900000, so
        // it is committed when action is true and then closed rather than pooled. When action is
        // false it is closed without a rollback.
        if (CONNECTION_TIME >= 0 &&
                (new Date()).getTime() - ((Date) connectionTime.get(con)).getTime() >= CONNECTION_TIME) {
            try {
                if (action) {
                    con.commit();
                }
            } catch (Exception e) {
                commitFailure = new RuntimeException("Commit failed on " + name, e);
            }

            try {
                con.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            connectionTime.remove(con);

            logger.info("Removed Old connection from " + name);
        } else {
            try {
                // Auto-commit is reset before pooling so the next borrower gets the same mode as a
                // new connection.
                con.setAutoCommit(false);

                if (action) {
                    con.commit();
                } else {
                    con.rollback();
                }

                freeConnections.addElement(con);
            } catch (Exception ex) {
                try {
                    con.close();
                } catch (Exception closeEx) {
                }

                // Only a failed commit is reported; a failed rollback or reset just drops the
                // connection.
                if (action) {
                    commitFailure = new RuntimeException("Commit failed on " + name, ex);
                }
            }
        }

        // The count falls on every path, including when the connection was closed instead of
        // pooled.
        checkedOut--;
        notifyAll();

        logger.info(name + ":connection returned- current checkedout count = " + checkedOut);

        // Thrown only after the count and the wake-up, so waiting callers are not left blocked by
        // the failure.
        if (commitFailure != null) {
            throw commitFailure;
        }
    }

    public int getCheckedOut() {
        return checkedOut;
    }

    public synchronized Connection getConnection() {
        Connection con = getConnectionP();

        if (con == null) {
            throw new ConnectionNotAvailableException("Failed to get a Connection");
        }

        checkedOut++;

        logger.info(name + ":connection Checked out - current checkedout count = " + checkedOut);
        return con;
    }

    /**
     * Retries getConnectionP, waiting up to one second per round; a returned connection wakes it
     * early. An interrupt is swallowed, and the loop only ends when a connection is obtained.
     */
    public synchronized Connection getConnectionB() {
        while (true) {
            Connection con = getConnectionP();

            if (con != null) {
                checkedOut++;
                return con;
            }

            try {
                logger.debug("waiting for connection");
                wait(1000);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Takes connections from the head of the free list and recurses past closed or aged ones until
     * it finds a usable one or the list is empty. With the list empty it opens a new connection
     * only when maxConn is 0 or checkedOut is below it. With maxConn 2, checkedOut 2 and no free
     * connection it returns null. Callers raise the count themselves.
     */
    synchronized Connection getConnectionP() {
        Connection con = null;

        if (freeConnections.size() > 0) {
            con = (Connection) freeConnections.firstElement();
            freeConnections.removeElementAt(0);

            boolean flagClosed = true;

            try {
                flagClosed = con.isClosed();
            } catch (Exception e) {
                e.printStackTrace();
                flagClosed = true;
            }

            if (flagClosed) {
                logger.info("Removed bad connection from " + name);
                // The replacement has already been checked for age and may be null.
                return getConnectionP();
            }

            // A connection retired here was never checked out, so the count is not changed.
            if (CONNECTION_TIME >= 0 &&
                    (new Date()).getTime() - ((Date) connectionTime.get(con)).getTime() >=
                            CONNECTION_TIME) {
                try {
                    con.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }

                connectionTime.remove(con);

                logger.info("Removed Old connection from " + name);
                con = getConnectionP();
            }
        } else if ((maxConn == 0) || (checkedOut < maxConn)) {
            con = newConnection();
        }

        return (con);
    }

    public String getDialect() {
        return dialect;
    }

    public int getMaxConn() {
        return maxConn;
    }

    public String getName() {
        return name;
    }

    /**
     * Closes only idle connections; checked-out ones are untouched and the count is not changed. A
     * connection whose close fails keeps its time entry.
     */
    synchronized void release() {
        Enumeration allConnections = freeConnections.elements();
        while (allConnections.hasMoreElements()) {
            Connection con = (Connection) allConnections.nextElement();
            try {
                con.close();
                connectionTime.remove(con);

                logger.info("Closed connection for pool " + name);
            } catch (SQLException e) {
                // Ignore
            }
        }

        freeConnections.removeAllElements();
    }

    /**
     * Overwrites the count directly, which bypasses the maxConn check that getConnectionP relies
     * on.
     */
    public void setCheckedOut(int checkedOut) {
        this.checkedOut = checkedOut;
    }


    public void setDialect(String dialect) {
        this.dialect = dialect;
    }

}
