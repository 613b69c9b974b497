/*
 * Carries the settings a ConnectionPool is built from: name, URL, driver, credentials, pool size,
 * connection age limit and SQL dialect.
 */
package org.evsavex.framework.connection;

public class ConnectionInfo {
    private String name;
    private String url;
    private String driver;
    private String user;
    private String password;
    private Long maxConnections;
    private Long connectionTime;
    private String dialect;

    public ConnectionInfo(String name,
                          String url,
                          String driver,
                          String user,
                          String password,
                          Long maxConnections,
                          Long connectionTime) {
        this.name = name;
        this.url = url;
        this.driver = driver;
        this.user = user;
        this.password = password;
        // When maxConnections is not given, this constructor uses 25 and always sets the dialect
        // to "SQLServer".
        this.maxConnections = (maxConnections == null) ? new Long(25) : maxConnections;
        this.connectionTime = connectionTime;
        this.dialect = "SQLServer";
    }


    public ConnectionInfo(String name,
                          String url,
                          String driver,
                          String user,
                          String password,
                          Long maxConnections,
                          Long connectionTime,
                          String dialect) {
        this.name = name;
        this.url = url;
        this.driver = driver;
        this.user = user;
        this.password = password;
        // This constructor uses 10 when maxConnections is not given and takes the dialect as
        // passed, even if it is null.
        this.maxConnections = (maxConnections == null) ? new Long(10) : maxConnections;
        // Null is kept in both constructors; ConnectionPool then keeps its own default age limit.
        this.connectionTime = connectionTime;
        this.dialect = dialect;
    }

    public Long getConnectionTime() {
        return connectionTime;
    }

    public String getDialect() {
        return dialect;
    }

    public String getDriver() {
        return driver;
    }

    public Long getMaxConnections() {
        return maxConnections;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public void setConnectionTime(Long connectionTime) {
        this.connectionTime = connectionTime;
    }


    public void setDialect(String dialect) {
        this.dialect = dialect;
    }

    public void setMaxConnections(Long maxConnections) {
        this.maxConnections = maxConnections;
    }


}
