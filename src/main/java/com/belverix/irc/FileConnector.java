/*
 * Emulates a command connector by writing every command to a log and inventing replies. The log is
 * a file opened in append mode, or standard output when no file name is given. sendCommand records
 * a numeric reply for NV-creation commands from a counter that a delete-all command resets.
 * waitResponse then returns that value followed by "OK", optionally after a delay. connect must be
 * called before any command.
 */
package com.belverix.irc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class FileConnector
	implements SimpleConnectorInterface
{

	protected String filename;
	/**
	 * Null until connect runs.
	 */
	protected PrintWriter log;

	/**
	 * Zero or less disables the sleep in waitResponse.
	 */
	protected long emulateDelay = 0;

	/**
	 * The next ID handed out for a create command.
	 */
	protected int nvCounter = 0;
	protected String response = null;

	public FileConnector (String filename) {
		this.filename = filename;
	}

	public void setEmulateDelay (long millis) {
		emulateDelay = millis;
	}

	public long getEmulateDelay () {
		return emulateDelay;
	}

	public String toString () {
		return new StringBuffer().append("FILE ").append(filename).toString();
	}

	public void connect () throws IOException {
		if (filename != null) {
			FileOutputStream fos = new FileOutputStream(filename, true);
			// The second argument enables auto-flush, so each println reaches the file at once.
			log = new PrintWriter(fos, true);
		}

		else {
			log = new PrintWriter(System.out, true);
		}

		log.println(new StringBuffer().append("# [").append(new Date()).append("] ").append(getClass().getName()).toString());
	}

	/**
	 * Standard output is only flushed, not closed, so System.out stays usable.
	 */
	public void close () throws IOException {
		if (log != null) {
			if (filename != null)
				log.close();
			else
				log.flush();
		}
	}


	public String command (String command) throws IOException {
		sendCommand(command);
		return waitResponse();
	}

	public void sendCommand (String command) throws IOException {
		log.println(command);

		// Cleared for every command, so only a create command's reply carries an ID.
		response = null;
		if (command.startsWith("lonlondeletenvall")) {
			nvCounter = 0;
		}

		else if (command.startsWith("loncreatenv")) {
			// After a reset, the first create reply is "0", the next is "1", and so on.
			response = new StringBuffer().append("").append(nvCounter++).toString();
		}
	}

	/**
	 * The reply is the optional response, a newline, then the status. For example, "0\nOK", or
	 * "\nOK" with no response, or "\nERROR" if the sleep is interrupted.
	 */
	public String waitResponse () throws IOException {
		String result = "\n";

		if (response != null)
			result = new StringBuffer().append(response).append(result).toString();

		if (emulateDelay > 0) {
			try { Thread.sleep(emulateDelay); } catch (InterruptedException ie) { return new StringBuffer().append(result).append("ERROR").toString(); }
		}

		return new StringBuffer().append(result).append("OK").toString();
	}

}
