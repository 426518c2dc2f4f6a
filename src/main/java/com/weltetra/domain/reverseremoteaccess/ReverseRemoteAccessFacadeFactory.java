/*
 * Hands out one shared facade, built when getInstance first touches the holder class, which the
 * JVM initializes once and thread-safely.
 */
package com.weltetra.domain.reverseremoteaccess;

public class ReverseRemoteAccessFacadeFactory
{
    private static class Singleton
    {
        public static ReverseRemoteAccessFacade instance = new ReverseRemoteAccessFacadeImpl();
    }
    
    public static ReverseRemoteAccessFacade getInstance()
    {
        return Singleton.instance;
    }
}
