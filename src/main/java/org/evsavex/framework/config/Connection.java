package org.evsavex.framework.config;

/**
 * A database connection declared in imex.cfg.xml. The attributes name and default and the
 * child elements (driver, url, user, password, dialect, maxConnections, connectionTime, context)
 * are all kept as text.
 */
public class Connection {
    protected String name;
    protected String url;
    protected String driver;
    /**
     * Without a user the pool connects with the url alone.
     */
    protected String user;
    protected String password;
    protected String dialect;
    protected String context = "";
    protected String maxConnections = "25";
    /**
     * Maximum age of a pooled connection in milliseconds (15 minutes).
     */
    protected String connectionTime = "900000";
    /**
     * "true" marks the connection used by pools that name none.
     */
    protected String defaultConnection = "false";

    public String getConnectionTime() {
        return connectionTime;
    }

    public String getContext() {
        return context;
    }

    public String getDefault() {
        return defaultConnection;
    }

    public String getDialect() {
        return dialect;
    }

    public String getDriver() {
        return driver;
    }

    public String getMaxConnections() {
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

    public void setConnectionTime(String connectionTime) {
        this.connectionTime = connectionTime;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public void setDefault(String defaultConnection) {
        this.defaultConnection = defaultConnection;
    }

    public void setDialect(String dialect) {
        this.dialect = dialect;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public void setMaxConnections(String maxConnections) {
        this.maxConnections = maxConnections;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
