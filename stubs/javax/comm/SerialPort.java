/*
 * Adapter over purejavacomm (org.opensmarthouse:purejavacomm): a minimal javax.comm API with only
 * the members com.belverix.irc.SerialPortConnector uses, each handing on to purejavacomm.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

/**
 * An open RS-232 port; wraps a {@code purejavacomm.SerialPort}.
 */
public class SerialPort extends CommPort {

	public static final int DATABITS_5 = 5;
	public static final int DATABITS_6 = 6;
	public static final int DATABITS_7 = 7;
	public static final int DATABITS_8 = 8;
	public static final int PARITY_NONE = 0;
	public static final int PARITY_ODD = 1;
	public static final int PARITY_EVEN = 2;
	public static final int PARITY_MARK = 3;
	public static final int PARITY_SPACE = 4;
	public static final int STOPBITS_1 = 1;
	public static final int STOPBITS_2 = 2;
	public static final int STOPBITS_1_5 = 3;

	/**
	 * Largest receive timeout purejavacomm accepts: VTIME is one byte of tenths of a second.
	 */
	private static final int MAX_RECEIVE_TIMEOUT = 25500;

	private final purejavacomm.SerialPort port;

	SerialPort(purejavacomm.SerialPort port) {
		this.port = port;
	}

	public InputStream getInputStream() throws IOException {
		return port.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return port.getOutputStream();
	}

	/**
	 * Enables the receive timeout. Values above 25500 ms are clamped to
	 * 25500, since purejavacomm refuses them.
	 */
	public void enableReceiveTimeout(int ms) throws UnsupportedCommOperationException {
		try {
			port.enableReceiveTimeout(Math.min(ms, MAX_RECEIVE_TIMEOUT));
		} catch (purejavacomm.UnsupportedCommOperationException ex) {
			throw map(ex);
		}
	}

	public void close() {
		port.close();
	}

	/**
	 * Registers the single listener. purejavacomm events are handed on as
	 * {@link SerialPortEvent}s whose source is this port, on purejavacomm's event thread.
	 */
	public void addEventListener(final SerialPortEventListener listener) throws TooManyListenersException {
		port.addEventListener(new purejavacomm.SerialPortEventListener() {
			public void serialEvent(purejavacomm.SerialPortEvent e) {
				listener.serialEvent(new SerialPortEvent(SerialPort.this, e.getEventType(),
						e.getOldValue(), e.getNewValue()));
			}
		});
	}

	/**
	 * Only data-available notification exists here; javax.comm's SerialPort also has notifyOnCTS,
	 * notifyOnBreakInterrupt and the others, and removeEventListener.
	 */
	public void notifyOnDataAvailable(boolean enable) {
		port.notifyOnDataAvailable(enable);
	}

	public int getBaudRate() {
		return port.getBaudRate();
	}

	public int getDataBits() {
		return port.getDataBits();
	}

	public int getStopBits() {
		return port.getStopBits();
	}

	public int getParity() {
		return port.getParity();
	}

	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
			throws UnsupportedCommOperationException {
		try {
			port.setSerialPortParams(baudRate, dataBits, stopBits, parity);
		} catch (purejavacomm.UnsupportedCommOperationException ex) {
			throw map(ex);
		}
	}

	private static UnsupportedCommOperationException map(purejavacomm.UnsupportedCommOperationException ex) {
		UnsupportedCommOperationException mapped = new UnsupportedCommOperationException(ex.getMessage());
		mapped.initCause(ex);
		return mapped;
	}
}
