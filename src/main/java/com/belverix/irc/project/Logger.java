package com.belverix.irc.project;

/** Trace Logger.
 */
public class Logger {
  
  /**
   * Main method. Delegates to XmlLoggerConfig.
   */
  public static void main(String[] args) {
    // Only forwards the arguments to XmlLoggerConfig.main.
    XmlLoggerConfig.main(args);
  }
}
