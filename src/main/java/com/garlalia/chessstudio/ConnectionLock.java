package com.garlalia.chessstudio;

/**
 * The one process-wide lock that keeps two threads from opening a server connection at once.
 */
public class ConnectionLock {
    private static ConnectionLock instance;

    private ConnectionLock(){

    }

    public static synchronized ConnectionLock getInstance(){
        if (instance == null) {
            instance = new ConnectionLock();
        }

        return instance;
    }
}
