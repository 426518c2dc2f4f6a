/*
 * Runs the terminate method of each registered Terminatable, in registration order, when the JVM
 * shuts down, using a hook installed as soon as the service is constructed.
 */
package com.weltetra.remoteaccess.common;

import java.util.ArrayList;
import java.util.List;

public final class ShutdownService {

  List<Terminatable> terminatables = new ArrayList<Terminatable>(1);

  public ShutdownService() {
    AddShutdownHookToTheSystem();
  }

  public void addTerminatable(Terminatable terminatable) {
    terminatables.add(terminatable);
  }

  private void AddShutdownHookToTheSystem() {
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        stopComponents();
      }
    });
  }

  private void stopComponents() {

    System.out.println("Terminating the Server ...");

    for (Terminatable terminatable : terminatables) {
      try {
        // A RuntimeException from one component is only printed, so the components after it are
        // still terminated.
        terminatable.terminate();
      } catch (RuntimeException re) {
        re.printStackTrace();
      }
    }
  }

}
