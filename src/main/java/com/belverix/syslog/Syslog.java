/*
 * A stand-alone UDP syslog tool configured by system properties. In server mode it prints each
 * datagram with a time stamp and sender, optionally filtering it and also appending it to a file.
 * In client mode it sends lines typed on stdin as datagrams. main picks the mode by whether a host
 * argument is given.
 */
package com.belverix.syslog;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
* Read log datagrams
*/
public class Syslog
{
  public final static int SYSLOG_PORT = 514;
  int port = SYSLOG_PORT;
  SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
  String grep;
  String regex;
  String output;
  PrintStream out = null;

  public Syslog()
  {
    // get the port
    port = getSystemInt("syslog.port", port);
    // syslog.grep.regex, syslog.grep and syslog.output are each null when unset, which turns that
    // feature off.
    regex = System.getProperty("syslog.grep.regex");
    grep = System.getProperty("syslog.grep");
    output = System.getProperty("syslog.output");
  }

  /**
   * Read log datagrams and store them into the specified file.
   */
  public void server() throws IOException
  {
    FileOutputStream fos = null;
    try
    {
      // The file is opened in append mode with autoflush; store writes to stdout whether or not a
      // file is given.
      if (output != null)
      {
        fos = new FileOutputStream(output, true);
        out = new PrintStream(fos, true);
        out.println("# Syslog start: "+new Date());
      }
      store("# Opening UDP socket on port: "+port);
      if (grep != null)
      {
        store("# Filtering lines containing \""+grep+"\"");
      }
      if (regex != null)
      {
        store("# Filtering lines matching \""+regex+"\"");
      }
      DatagramSocket socket = new DatagramSocket(port);
      int length = socket.getReceiveBufferSize();
      byte[] buffer = new byte[length];
      DatagramPacket packet = new DatagramPacket(buffer, length);
      store("# Listening for datagrams");
      // Runs until an exception; the finally block then drops and closes the output file.
      while (true)
      {
        socket.receive(packet);
        byte[] data = new byte[packet.getLength()];
        System.arraycopy(packet.getData(), 0, data, 0, data.length);
        String message = new String(data);
        String time = timeFormat.format(new Date());
        String line = time+" from "+packet.getAddress()+": "+message;
        // With both filters unset every line is stored; otherwise a line is stored when the regex
        // matches the whole message or when the message contains the grep text. With both set, a
        // line passing either one is kept: regex "err.*" rejects "disk err", but grep "disk" keeps
        // it.
        if (regex == null && grep == null)
        {
          store(line);
        }
        else if (regex != null && message.matches(regex))
        {
          store(line);
        }
        else if (grep != null && message.indexOf(grep) >= 0)
        {
          store(line);
        }
      }
    }
    finally
    {
      try
      {
        // Cleared first so that store stops writing to the stream being closed.
        out = null;
        if (fos != null)
        {
          fos.close();
        }
      }
      catch (Exception ex)
      {
        // ignore
      }
    }
  }

  public void store(String line)
  {
    System.out.println(line);
    if (out != null)
    {
      out.println(line);
    }
  }

  /**
   * Send lines read from stdin to the given host.
   */
  public void client(String host) throws IOException
  {
    System.out.println("Opening UDP connection to: "+host+":"+port);
    InetAddress address = InetAddress.getByName(host);
    BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
    while (true)
    {
      System.out.print("> ");
      String buf = r.readLine();
      // End of input, "exit" or "bye" ends the client.
      if (buf == null || buf.equals("exit") || buf.equals("bye"))
      {
        break;
      }
      byte[] data = buf.getBytes();
      DatagramPacket packet = new DatagramPacket(data, data.length, address, port);
      // A new socket is opened and closed for each line sent.
      DatagramSocket socket = new DatagramSocket();
      socket.connect(address, port);
      socket.send(packet);
      socket.close();
    }
  }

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

  public static void main(String[] args) throws IOException
  {
    Syslog syslog = new Syslog();
    if (args.length > 0)
    {
      syslog.client(args[0]);
    }
    else
    {
      syslog.server();
    }
  }
}
