package com.weltetra.domain.management;

/**
 * Holds a singleton instance of UsersManager.
 * 
 */
public class UsersManagerFactory {

    /**
     * @return single instance of UsersManager
     */
    public synchronized static UsersManager getUsersManager() {
        return Singleton.instance;
    }

    /**
     * The UsersManager is created when this holder class is first initialized, on the first
     * getUsersManager call.
     */
    private static class Singleton {
        public static final UsersManager instance = new UsersManager();
    }
}
