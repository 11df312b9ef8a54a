package com.belverix.syslog;

import java.net.InetAddress;
import java.util.Date;

/**
 * Implementations get both the raw log lines and the status text of the server or filter.
 */
public interface SimpleReceiverInterface
{
  /**
   * Consume an incoming message from a server or filter.
   */
  void receive(Date timestamp, InetAddress packet, String message);

  /**
   * Consume status messages from a filter or server.
   */
  void message(String message);
}
