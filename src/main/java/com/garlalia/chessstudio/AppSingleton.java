package com.garlalia.chessstudio;

public class AppSingleton {
    private static AppSingleton instance;

    private AppSingleton(){

    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized AppSingleton getInstance(){
        // Check if the instance is already available
        // else create one
        if (instance == null) {
            instance = new AppSingleton();
        }

        return instance;
    }
}
