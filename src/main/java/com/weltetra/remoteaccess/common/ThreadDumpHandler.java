/*
 * Polls on its own thread in a loop with no exit: each cycle waits roughly the interval, then, if
 * the subclass's check says so, hands a dump of all thread stacks to the subclass's printer.
 */
package com.weltetra.remoteaccess.common;

import com.weltetra.remoteaccess.util.ManagementInfo;

public abstract class ThreadDumpHandler implements Runnable {

  private final long intervalInMilli; // approximate time

  public ThreadDumpHandler(long interval) {
    if (interval < 0) {
      throw new IllegalArgumentException("wrong interval value " + interval);
    }
    // The interval is in seconds, e.g. 5 becomes 5000 ms; zero makes wait block until notified.
    intervalInMilli = interval * 1000;
  }

  public void run() {
    while (true) {
      waitFor();
      if (shouldPrintThreadDump())
        printThreadDump(dumpAllThreads());
    }
  }

  private synchronized void waitFor() {
    try {
      this.wait(intervalInMilli);
    } catch (InterruptedException ignore) {
    }
  }

  /**
   * returns all threads stacks
   */
  private StringBuilder dumpAllThreads() {
    return ManagementInfo.dumpAllThreads();
  }

  abstract void printThreadDump(StringBuilder threadDump);

  abstract boolean shouldPrintThreadDump();

}
