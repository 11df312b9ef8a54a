/*
 * Adapter over purejavacomm (org.opensmarthouse:purejavacomm): a minimal javax.comm API with only
 * the members com.belverix.irc.SerialPortConnector uses, each handing on to purejavacomm.
 */
package javax.comm;

/**
 * A port cannot perform the requested operation or settings.
 */
public class UnsupportedCommOperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnsupportedCommOperationException() {
		super();
	}

	public UnsupportedCommOperationException(String message) {
		super(message);
	}
}
