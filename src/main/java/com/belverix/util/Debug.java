package com.belverix.util;

/** Static logging facade of the suite.
  * Messages are printed to System.out only when the system property
  * "debug" is true; errors always go to System.err. Both streams are
  * the ones {@link SaveOutput} may redirect into a debug log file. */
public class Debug {

  /** Set from the system property "debug"; a child JVM gets it passed on. */
  public static boolean active = Boolean.getBoolean("debug");

  /** Logs a message when debugging is active. */
  public static void message(String msg) {
    if (active) {
      System.out.println(msg);
    }
  }

  /** Logs a message with the short class name of its source. */
  public static void message(Object source, String msg) {
    if (active) {
      System.out.println(sourceName(source)+": "+msg);
    }
  }

  /** Reports an exception with its class and message. */
  public static void error(Throwable t) {
    System.err.println("ERROR: "+t);
    // The stack trace follows only in debug mode; errorTrace prints it always.
    if (active) {
      t.printStackTrace();
    }
  }

  /** Reports an exception with its stack trace. */
  public static void errorTrace(Throwable t) {
    t.printStackTrace();
  }

  /** Logs the heap usage. */
  public static void memoryInfo() {
    Runtime rt = Runtime.getRuntime();
    // Used is total minus free heap, in whole KB; logged only when debugging is active.
    message("Memory: used "+((rt.totalMemory()-rt.freeMemory())/1024)+" KB of "
      +(rt.totalMemory()/1024)+" KB, max "+(rt.maxMemory()/1024)+" KB");
  }

  static String sourceName(Object source) {
    if (source == null) {
      return "null";
    }
    String name = source.getClass().getName();
    // Only the package is cut, so a nested class shows as "Outer$Inner".
    return name.substring(name.lastIndexOf('.')+1);
  }
}
