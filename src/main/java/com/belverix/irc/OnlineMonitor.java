package com.belverix.irc;

import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;


/**
 * Polling thread that maintains state of current IRC connection.
*/
public class OnlineMonitor implements Runnable {

	/**
	 * Database for getting actual IP and port values.
	*/
	DatabaseInterface database;
	/**
	 * Host address for simple connections.
	*/
	String host;
	/**
	 * Port number.
	*/
	int port;
	/**
	 * Low level connector.
	*/
	CommandConnectorInterface connector;
	/**
	 * Synchronizer for accessing connector.
	*/
	Object connectorLock = new Object();
	/**
	 * Flag indicating the running state.
	*/
	volatile boolean running = false;
	/**
	 * Flag indicating the test result.
	*/
	volatile boolean online = false;
	/**
	 * Current state name.
	*/
	volatile String state = "offline";
	/**
	 * Exception of the last failed connection test.
	*/
	Exception lastException = null;
	/**
	 * Milliseconds between tests.
	*/
	int pollInterval = 10 * 1000;
	/**
	 * Socket timeout.
	*/
	int timeout = 10 * 1000;
	/**
	 * Configuration data.
	*/
	Properties dictionary = new Properties(System.getProperties());
	/**
	 * Property change event support.
	*/
	PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);


	/**
	 * Constructor for database interface.
	*/
	public OnlineMonitor(DatabaseInterface database) {
		this.database = database;

		// The key is the fully qualified class name plus ".pollInterval", looked up through the
		// system properties that back the dictionary; an unparsable value keeps the 10 second
		// default.
		String poll = dictionary.getProperty(getClass().getName() + ".pollInterval");
		if (poll != null)
			setPollInterval(NumberUtils.parseInt(poll, pollInterval));
	}

	/**
	 * Constructor for simple hosts.
	*/
	public OnlineMonitor(String host, int port) {
		// No database is set here, so run and check take the host branch and build a
		// TcpipCommandConnector on demand.
		this.host = host;
		this.port = port;

		String poll = dictionary.getProperty(getClass().getName() + ".pollInterval");
		if (poll != null)
			setPollInterval(NumberUtils.parseInt(poll, pollInterval));
	}


	/**
	 * Test running state.
	*/
	public synchronized boolean isRunning() {
		return running;
	}

	/**
	 * Set flag to running state.
    */
	protected synchronized void go() {
		running = true;
	}

	/**
	 * Clean running flag.
	*/
	public synchronized void halt() {
		running = false;
	}

	/**
	 * Test boolean state.
	*/
	public synchronized boolean isOnline() {
		return online;
	}

	/**
	 * Exception of the last failed connection test, null when online or offline.
	*/
	public synchronized Exception getLastException() {
		return lastException;
	}


	/**
	 * Gets polling interval between connection tests.
	*/
	public int getPollInterval() {
		return pollInterval;
	}

	/**
	 * Sets new polling interval between connection tests.
	*/
	public void setPollInterval(int milliseconds) {
		pollInterval = milliseconds;
		// This stores under the bare key "pollInterval", not the class-qualified key read by the
		// constructors.
		dictionary.setProperty("pollInterval", "" + pollInterval);
	}

	public void debugStartMsg(IrcConfigInterface ircConfig) {
		if (ircConfig.isSerialPortEnabled())
			Debug.message(this, "Start for serial:" + ircConfig.getSerialPortName());
		else
			Debug.message(this, "Start for IP:" + ircConfig.getAddressHost() + ":" + ircConfig.getAddressPort());
	}
	public void debugStartMsg(String h, int p) {
		Debug.message(this, "Start for IP:" + h + ":" + p);
	}

	/**
	 * Thread run.
	 * Test connection unless it is turned to offline.
	 * Notify observers that state changes.
	*/
	public void run() {
		// When both database and host are null, the loop never runs and the thread goes straight
		// to closing the connector.
		if (database != null) {
			IrcConfigInterface ircConfig = database.getIrcConfig();
			if (ircConfig != null) {
				debugStartMsg(ircConfig);
				go();
				while (isRunning()) {
					// While the config reports offline, no connection test is made and the
					// existing connector stays open.
					if (ircConfig.isOffline()) {
						synchronized (this) {
							online = false;
							lastException = null;
						}
						log("offline");
					}
					else
						testConnection();
					try {
						// pollInterval is read on every pass, so a new interval takes effect after
						// the current sleep. An interrupt only shortens the sleep; the loop ends
						// only once halt clears running.
						Thread.sleep(pollInterval);
					}
					catch (InterruptedException e) {
					}
				}
			}
			else
				Debug.message(this, "ERROR: null IRC config");
		}
		else if (host != null) {
			debugStartMsg(host, port);
			go();
			while (isRunning()) {
				testConnection();
				try {
					Thread.sleep(pollInterval);
				}
				catch (InterruptedException e) {
				}
			}
		}

		// Cleanup after the loop, done under connectorLock so it cannot overlap a running test.
		// The connector field is left set after close.
		synchronized (connectorLock) {
			if (connector != null) {
				try {
					connector.close();
				}
				catch (IOException e) {
				}
			}
			Debug.message(this, "Halted for IP:" + host + ":" + port);
		}
	}

	/**
	 * Non threaded functionality.
	 * Synchronous connection check.
	 * Reset connector before each test.
	 * Return boolean online state.
	*/
	public boolean check() {
		if (database != null) {
			IrcConfigInterface ircConfig = database.getIrcConfig();
			if (ircConfig != null) {
				if (ircConfig.isOffline()) {
					synchronized (this) {
						online = false;
						lastException = null;
					}
					log("offline");
				}
				else {
					// The connector is closed and cleared before each synchronous check, so every
					// check opens a fresh connection.
					synchronized (connectorLock) {
						if (connector != null) {
							try {
								connector.close();
							}
							catch (IOException e) {
							}
						}
						connector = null;
					}
					testConnection();
				}
			}
			else
				Debug.message(this, "ERROR: null IRC config");
		}
		else if (host != null) {
			synchronized (connectorLock) {
				if (connector != null) {
					try {
						connector.close();
					}
					catch (IOException e) {
					}
				}
				connector = null;
			}
			testConnection();
		}
		// When the database has no IRC config, or neither database nor host is set, this returns
		// the last stored state unchanged.
		return isOnline();
	}


	/**
	 * Single test run.
	 * Connector is closed and disposed if test fails.
	 * Change status and notify listeners.
	*/
	protected void testConnection() {
		String newState = null;

		synchronized (connectorLock) {
			// A connector whose toString differs from the database's current one is replaced. If
			// the database now returns null, the old connector is closed and the test is skipped.
			if (connector != null && database != null) {
				// See if the connector has changed.
				CommandConnectorInterface newConnector = database.getCommandConnector();
				if (newConnector == null || !connector.toString().equals(newConnector.toString())) {
					try {
						connector.close();
					}
					catch (IOException ioe) {
					}
					connector = newConnector;
					Debug.message(this, "Connection changed to: " + newConnector);
				}
			}
			if (connector == null) {
				if (database != null) {
					connector = database.getCommandConnector();
				}
				else if (host != null) {
					connector = new TcpipCommandConnector(host, port);
				}

				// The timeout applies only to newly created TCP/IP connectors, not to a reused
				// one.
				if (connector instanceof TcpipCommandConnector) {
					((TcpipCommandConnector) connector).setTimeout(timeout);
				}
			}

			if (connector != null) {
				try {
					connector.testConnection();
					newState = "online";
				}
				catch (IOException ioe) {
					newState = "broken";
					try {
						connector.close();
					}
					catch (IOException e) {
					}
					connector = null;
					lastException = ioe;
				}
			}
			else {
				Debug.message(this, "ERROR: null connector");
			}
		}

		// A null state means no connector was available. No event is fired and online keeps its
		// previous value.
		if (newState != null) {
			synchronized (this) {
				online = newState.equals("online");
				if (online) {
					lastException = null;
				}
			}
			log(newState);
		}
	}

	protected void log(String message) {
		dictionary.setProperty("state", message);
		synchronized (changeSupport) {
			// PropertyChangeSupport fires only when old and new values differ, so repeated
			// identical states notify listeners once.
			changeSupport.firePropertyChange("state", this.state, message);
		}
		// state is updated after firing, so listeners see the previous value as oldValue.
		this.state = message;
	}


	/**
	 * Register listener that observes any property of the monitor.
	*/
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		synchronized (changeSupport) {
			changeSupport.addPropertyChangeListener(listener);
		}
	}
	/**
	 * Register listener that observes particular changes in the monitor.
	*/
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		synchronized (changeSupport) {
			changeSupport.addPropertyChangeListener(propertyName, listener);
		}
	}
	/**
	 * Remove listener of any property changes on the monitor.
	*/
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		synchronized (changeSupport) {
			changeSupport.removePropertyChangeListener(listener);
		}
	}
	/**
	 * Remove listener of particular property changes on the monitor.
	*/
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		synchronized (changeSupport) {
			changeSupport.removePropertyChangeListener(propertyName, listener);
		}
	}


	/**
	 * Get stored stringed property.
	*/
	public String getStringProperty(String key) {
		return dictionary.getProperty(key);
	}
	/**
	 * Get stored stringed property.
	*/
	public String getStringProperty(String key, String def) {
		return dictionary.getProperty(key, def);
	}
	/**
	 * Specify and save stringed property.
	*/
	public void setStringProperty(String key, String val) {
		dictionary.setProperty(key, val);
		if ("pollInterval".equals(key))
			setPollInterval(NumberUtils.parseInt(val, getPollInterval()));
	}



	/**
	 * Simple property change listener dumping changed properties to standard output.
	*/
	public class SimpleListener implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent evt) {
			String name = evt.getPropertyName();
			Object value = evt.getNewValue();
			synchronized (System.out) {
				System.out.println((new Date()) + " " + name + " " + value);
			}
		}
	}

	/**
	 * Create simple change listener.
	*/
	public PropertyChangeListener createSimpleListener() {
		return new SimpleListener();
	}


	public static void main(String[] args) {
		System.out.println("IRC connection state monitor");

		XmlDatabase database = null;
		OnlineMonitor monitor = null;

		if (args.length == 1) {
			String base = args[0];
			System.out.println("Initializing storage: " + base);
			FileStorage storage = new FileStorage(base);

			// Inside this branch args.length is 1, so the two-argument XmlDatabase constructor is
			// never reached from here.
			if (args.length > 1) {
				System.out.println("DB config name: " + args[1]);
				database = new XmlDatabase(storage, args[1]);
			}
			else {
				database = new XmlDatabase(storage);
			}

			try {
				database.loadDevices();
			}
			catch (IOException ioe) {
				System.err.println(ioe);
			}

			monitor = new OnlineMonitor(database);
		}
		// Two or more arguments mean host and port; 27111 is used when the port does not parse.
		// The monitor runs on the calling thread and never returns.
		if (args.length >= 2) {
			monitor = new OnlineMonitor(args[0], NumberUtils.parseInt(args[1], IpConfig.DEFAULT_PORT));
		}

		if (monitor != null) {
			monitor.addPropertyChangeListener(monitor.createSimpleListener());
			monitor.run();
		}
		else {
			System.out.println("Wrong number of arguments.");
			System.out.println("Specify path to IRC DB or host and port");
		}
	}
}
