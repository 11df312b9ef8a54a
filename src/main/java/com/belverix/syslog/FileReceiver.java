/*
 * Writes syslog status lines and received messages as text to a file or stream, as a receiver that
 * a source or filter can feed. Status lines start with "# "; each message is written as time,
 * sender address and text separated by tabs.
 */
package com.belverix.syslog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileReceiver implements SimpleReceiverInterface
{
  PrintStream out;
  SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

  public FileReceiver(String output) throws IOException
  {
    if (output != null)
    {
      // true opens the file in append mode, so a restart adds to the existing log.
      FileOutputStream fos = new FileOutputStream(output, true);
      // Autoflush writes each println out at once.
      this.out = new PrintStream(fos, true);
      message("Receiver start: "+new Date());
    }
  }

  public FileReceiver(OutputStream out)
  {
    if (out != null)
    {
      this.out = new PrintStream(out, true);
      message("Receiver start: "+new Date());
    }
  }

  /**
   * Close output.
   */
  public void close() throws IOException
  {
    out.close();
  }

  public void message(String message)
  {
    out.println("# "+message);
  }

  public void receive(Date timestamp, InetAddress packet, String message)
  {
    String time = timeFormat.format(timestamp);
    out.println(time+"\t"+packet+"\t"+message);
  }
}
