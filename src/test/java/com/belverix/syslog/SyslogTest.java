/*
 * Runs a syslog server class as a separate process on a free loopback UDP port and waits for its
 * "Listening for datagrams" line. It then sends lines through the same class started as a client,
 * which ends its input with exit, and collects what the server prints. The optional syslog.grep
 * property limits which received lines the server prints. Collection stops at "last line", at the
 * end of the stream, or after ten seconds.
 */
package com.belverix.syslog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belverix.JavaRun;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramSocket;

import org.junit.Test;

/** J38: Syslog and SimpleSyslog as servers and as clients on a loopback port. */
public class SyslogTest {

  static int freePort() throws Exception {
    // Port 0 lets the system pick a free port; the socket is closed before returning, so the
    // number is unbound again when the child process starts.
    try (DatagramSocket s = new DatagramSocket(0)) {
      return s.getLocalPort();
    }
  }

  /** Starts a server, waits until it listens, sends lines with a client, returns what the server printed. */
  static String serveAndSend(String serverClass, String grep, String lines) throws Exception {
    String port = "-Dsyslog.port=" + freePort();
    Process server = (grep == null ? JavaRun.command(port, serverClass)
        : JavaRun.command(port, "-Dsyslog.grep=" + grep, serverClass)).start();
    StringBuilder out = new StringBuilder();
    try {
      BufferedReader r = new BufferedReader(new InputStreamReader(server.getInputStream()));
      String line;
      // Output printed before the listening message is kept, and the client starts only after that
      // message, so no datagram is sent before the server listens.
      while ((line = r.readLine()) != null && !line.contains("Listening for datagrams")) {
        out.append(line).append('\n');
      }
      JavaRun.run(lines + "exit\n", port, serverClass, "127.0.0.1");
      long end = System.currentTimeMillis() + 10000;
      while (System.currentTimeMillis() < end && !out.toString().contains("last line")) {
        if ((line = r.readLine()) == null) {
          break;
        }
        out.append(line).append('\n');
      }
    } finally {
      server.destroy();
    }
    return out.toString();
  }

  @Test
  public void syslogGrepKeepsOnlyMatchingLines() throws Exception {
    String out = serveAndSend("com.belverix.syslog.Syslog", "line",
        "<13>first line\nnot this one\nlast line\n");
    assertTrue(out, out.contains("from /127.0.0.1: <13>first line"));
    assertTrue(out, out.contains("last line"));
    assertFalse(out, out.contains("not this one"));
  }

  @Test
  public void simpleSyslogPrintsTranslatedLines() throws Exception {
    // The priority in "<-8>odd" is negative; the test only requires that the server still prints
    // the lines that follow it.
    String out = serveAndSend("com.belverix.syslog.SimpleSyslog", null, "<-8>odd\n<11>alarm\nlast line\n");
    assertTrue(out, out.contains("alarm"));
    assertTrue(out, out.contains("last line"));
  }
}
