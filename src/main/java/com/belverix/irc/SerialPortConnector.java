package com.belverix.irc;

import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

/**
 * The class <CODE>SerialPortConnector</CODE> sends commands to a device
 * over a serial port and collects its responses.
 */
public class SerialPortConnector implements SimpleConnectorInterface {

	String name;
	/**
	 * Default is baud rate then a frame token of data bits, parity and stop bits; see
	 * parseSerialParameters.
	 */
	String params = "38400 8N1";
	/**
	 * Milliseconds; used as the port open timeout, the receive timeout and the longest wait for
	 * an echo or a response.
	 */
	int timeout = 60000;
	
	CommPortIdentifier portId;
	SerialPort serialPort;
	InputStream input;
	OutputStream output;
	/**
	 * Shared monitor between sender threads and the serial event thread; the listener calls
	 * notifyAll on it when its queue matches.
	 */
	Object waitLock = new Object();
	
	EchoListener echoListener = new EchoListener(waitLock);
	
	public static final byte[] CR = {13};
	public static final byte[] LF = {10};
	public static final byte[] CRLF = {13, 10};
	/**
	 * Byte sequence terminating a command response.
	 */
	public static final byte[] EOCMD = {13, 13, 10, 13, 13, 10};
	/**
	 * Not referenced in this class; responses are only recognised by EOCMD.
	 */
	public static final byte[] EOCMD_unix = {10, 10};
	
	public SerialPortConnector(String name, String params) {
		this.name = name;
		this.params = params;
	}

	public SerialPortConnector(String name) {
		this.name = name;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return new StringBuffer().append("SERIAL ").append(name).append(" ").append(params).toString();
	}
	
	/**
	 * Create a list of all serial ports on this device.
	 * 
	 * @return a vector with all serial ports found
	 */
	public static Vector getPortNames() {
		Vector list = new Vector();
        Enumeration e = CommPortIdentifier.getPortIdentifiers();
        while (e.hasMoreElements()) {
        	CommPortIdentifier id = (CommPortIdentifier)e.nextElement();
        	if (id.getPortType() == CommPortIdentifier.PORT_SERIAL) {
        		list.add(id.getName());
        	}
        }
        return list;
	}
	
	public void setTimeout(int milliseconds) {
		timeout = milliseconds;
	}
	
	/* (non-Javadoc)
	 * @see com.belverix.irc.SimpleConnectorInterface#connect()
	 */
	public void connect() throws IOException {
		// Any open port is closed first, so calling connect twice reopens the port instead of
		// leaking it.
		close();
		try {
			portId = CommPortIdentifier.getPortIdentifier(name);
			// An identifier that is not a serial port is skipped silently, leaving serialPort null
			// and no exception thrown.
			if ((portId != null) && (portId.getPortType() == CommPortIdentifier.PORT_SERIAL)) {
				// open serial port connection
				serialPort = (SerialPort)portId.open(getClass().getName(), timeout);
				parseSerialParameters(serialPort, params);
				// get streams
				output = serialPort.getOutputStream();
				input = serialPort.getInputStream();				
				// The listener must be registered before the echo is sent, or echoed bytes
				// arriving early would be missed.
				serialPort.addEventListener(echoListener);
				serialPort.notifyOnDataAvailable(true);
				serialPort.enableReceiveTimeout(timeout);
				// send echo
				sendCommand("");
			}
		}
		catch (Exception ex) {
			// On failure the port is closed but the field keeps its value, so the next close()
			// still closes the streams.
			if (serialPort != null) {
				serialPort.close();
			}
			throw new IOException(new StringBuffer() 
					.append(ex.getClass().getName())
					.append(" (")
					.append(toString()).append("): ")
					.append(ex.getMessage())
					.toString());
		}
	}
	
	/* (non-Javadoc)
	 * @see com.belverix.irc.SimpleConnectorInterface#close()
	 */
	public void close() throws IOException {
		if (serialPort != null) {
			output.close();
			input.close();
			serialPort.close();
			serialPort = null;
			output = null;
			input = null;
		}
	}
	
	/**
	 * The names and values arrays are paired by index; keep each pair the same length and order.
	 */
	public static final char[] DATA_NAMES = {'5','6','7','8'};
	public static final int[] DATA_VALUES = {SerialPort.DATABITS_5, SerialPort.DATABITS_6, SerialPort.DATABITS_7, SerialPort.DATABITS_8};
	public static final char[] PARITY_NAMES = {'N','E','O','M','S'};
	public static final int[] PARITY_VALUES = {SerialPort.PARITY_NONE, SerialPort.PARITY_EVEN, SerialPort.PARITY_ODD, SerialPort.PARITY_MARK, SerialPort.PARITY_SPACE};
	/**
	 * Stop bit names; '5' stands for 1.5 stop bits.
	 */
	public static final char[] STOP_NAMES = {'1','2','5'};
	public static final int[] STOP_VALUES = {SerialPort.STOPBITS_1, SerialPort.STOPBITS_2, SerialPort.STOPBITS_1_5};
	
	/**
	 * Translate the given specification to an integer entry in values array.
	 * 
	 * @param names array of valid specification characters
	 * @param values array of matching integer
	 * @param spec char specification
	 * @return matching integer if found; otherwise <CODE>0</CODE>
	 */
	public static int translate(char[] names, int[] values, char spec) {
		// The loop stops at the shorter array, so an unmatched name just falls through to 0.
		for (int i = 0; i < names.length && i < values.length; i++) {
			if (names[i] == spec) return values[i];
		}
		// 0 is not a valid data bits, parity or stop bits constant, so an unknown frame character
		// reaches setSerialPortParams as 0.
		return 0;
	}
	
	/**
	 * Parse the given parameter description.
	 * 
	 * @param port SerialPort to be configured
	 * @param par parameter specification
	 * @throws UnsupportedCommOperationException port cannot be configured
	 */
	public static void parseSerialParameters(SerialPort port, String par) throws UnsupportedCommOperationException {
		int baudRate = port.getBaudRate();
		int dataBits = port.getDataBits();
		int stopBits = port.getStopBits();
		int parity = port.getParity();
		StringTokenizer lex = new StringTokenizer(par);
		// Baud rate
		if (lex.hasMoreTokens()) {
			// A baud token that does not parse keeps the current rate.
			baudRate = NumberUtils.parseInt(lex.nextToken(), baudRate);
		}
		// Frame
		if (lex.hasMoreTokens()) {
			char[] buf = lex.nextToken().toCharArray();
			if (buf.length > 0) {
				dataBits = translate(DATA_NAMES, DATA_VALUES, buf[0]);
			}
			if (buf.length > 1) {
				parity = translate(PARITY_NAMES, PARITY_VALUES, buf[1]);
			}
			if (buf.length > 2) {
				stopBits = translate(STOP_NAMES, STOP_VALUES, buf[2]);
			}
		}
		// The port is only reconfigured when a value differs, which avoids a needless
		// setSerialPortParams call.
		if (	(baudRate != port.getBaudRate()) || 
				(dataBits != port.getDataBits()) ||
				(stopBits != port.getStopBits()) || 
				(parity != port.getParity()) )  {
			port.setSerialPortParams(baudRate, dataBits, stopBits, parity);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.belverix.irc.SimpleConnectorInterface#command(java.lang.String)
	 */
	public String command(String command) throws IOException {
		sendCommand(command);
		return waitResponseImpl().trim();
	}
	
	/* (non-Javadoc)
	 * @see com.belverix.irc.SimpleConnectorInterface#sendCommand(java.lang.String)
	 */
	public void sendCommand(String command) throws IOException {
		if (serialPort == null) {
			connect();
		}
		byte[] cmmd = command.getBytes("UTF-8");
		// The line ends in CR LF, sent after the echo check, so a completed command is never
		// echo-matched itself.
		byte[] eoln = CRLF;
		for (int i = 0; i < cmmd.length; i++) {
			echoListener.setTestChar(cmmd[i]);
			output.write(cmmd[i]);
			try {
				// If an interrupt ends the wait, the error is logged and the next byte is sent anyway.
				waitResponseComplete();
			}
			catch (InterruptedException ie) {
				Debug.error(ie);
			}
		}
		// Clearing resets the matcher to EOCMD and drops the echoed bytes, so the buffer then
		// holds only what follows.
		echoListener.clearData();
		output.write(eoln);
	}
	
	/**
	 * Wait for the response of a command.
	 * 
	 * @param cmd the command echo to be stripped from the response
	 * @return a string containing the response without the command item
	 * @throws IOException
	 */
	public String waitResponseImpl(String cmd) throws IOException {
		String response = waitResponse();
		if (response.startsWith(cmd)) {
			response = response.substring(cmd.length()).trim();
		}
		return response;
	}
	
	/**
	 * Wait for the response of a command.
	 * Do not clear the response data. Wait until whole data is received.
	 * 
	 * @return a string containing the response
	 * @throws IOException
	 */
	public String waitResponseImpl() throws IOException {
		if (serialPort == null) {
			connect();
		}
		try {
			waitResponseComplete();
		}
		catch (InterruptedException ie) {
			Debug.error(ie);
		}
		return echoListener.getData();
	}
	
	/**
	 * Waits until the listener has matched its test sequence or the timeout has passed.
	 */
	private void waitResponseComplete() throws InterruptedException {
		synchronized (waitLock) {
			long end = System.currentTimeMillis() + timeout;
			long left;
			while (!echoListener.isResponseComplete() && (left = end - System.currentTimeMillis()) > 0) {
				waitLock.wait(left);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.belverix.irc.SimpleConnectorInterface#waitResponse()
	 */
	public String waitResponse() throws IOException {
		// The reply of the command sent before may have arrived already: it is read first, then
		// cleared, so that the next call waits for the next reply.
		String response = waitResponseImpl();
		echoListener.clearData();
		return response;
	}
	
	/**
	 * Fifo that matches an entry sequence against a template. 
	 */
	class Queue {
		Vector queue = new Vector();
		byte[] template;
		int length = 0;
		public Queue(byte[] template) {
			this.template = template;
			this.length = template.length;
		}
		public void add(int b) {
			// The int from read() is stored as a signed byte so it compares equal to the byte
			// templates.
			queue.add(new Byte((byte)(0xff & b)));
			if (queue.size() > length) {
				queue.remove(0);
			}
		}
		public void clear() {
			queue.clear();
		}
		public boolean match(byte[] template) {
			if (template.length != queue.size()) return false;
			boolean result = true;
			for (int i = 0; i < template.length; i++) {
				result &= (((Byte)queue.get(i)).byteValue() == template[i]);
			}
			return result;
		}
		public boolean match() {
			return match(template);
		}
		public String toString() {
			return queue.toString();
		}
	}
	
	/**
	 * Gather the response data from the serial port
	 * and wake up any thread waiting on a complete response.
	 */
	class EchoListener implements SerialPortEventListener {

		ByteArrayOutputStream response;
		Queue test;
		Object lock;

		public EchoListener(Object lock) {
			this.lock = lock;
			clearData();
		}
		
		public synchronized void clearData() {
			response = new ByteArrayOutputStream();
			test = new Queue(EOCMD);
		}
		
		/**
		 * A one-byte template makes isResponseComplete true as soon as that byte is the last
		 * received one.
		 */
		public synchronized void setTestChar(byte c) {
			test = new Queue(new byte[]{c});
		}
		
		public synchronized String getData() {
			try {
				return response.toString("UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
				return response.toString();
			}
		}
		
		public synchronized boolean isResponseComplete() {
			return test.match();
		}
		
		/* (non-Javadoc)
		 * @see javax.comm.SerialPortEventListener#serialEvent(javax.comm.SerialPortEvent)
		 */
		public void serialEvent(SerialPortEvent event) {
			switch (event.getEventType()) {
				case SerialPortEvent.DATA_AVAILABLE:
					try {
						// Reads run on the serial event thread; locking this keeps buffer and
						// matcher consistent with clearData and setTestChar called from senders.
						while (input.available() > 0) {
							int b = input.read();
							boolean matched;
							synchronized (this) {
								response.write(b);
								test.add(b);
								matched = test.match();
							}
							if (matched) {
								// The lock on waitLock is taken only after releasing this, so
								// the two locks are never held together here.
								synchronized (lock) {
									lock.notifyAll();
								}
							}
						}
					} catch (IOException e) {
						// A read failure ends this event without notifying; waiters then only wake
						// when their timed wait ends.
						return;
					}
					break;
				default:
					break;
			}
		}	// serialEvent

	}	// class EchoListener

}   // class SerialPortConnector
