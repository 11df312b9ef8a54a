/*
 * Adapter over purejavacomm (org.opensmarthouse:purejavacomm): a minimal javax.comm API with only
 * the members com.belverix.irc.SerialPortConnector uses, each handing on to purejavacomm.
 */
package javax.comm;

/**
 * No port of the given name exists.
 */
public class NoSuchPortException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoSuchPortException() {
		super();
	}

	public NoSuchPortException(String message) {
		super(message);
	}
}
