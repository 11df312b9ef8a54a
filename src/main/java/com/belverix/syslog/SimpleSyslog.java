/*
 * Listens for UDP syslog datagrams and fans each one out to registered receivers, optionally
 * prefixing a readable facility and severity. server blocks in a receive loop, and each datagram
 * goes through receive, which runs a ReceiveProcess either on the calling thread or on a new
 * thread. The loop ends when a datagram equal to the random stop code arrives, and stop sends that
 * code. All receivers share one Vector, locked for add, remove and snapshot copies.
 */
package com.belverix.syslog;

import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
* Read log datagrams
*/
public class SimpleSyslog implements SimpleSourceInterface
{
  public final static int SYSLOG_PORT = 514;
  int port = SYSLOG_PORT;
  Vector receivers = new Vector();
  String stopCode = "server-stop-";
  boolean translatePriority = true;
  boolean serialProcessing = true;

  public SimpleSyslog()
  {
    // get the port
    port = getSystemInt("syslog.port", port);

    // create stop code
    SecureRandom random = new SecureRandom();
    byte[] code = new byte[8];
    random.nextBytes(code);
    // Appends 8 random bytes as hex; the server prints the full code at start-up and stops when a
    // datagram with exactly this text arrives.
    stopCode = stopCode+NumberUtils.byteArrayToHexString(code);
  }

  public void setTranslatePriority(boolean translatePriority)
  {
    this.translatePriority = translatePriority;
  }

  public boolean isTranslatePriority()
  {
    return translatePriority;
  }

  public void setSerialProcessing(boolean serialProcessing)
  {
    this.serialProcessing = serialProcessing;
  }

  public boolean isSerialProcessing()
  {
    return this.serialProcessing;
  }

  /**
   * Read log datagrams and pass them to the receivers until the stop code arrives.
   */
  public void server() throws IOException
  {
    message("Opening UDP socket on port: "+port);
    DatagramSocket socket = new DatagramSocket(port);
    // The buffer matches the socket's receive buffer size, and the same packet object is reused
    // for every datagram.
    int length = socket.getReceiveBufferSize();
    byte[] buffer = new byte[length];
    DatagramPacket packet = new DatagramPacket(buffer, length);
    message("Listening for datagrams, stop-code: "+stopCode);
    try
    {
      String line = null;
      do
      {
        socket.receive(packet);
        // Only the first getLength bytes belong to the current datagram; new String decodes them
        // with the platform default charset.
        byte[] data = new byte[packet.getLength()];
        System.arraycopy(packet.getData(), 0, data, 0, data.length);
        line = new String(data);
        if (isTranslatePriority())
        {
          // The stop code starts with "s", not "<", so translation leaves it unchanged and the
          // loop test still matches it.
          line = translatePriority(line);
        }
        // The stop line itself reaches the receivers before the loop test ends the loop.
        receive(new Date(), packet.getAddress(), line);
      }
      while (!stopCode.equals(line));
      message("Stopping server...");
    }
    finally
    {
      // Closes the socket even when receive throws.
      socket.close();
    }
  }

  /**
   * Consume and show a message from a filter or server.
   */
  public void message(String line)
  {
    // Status lines go to Debug as well as to every receiver.
    Debug.message(this, line);
    Vector recCopy = null;
    synchronized (receivers)
    {
      recCopy = new Vector(receivers);
    }
    Iterator i = recCopy.iterator();
    while (i.hasNext())
    {
      ((SimpleReceiverInterface) i.next()).message(line);
    }
  }

  /**
   * Consume and show an incoming message from the local server.
   */
  public void receive(Date timestamp, InetAddress from, String line)
  {
    ReceiveProcess proc = new ReceiveProcess(timestamp, from, line);
    // Serial delivery keeps datagram order; with serialProcessing off, each datagram gets its own
    // thread, so receivers can be called concurrently and out of order.
    if (isSerialProcessing())
    {
      proc.run();
    }
    else
    {
      new Thread(proc).start();
    }
  }

  /**
   * Holds one datagram so its delivery can run on another thread; it reads the outer receivers
   * list.
   */
  public class ReceiveProcess implements Runnable
  {
    Date timestamp;
    InetAddress from;
    String line;

    public ReceiveProcess(Date timestamp, InetAddress from, String line)
    {
      this.timestamp = timestamp;
      this.from = from;
      this.line = line;
    }

    public void run()
    {
      Debug.message(this, line);
      Vector recCopy = null;
      synchronized (receivers)
      {
        recCopy = new Vector(receivers);
      }
      Iterator i = recCopy.iterator();
      while (i.hasNext())
      {
        ((SimpleReceiverInterface) i.next()).receive(timestamp, from, line);
      }
    }
  }

  /**
   * Indexed by the low three bits of the priority value.
   */
  public final static String SEVERITY[] =
  {
    "EMERGENCY",
    "ALERT",
    "CRITICAL",
    "ERROR",
    "WARNING",
    "NOTICE",
    "INFO",
    "DEBUG"
  };

  /**
   * Indexed by the priority shifted right by 3; codes past the end of this table are printed as
   * numbers.
   */
  public final static String FACILITY[] =
  {
    "Kernel",
    "User",
    "Mail",
    "System",
    "Security",
    "Internal",
    "Line printer",
    "Network news",
    "UUCP",
    "Clock daemon",
    "Authorization",
    "FTP",
    "NTP"
  };
  /**
   * Example: "<13>hello" gives val 13, facility 13>>3 = 1 (User) and severity 13&7 = 5 (NOTICE),
   * returning "User.NOTICE <13>hello"; a line without a leading "<" and a later ">" comes back
   * unchanged.
   */
  public String translatePriority(String line)
  {
    if (line.startsWith("<"))
    {
      int end = line.indexOf('>');
      if (end > 0)
      {
        String pri = line.substring(1, end);
        int val = NumberUtils.parseInt(pri, 0);
        int facility = val>>3;
        int severity = val&7;
        String trans = ""+facility;
        if (facility >= 0 && facility < FACILITY.length)
        {
          trans = FACILITY[facility];
        }
        trans += ".";
        if (severity < SEVERITY.length)
        {
          trans += SEVERITY[severity];
        }
        else
        {
          trans += severity;
        }
        // The original text, priority included, is kept after the prefix.
        line = trans+" "+line;
      }
    }
    return line;
  }

  /**
   * Stop server.
   */
  public void stop() throws IOException
  {
    Debug.message("Sending "+stopCode+" via localhost");
    // Sends to this host's own address on the configured port, so the stop code reaches a server
    // listening on this machine at that port.
    InetAddress address = InetAddress.getLocalHost();
    BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
    byte[] data = stopCode.getBytes();
    DatagramPacket packet = new DatagramPacket(data, data.length, address, port);
    DatagramSocket socket = new DatagramSocket();
    socket.connect(address, port);
    socket.send(packet);
    socket.close();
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
  synchronized public void removeReceiver(SimpleReceiverInterface rec)
  {
    synchronized (receivers)
    {
      receivers.remove(rec);
    }
  }

  /**
   * Returns a simple stdout receiver.
   */
  public SimpleReceiverInterface getDefaultReceiver()
  {
    return new Receiver();
  }

  /**
   * Returns the system property as an int, or def when the property is missing or not a number;
   * -Dsyslog.port=5140 gives 5140.
   */
  private int getSystemInt(String var, int def)
  {
    String buf = System.getProperty(var);
    if (buf != null)
    {
      try
      {
        return Integer.parseInt(buf);
      }
      catch (NumberFormatException nfex)
      {
        // ignore
      }
    }
    return def;
  }

  public class Receiver implements SimpleReceiverInterface
  {
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    public void message(String message)
    {
      System.out.println("# "+message);
    }

    public void receive(Date timestamp, InetAddress packet, String message)
    {
      String time = timeFormat.format(timestamp);
      // Prints time, then "from", the sender address and the message text.
      System.out.println(time+" from "+packet+": "+message);
    }
  }

  public static void main(String[] args) throws IOException
  {
    // With a host argument it runs the Syslog client, sending stdin lines to that host; with no
    // argument it serves and prints to stdout.
    if (args.length > 0)
    {
      Syslog syslog = new Syslog();
      syslog.client(args[0]);
    }
    else
    {
      SimpleSyslog syslog = new SimpleSyslog();
      syslog.addReceiver(syslog.getDefaultReceiver());
      syslog.server();
    }
  }
}
