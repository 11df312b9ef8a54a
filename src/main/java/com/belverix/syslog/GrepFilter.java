/*
 * Sits between a source and its receivers and passes on only the messages that contain a
 * substring, optionally ignoring case; status messages always pass. Receivers are kept in a Vector
 * guarded by its own lock, and each delivery iterates over a copy.
 */
package com.belverix.syslog;

import java.net.InetAddress;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class GrepFilter implements SimpleFilterInterface
{
  boolean matchCase = true;
  String pattern;
  Vector receivers = new Vector();

  public GrepFilter(String pattern, boolean matchCase)
  {
    setPattern(pattern, matchCase);
  }

  public GrepFilter(String pattern)
  {
    this(pattern, true);
  }

  /**
   * The pattern is lowercased once here, so receive only has to lowercase each message.
   */
  public synchronized void setPattern(String pattern, boolean matchCase)
  {
    this.matchCase = matchCase;
    this.pattern = pattern;
    // A null pattern lets every message through.
    if (pattern != null && !matchCase)
    {
      this.pattern = pattern.toLowerCase();
    }
  }

  /**
   * Add a receiver to be notified of incoming messages.
   */
  public void addReceiver(SimpleReceiverInterface rec)
  {
    synchronized (receivers)
    {
      receivers.add(rec);
    }
  }

  /**
   * Remove a formerly added receiver.
   */
  public void removeReceiver(SimpleReceiverInterface rec)
  {
    synchronized (receivers)
    {
      receivers.remove(rec);
    }
  }

  /**
   * Consume and show a message from a filter or server.
   */
  public synchronized void message(String message)
  {
    Vector recCopy = null;
    synchronized (receivers)
    {
      // Copying under the lock and notifying outside it lets receivers be added or removed during
      // delivery without changing the list being iterated.
      recCopy = new Vector(receivers);
    }
    Iterator i = recCopy.iterator();
    while (i.hasNext())
    {
      ((SimpleReceiverInterface) i.next()).message(message);
    }
  }

  /**
   * Consume and show an incoming message from a server or filter.
   */
  public synchronized void receive(Date timestamp, InetAddress packet, String message)
  {
    boolean match = true;
    if (pattern != null && message != null)
    {
      if (matchCase)
      {
        match = message.indexOf(pattern) >= 0;
      }
      else
      {
        // Example: pattern "Error" with matchCase false is stored as "error" and matches "DISK
        // ERROR".
        match = message.toLowerCase().indexOf(pattern) >= 0;
      }
    }
    if (match)
    {
      Vector recCopy = null;
      synchronized (receivers)
      {
        recCopy = new Vector(receivers);
      }
      Iterator i = recCopy.iterator();
      while (i.hasNext())
      {
        ((SimpleReceiverInterface) i.next()).receive(timestamp, packet, message);
      }
    }
  }
}
