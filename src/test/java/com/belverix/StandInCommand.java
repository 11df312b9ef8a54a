package com.belverix;

import static org.junit.Assert.assertTrue;

import com.belverix.irc.TcpipCommandConnector;

/** Text commands to the controller stand-in, on a connection of their own, as the tests read its state back. */
public class StandInCommand {

  /** Sends the commands in turn and returns the last reply; each reply must be OK. */
  public static String send(String host, int port, String... commands) throws Exception {
    TcpipCommandConnector c = new TcpipCommandConnector(host, port);
    try {
      String reply = null;
      for (String command : commands) {
        reply = c.command(command);
        assertTrue(command + ": " + reply, c.isOk(reply));
      }
      return reply;
    } finally {
      c.close();
    }
  }
}
