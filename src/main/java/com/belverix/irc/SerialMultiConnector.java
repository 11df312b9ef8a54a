package com.belverix.irc;

import java.io.IOException;


/**
 * Connector to maintain a shared serial port connection over several users.
*/
public class SerialMultiConnector implements SimpleConnectorInterface {

	/**
	 * These static fields are shared by every instance: only the first constructor's port or
	 * connector is used until the last user closes.
	 */
	static Object lock = new Object();
	static SimpleConnectorInterface serialConnector;
	static int connectCount = 0;

	boolean connected = false;

	/** The connector this instance shares when no other one is left, as after the last close. */
	SimpleConnectorInterface ownConnector;


	/**
	 * Constructs a connector after the COM port name and default settings.
	*/
	public SerialMultiConnector(String name) {
		ownConnector = new SerialPortConnector(name);
		synchronized (lock) {
			if (serialConnector == null)
				serialConnector = ownConnector;
		}
	}

	/**
	 * Constructs a connector after the COM port name and connection string.
	*/
	public SerialMultiConnector(String name, String params) {
		ownConnector = new SerialPortConnector(name, params);
		synchronized (lock) {
			if (serialConnector == null)
				serialConnector = ownConnector;
		}
	}

	/**
	 * Use connector specified in constructor.
	*/
	public SerialMultiConnector(SimpleConnectorInterface connector) {
		ownConnector = connector;
		synchronized (lock) {
			if (serialConnector == null)
				serialConnector = connector;
		}
	}

	public String toString() {
		if (serialConnector != null)
			return serialConnector.toString();
		else
			return super.toString();
	}

	public void connect() throws IOException {

		synchronized (lock) {
			// The first user opens the port and later users only increase the count. If the open
			// fails, or the last user has closed, the shared connector is dropped, and the next
			// first user shares its own.
			if (connectCount == 0) {
				if (serialConnector == null)
					serialConnector = ownConnector;
				try {
					serialConnector.connect();
				}
				catch (IOException ioe) {
					serialConnector = null;
					throw ioe;
				}
			}
			connectCount++;
		}

		connected = true;
	}


	public void close() throws IOException {

		synchronized (lock) {
			// Extra closes are ignored once the count is zero; the port closes when the last user
			// leaves.
			if (connectCount > 0) {
				connectCount--;
				if (connectCount == 0) {
					serialConnector.close();
					serialConnector = null;
				}
			}
		}

		connected = false;
	}


	public String command(String command) throws IOException {

		// The connection opens lazily on first use and counts toward connectCount like an explicit
		// connect.
		if (!connected)
			connect();

		synchronized (lock) {
			return serialConnector.command(command);
		}
	}


	public void sendCommand(String command) throws IOException {

		if (!connected)
			connect();

		synchronized (lock) {
			serialConnector.sendCommand(command);
		}
	}


	public String waitResponse() throws IOException {

		if (!connected)
			connect();

		synchronized (lock) {
			return serialConnector.waitResponse();
		}
	}


}
