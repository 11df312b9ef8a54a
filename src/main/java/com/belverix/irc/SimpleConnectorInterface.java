package com.belverix.irc;

import java.io.IOException;

/**
 * The interface <CODE>SimpleConnectorInterface</CODE> sends text commands
 * to a device and reads its responses.
 */
public interface SimpleConnectorInterface {
	
	/**
	 * Send a command and wait for the response.
	 * 
	 * @param cmd command line
	 * @return the response
	 * @throws IOException
	 */
	public String command(String cmd) throws IOException;
	
	/**
	 * Send a command.
	 * 
	 * @param cmd the command
	 * @throws IOException
	 */
	public void sendCommand(String cmd) throws IOException;
	
	/**
	 * Wait for a response.
	 * 
	 * @return the response
	 * @throws IOException
	 */
	public String waitResponse() throws IOException;
	
	/**
	 * Connect with the device.
	 * 
	 * @throws IOException
	 */
	public void connect() throws IOException;
	
	/**
	 * Close the connection to the device.
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException;
	
}   // interface SimpleConnectorInterface
