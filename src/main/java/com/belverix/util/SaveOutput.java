package com.belverix.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/** Copies everything written to System.out and System.err into a log
  * file as well, until {@link #stop()} restores the console streams. */
public class SaveOutput {

  static PrintStream oldOut;
  static PrintStream oldErr;
  static PrintStream logStream;

  /** Starts copying the console output into the given file. */
  public static synchronized void start(String file) throws IOException {
    // A second start first restores the console, so the new Tee does not wrap the old one and
    // print everything twice.
    stop();
    // Autoflush keeps the log current if the process ends without stop.
    logStream = new PrintStream(new FileOutputStream(file), true);
    oldOut = System.out;
    oldErr = System.err;
    System.setOut(new PrintStream(new Tee(oldOut, logStream), true));
    System.setErr(new PrintStream(new Tee(oldErr, logStream), true));
  }

  /** Restores the console streams and closes the log; a no-op when not started. */
  public static synchronized void stop() {
    if (logStream != null) {
      // Flushed before swapping so text still buffered in the Tee streams reaches the log before
      // it closes.
      System.out.flush();
      System.err.flush();
      System.setOut(oldOut);
      System.setErr(oldErr);
      logStream.close();
      logStream = null;
    }
  }

  /** Writes each byte to the console stream and to the log. */
  static class Tee extends OutputStream {
    OutputStream console;
    OutputStream log;

    Tee(OutputStream console, OutputStream log) {
      this.console = console;
      this.log = log;
    }

    public void write(int b) throws IOException {
      // The console is written first; if it throws, the log misses that write.
      console.write(b);
      log.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
      console.write(b, off, len);
      log.write(b, off, len);
    }

    public void flush() throws IOException {
      console.flush();
      log.flush();
    }
  }
}
