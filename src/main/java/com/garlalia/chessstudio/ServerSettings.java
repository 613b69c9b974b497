/*
 * Holds a set of public, serializable fields named for a server connection: host, port, login,
 * proxy details, keep-alive, timeout, retry counts and alert flags. It has no logic.
 */
package com.garlalia.chessstudio;

import java.io.Serializable;

public class ServerSettings implements Serializable {

    public String host;
    public String login;
    public int port;
    public boolean secure;
    public boolean autoLogin;
    public String proxyHost;
    public boolean useProxy;
    public int proxyPort;
    public String proxyLogin;
    public boolean keepAlive;
    public int timeout;
    public boolean notify;
    public boolean sound;
    public boolean vibrate;
    public int retries;
    public int maxRetries;
}
