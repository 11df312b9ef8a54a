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

	String portName;
	String portParams;
	boolean withParams = false;
	SimpleConnectorInterface ownConnector;


	/**
	 * Constructs a connector after the COM port name and default settings.
	*/
	public SerialMultiConnector(String name) {
		portName = name;
		synchronized (lock) {
			if (serialConnector == null)
				serialConnector = new SerialPortConnector(name);
		}
	}

	/**
	 * Constructs a connector after the COM port name and connection string.
	*/
	public SerialMultiConnector(String name, String params) {
		portName = name;
		portParams = params;
		withParams = true;
		synchronized (lock) {
			if (serialConnector == null)
				serialConnector = new SerialPortConnector(name, params);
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

	private SimpleConnectorInterface createConnector() {
		if (ownConnector != null)
			return ownConnector;
		if (withParams)
			return new SerialPortConnector(portName, portParams);
		return new SerialPortConnector(portName);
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
			// fails, the shared connector is dropped, so the next instance constructed creates a
			// new one.
			if (connectCount == 0) {
				if (serialConnector == null)
					serialConnector = createConnector();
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
