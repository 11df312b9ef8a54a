/*
 * Adapter over purejavacomm (org.opensmarthouse:purejavacomm): a minimal javax.comm API with only
 * the members com.belverix.irc.SerialPortConnector uses, each handing on to purejavacomm.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open communication port.
 */
public abstract class CommPort {

	/**
	 * No getName or buffer sizes, unlike javax.comm.
	 */
	CommPort() {
	}

	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	/**
	 * Enables the receive timeout.
	 *
	 * @param ms timeout in milliseconds
	 * @throws UnsupportedCommOperationException the port refuses the value
	 */
	public abstract void enableReceiveTimeout(int ms) throws UnsupportedCommOperationException;

	/**
	 * Closes the port.
	 */
	public abstract void close();
}
