/*
 * Adapter over purejavacomm (org.opensmarthouse:purejavacomm): a minimal javax.comm API with only
 * the members com.belverix.irc.SerialPortConnector uses, each handing on to purejavacomm.
 */
package javax.comm;

import java.util.EventListener;

/**
 * Receives {@link SerialPortEvent}s from a {@link SerialPort}.
 */
public interface SerialPortEventListener extends EventListener {

	void serialEvent(SerialPortEvent event);
}
