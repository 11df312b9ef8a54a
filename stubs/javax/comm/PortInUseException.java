/*
 * Adapter over purejavacomm (org.opensmarthouse:purejavacomm): a minimal javax.comm API with only
 * the members com.belverix.irc.SerialPortConnector uses, each handing on to purejavacomm.
 */
package javax.comm;

/**
 * The port is already open.
 */
public class PortInUseException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Owner of the port when known, otherwise null. */
	public String currentOwner;

	public PortInUseException() {
		super();
	}

	public PortInUseException(String message) {
		super(message);
	}
}
