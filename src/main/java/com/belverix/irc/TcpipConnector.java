/*
 * Sends one text command at a time to a host and port over a plain socket, and collects the reply
 * up to a blank line. The socket is opened lazily by sendCommand or waitResponse when none is
 * open. connect first closes any old socket, and close drops the socket and its streams so the
 * next use reconnects. A small sliding window of the last received bytes detects the reply
 * terminator.
 */
package com.belverix.irc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

/**
  Auxiliary connector for physical connection to IRC4 via TCP/IP.
  After close(), another command() immediately connects again.
 *
 */

public class TcpipConnector implements SimpleConnectorInterface
  {
   String host;
   int port;
   /**
    * Read timeout in milliseconds; it is applied to every socket this connector opens.
    */
   int timeout = 60000;
   Socket socket;
   InputStream input;
   OutputStream output;
   public static final byte[] CR = {13};
   public static final byte[] LF = {10};
   public static final byte[] CRLF = {13,10};
   public static final byte[] EOCMD = {CR[0],LF[0],CR[0],LF[0]};
   public static final byte[] EOCMD_rev = {LF[0],CR[0],LF[0],CR[0]};
   public static final byte[] EOCMD_unix = {LF[0],LF[0]};
	
   public TcpipConnector(String host, int port)
     {
      this.host = host;
      this.port = port;
     }
	
   public void setTimeout(int milliseconds)
     {
      timeout = milliseconds;
      if (socket!=null)
	try
	  {
	   // Applies the new timeout to an already open socket at once; a SocketException is ignored,
	   // leaving the old timeout in place.
	   socket.setSoTimeout(timeout); 
	  }
	catch (SocketException ex) {}
     }

   public String toString()
      {
       return "TCP/IP " + host + ":" + port;
      }

   public void	connect()
     throws IOException
     {
      // Calling connect again drops the current socket before opening a new one.
      close();
      socket = new Socket(host,port);
      socket.setSoTimeout(timeout); 
      output = socket.getOutputStream();
      input = socket.getInputStream();
     }

   public void	close()
     throws IOException
      {
       if (socket!=null)
         {
          socket.close();
          socket=null;
          output = null;
          input = null;
         }
      }

   // send single cmd and wait for reply
   public String command(String command)
      throws IOException
      {
       sendCommand(command);
       return waitResponse();
      }

	public void	sendCommand(String command)
      throws IOException
      {
       if (socket==null) connect();
       byte[] cmmd = command.getBytes("UTF-8");
	   // Every command is sent as its UTF-8 bytes followed by CR LF, in a single write and flush.
	   byte[] eoln = CRLF;
	   byte[] buf = new byte[cmmd.length+eoln.length];
       System.arraycopy(cmmd,0,buf,0,cmmd.length);
	   System.arraycopy(eoln,0,buf,cmmd.length,eoln.length);
       output.write(buf);
       output.flush();
      }
  
	public String waitResponse()
      throws IOException
      {
       if (socket==null) connect();
       ByteArrayOutputStream response = new ByteArrayOutputStream();
       int b;
       // Fed every received byte, so it always holds the last four bytes read.
       Queue test = new Queue(EOCMD);
       // read until an empty line (CRLF CRLF or LFCR LFCR) or end of stream
       while ((b=input.read())!=-1)
         {
          response.write(b);
	  test.add(b);
	  // Reading stops after CR LF CR LF or LF CR LF CR, or at end of stream. A read that exceeds
	  // the socket timeout throws SocketTimeoutException. The trim then removes the terminator
	  // bytes.
	  if (test.match() || test.match(EOCMD_rev)) break;
	 }
       return response.toString("UTF-8").trim();
      }

   class Queue
     {
      Vector queue = new Vector();
      byte[] template;
      int length=0;

      public Queue(byte[] template)
	{
	 this.template = template;
	 this.length = template.length;
	}
    
      public void add(int b)
	{
	 // Each byte is masked to 0..255 and cast to a signed byte, so it compares equal to the byte
	 // constants; for example 13 stays 13 and 255 becomes -1. The oldest byte is dropped once the
	 // window exceeds the template length.
	 queue.add(new Byte((byte)(0x000000FF&b)));
	 if (queue.size()>length)
	   queue.remove(0);
	}
      
      public void clear()
	{
	 queue.clear();
	}

      public boolean match(byte[] template)
	{
	 // Only a full window of exactly the template's length can match, so there is no match until
	 // at least that many bytes have arrived.
	 if (template.length!=queue.size()) return false;
	 boolean result = true;
	 for (int i=0; i<template.length; i++)
	   result &= ((Byte)queue.get(i)).byteValue()==template[i];
	 return result;
	}
	
      public boolean match()
	{
	 return match(this.template);
	}

      public String toString()
	{
	 return queue.toString();
	}

     }

  }
