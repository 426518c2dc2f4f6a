package com.weltetra.remoteaccess.common;

/**
 * Starts a thread that prints a message and exits the JVM.
 */
public class Killer implements Runnable {

    /**
     * The exit runs on a separate thread and ends the JVM with status 0.
     */
    public static void main(String args[]) {
        new Thread(new Killer()).start();
    }
    @Override
    public void run () {
        System.out.println("start");
        // Ends the whole JVM, including other non-daemon threads.
        System.exit(0);
    }
}
