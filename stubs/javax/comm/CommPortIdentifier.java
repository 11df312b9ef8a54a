/*
 * Adapter over purejavacomm (org.opensmarthouse:purejavacomm): a minimal javax.comm API with only
 * the members com.belverix.irc.SerialPortConnector uses, each handing on to purejavacomm.
 */
package javax.comm;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Identifies a communication port; wraps a {@code purejavacomm.CommPortIdentifier}.
 */
public class CommPortIdentifier {

	/** Port type of a serial (RS-232) port. */
	public static final int PORT_SERIAL = 1;
	/** Port type of a parallel port. */
	public static final int PORT_PARALLEL = 2;

	private final purejavacomm.CommPortIdentifier id;

	CommPortIdentifier(purejavacomm.CommPortIdentifier id) {
		this.id = id;
	}

	/**
	 * Lists the ports purejavacomm finds. On Linux these are the top-level /dev entries that
	 * match the serial drivers (see the system property {@code purejavacomm.portnamepattern}).
	 *
	 * @return an Enumeration of CommPortIdentifier
	 */
	public static Enumeration getPortIdentifiers() {
		Vector list = new Vector();
		Enumeration e = purejavacomm.CommPortIdentifier.getPortIdentifiers();
		while (e.hasMoreElements()) {
			list.add(new CommPortIdentifier((purejavacomm.CommPortIdentifier) e.nextElement()));
		}
		return list.elements();
	}

	/**
	 * Finds a port by name. A name without a leading "/" is looked up under /dev/.
	 *
	 * @param name the port name, for example "ttyS0" or "/dev/ttyUSB0"
	 * @return the identifier
	 * @throws NoSuchPortException the port does not exist or is not a serial device
	 */
	public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
		try {
			return new CommPortIdentifier(purejavacomm.CommPortIdentifier.getPortIdentifier(name));
		} catch (purejavacomm.NoSuchPortException ex) {
			NoSuchPortException mapped = new NoSuchPortException(name);
			mapped.initCause(ex);
			throw mapped;
		}
	}

	public String getName() {
		return id.getName();
	}

	public int getPortType() {
		return id.getPortType();
	}

	/**
	 * Opens the port.
	 *
	 * @param appName owner name recorded for the port
	 * @param timeout milliseconds to wait for the port
	 * @return a {@link SerialPort} for a serial port
	 * @throws PortInUseException the port is already open
	 */
	public CommPort open(String appName, int timeout) throws PortInUseException {
		purejavacomm.CommPort port;
		try {
			port = id.open(appName, timeout);
		} catch (purejavacomm.PortInUseException ex) {
			String owner = ex.currentOwner;
			PortInUseException mapped = new PortInUseException(
					getName() + " in use" + (owner != null ? " by " + owner : ""));
			mapped.currentOwner = owner;
			mapped.initCause(ex);
			throw mapped;
		}
		if (port instanceof purejavacomm.SerialPort) {
			return new SerialPort((purejavacomm.SerialPort) port);
		}
		// javax.comm returns a ParallelPort for a parallel port; here any port that is not serial
		// is closed and refused.
		port.close();
		throw new IllegalStateException("not a serial port: " + getName());
	}
}
