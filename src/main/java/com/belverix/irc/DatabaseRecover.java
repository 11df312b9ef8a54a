package com.belverix.irc;

import com.belverix.event.EditListener;
import com.belverix.lon.ProgramID;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Database recovery procedure rebuilds the local database
 * according to IRC's configuration.
 *
 */
public class DatabaseRecover extends ProcedureAdapter {

	DatabaseInterface database;
	CommandConnectorInterface connector;
	
	public DatabaseRecover(CommandConnectorInterface connector, DatabaseInterface database) {
		this.connector = connector;
		this.database = database;
	}
	
	/**
	 * Order matters: device indexes and NIDs must be restored before CP files are read, since
	 * readCPs skips devices without them.
	 */
	public void processAll() throws IOException {
		restoreIrcConfig();
		restoreDeviceList();
		readCPs();
	}
	
	/**
	 * Restore IRC's configuration.
	 *  
	 * <p>Following steps are needed to recover database from IRC:
	 * <ol>
	 * <li>read IRC's ip and cnip configuration and "write" to database</li>
	 * <li>read IRC's main side and store in in database</li>
	 * <li>read IRC's log configuration and statistic data and "write" to database</li>
	 * </ol>
	 *
	 */
	public void restoreIrcConfig() throws IOException {
		// Each step returns early if a stop is requested, so processAll can be cancelled between
		// steps.
		if (stopRequested())
			return;
		procedureStart("restoreIrcConfig");

		// allocate config interface
		IrcConfigInterface ircConfig = database.getIrcConfig();

		// read ip config
		IpConfig ipConfig = connector.ipConfig();
		// "write" ip config to database
		ircConfig.setIpConfig(ipConfig);
		ircConfig.setAddressHost(ipConfig.getIpAddr());
		ircConfig.setAddressPort(ipConfig.getPort());
		
		// database only
		ircConfig.setOfflineFile(null);
		// The recovery itself runs over the connector, but a serial port setting cannot be read
		// back from the IRC, so it is turned off.
		ircConfig.setSerialPortEnabled(false); // can't recover serial port connection
		
		procedureProgress(25);
		
		// read cnip config
		CnipConfig cnip = connector.cnipConfig();
		// "write" cnip config to database
		ircConfig.setCnipConfigServerHost(cnip.getConfigServerHost());
		ircConfig.setCnipConfigServerPort(cnip.getConfigServerPort());
		// database only
		ircConfig.setCnipPort(cnip.getClientPort());
		ircConfig.setCnipName(cnip.getClientName());
		ircConfig.setCnipNat(cnip.getNatAddress());

		
		procedureProgress(50);
		
		// read "main side"
		SubbusID mainSubbus = connector.mainSide();
		// get PID from IRC using "stat" command
		ProgramID pid = extractProgramID(mainSubbus);
		Debug.message(this, "PID: " + pid);
		// "write" model number from PID to database 
		ircConfig.setProgramIdModel(pid.getModelNumber());
		// "write" main subbus id to database
		ircConfig.setMainSide(mainSubbus);
		procedureProgress(75);
		
		// read log config
		LogConfig logConfig = connector.logConfig();
		// "write" LogConfig to database
		ircConfig.setLogConfig(logConfig);
		
		procedureFinish();
	}

	/**
	 * The stat command reports one PID per side; FT10 picks the FT/10 PID, any other subbus the
	 * CNIP PID.
	 */
	public ProgramID extractProgramID(SubbusID subbus) throws IOException {
		Statistics stat = connector.stat();
		if (subbus == SubbusID.FT10)
			return stat.getFtt10Pid();
		else
			return stat.getCnipPid();
	}
	
	
	public void restoreDeviceList() throws IOException {
		if (stopRequested())
			return;
		procedureStart("checkDevices");
		// match list_nodes
		IrcListNodes listNodes = new IrcListNodes(database);
		listNodes.loadDeviceList(connector);
		procedureProgress(50);
		// Devices are collected and removed after the loop so the device list is not changed while
		// it is being iterated.
		Vector toRemove = new Vector();
		for (Iterator i = database.getDeviceList().iterator(); i.hasNext();) {
			// iterate over all devices in db
			DeviceInterface dev = (DeviceInterface) i.next();
			DeviceInterface devCheck = listNodes.checkDevice(dev);
			boolean change = false;
			if (devCheck == null) {
				// device not matching
				// check if it's not just NID change
				if (dev.getIndex() >= 0) {
					// previously assigned
					devCheck = listNodes.checkDeviceReplaced(dev);
					if (devCheck == null) {
						// device indeed not matching
						procedureMessage("deleting device " + dev + " not presented in IRC");
						toRemove.add(dev);
					}
					else {
						// update dev's NID
						procedureMessage("device " + dev + " changed NID from " + dev.getNeuronID() + " to " + devCheck.getNeuronID());
						dev.setNeuronID(devCheck.getNeuronID());
						change |= true;
					}
				}
				else {
					procedureMessage("deleting device " + dev + " not presented in IRC");
					toRemove.add(dev);
				}
			}
			else {
				// devices match - update index only
				if (dev.getIndex() != devCheck.getIndex()) {
					procedureMessage("device " + dev + " changed index from " + dev.getIndex() + " to " + devCheck.getIndex());
					dev.setIndex(devCheck.getIndex());
					change |= true;
				}
				else {
					procedureMessage("device " + dev + " match " + devCheck);
				}
			}
			// Notifies the database once per changed device so it is marked modified.
			if (change && database instanceof EditListener)
				((EditListener) database).editPerformed(this);
		}
		// remove not matching devices
		if (toRemove.size() > 0) {
			for (Iterator r = toRemove.iterator(); r.hasNext();) {
				DeviceInterface dev = (DeviceInterface) r.next();
				database.removeDevice(dev);
			}
			if (database instanceof EditListener)
				((EditListener) database).editPerformed(this);
			toRemove = null;
		}
		// add new devices 
		DatabaseUtils dbUtils = new DatabaseUtils(database);
		// Nodes in the IRC with no database device get one created from a template matching subbus
		// and program ID; nodes with no template are only warned about.
		for (Iterator nodeIterator = listNodes.getDeviceList().iterator(); nodeIterator.hasNext();) {
			IrcListNodes.ListNode node = (IrcListNodes.ListNode) nodeIterator.next();
			DeviceInterface dbDev = listNodes.findDevice(node);
			if (dbDev == null) {
				// create new device according to info
				DeviceTemplateInterface tpl = dbUtils.lookForDeviceTemplate(node.getSubbusId(), node.getProgramID());
				if (tpl == null) {
					procedureWarning("unknown device in IRC: " + node);
					continue;
				}
				// add device
				dbDev = database.addDevice(tpl);
				dbDev.setIndex(node.getIndex());
				// create real NID
				dbDev.setNeuronID(node.getNeuronID());
				procedureMessage("adding device " + dbDev + " according to " + node);
			}
		}
		// read specified IRC nv
		try {
			listNodes.loadFullNvList(connector);
		}
		catch (IOException ioe) {
			procedureWarning("no NVs loaded: " + ioe.getMessage());
		}
		procedureProgress(90);
		// fix index
		for (Iterator d = database.getDeviceList().iterator(); d.hasNext();) {
			boolean change = false;
			DeviceInterface dev = (DeviceInterface) d.next(); 
			for (Iterator o = dev.getObjectList().iterator(); o.hasNext();) {
				ObjectInterface obj = (ObjectInterface) o.next();
				for (Iterator p = obj.getDataPointList().iterator(); p.hasNext();) {
					DataPointInterface dp = (DataPointInterface) p.next();
					if (dp.getDirection().isNV()) {
						int newIndex = -1;
						IrcListNodes.ListNv listNv = listNodes.checkNv(dp);
						if (listNv != null)
							newIndex = listNv.ircIndex;
						if (newIndex != dp.getIrcIndex()) {
							dp.setIrcIndex(newIndex);
							change |= true;
						}
					}
				} // for dp
			} // for object
			if (change && database instanceof EditListener)
				((EditListener) database).editPerformed(this);
		} // for dev
		procedureFinish();
	}
	
	
	public void readCPs() throws IOException {
		if (stopRequested())
			return;
		procedureStart("readCPs");
		// iterate over all cp's of all devices
		DataServer dataServer = new DataServer(database.getCommandConnector());
		List deviceList = database.getDeviceList();
		try {
			// Progress for three devices runs 33, 66, 100; stopping ends the loop early but the
			// connection is still closed.
			for (int i=0; i < deviceList.size() && !stopRequested(); i++) {
				DeviceInterface dev = (DeviceInterface) deviceList.get(i);
				if (dev.getIndex() >= 0 && DatabaseUtils.hasNid(dev)) {
					// read CP file
					procedureMessage("Reading CP file of " + dev);
					dataServer.readCpFile(dev);
					if (database instanceof EditListener)
						((EditListener) database).editPerformed(this);
				}
				else {
					procedureMessage("Skipping CP file of " + dev);
				}
				procedureProgress((i+1)*100 / deviceList.size());
			} // for
		} // try
		finally {
			// close connection
			try {
				dataServer.getConnector().close();
			}
			catch (IOException ioe) {
				// ignored
			}
		}
		procedureFinish();
	}


	
	/**
	 * A close failure is only logged so that modified database changes are still saved.
	 */
	public void close() throws IOException {
		try {
			connector.close();
		}
		catch (IOException ioe) {
			Debug.error(ioe);
		}
		if (database.isModified())
			database.saveAll();		
	}
	
	
	/** static factory method.
	 * <p>Command arguments:
	 * <ol>
	 * <li>host (serial:port or ip address), default "irc"</li>
	 * <li>port or bit rate, default 27111</li>
	 * <li>db path, default "."</li>
	 * <li>db config name</li>
	 * </ol>
	@param args command arguments
	@return new recovery procedure, or null on failure
	 */
	public static DatabaseRecover processArgs(String[] args) {
		String host = "irc";
		int port = IpConfig.DEFAULT_PORT;
		String dbPath = ".";
		String cmdFile = null;
		if (args.length > 0)
			host = args[0];
		if (args.length > 1)
			port = NumberUtils.parseInt(args[1], port);
		if (args.length > 2)
			dbPath = args[2];
		// Port text for the log line; for a serial host it is replaced by the serial spec.
		String portSpec = "" + port;
		// init server
		CommandConnectorInterface connector = null;
		// Host "serial:COM1" gives port name "COM1"; the second argument is then a bit rate, not a
		// TCP port.
		if (host.startsWith("serial:")) {
			String portName = host.substring(host.indexOf(':') + 1);
			SerialPortConnector serial = null;
			if (args.length > 1) {
				portSpec = args[1];
				serial = new SerialPortConnector(portName, portSpec);
			}
			else {
				serial = new SerialPortConnector(portName);
				portSpec = serial.toString();
				// Keeps the part of the connector's text after its first space as the port
				// description.
				portSpec = portSpec.substring(portSpec.indexOf(' ') + 1);
			}
			connector = new TcpipCommandConnector(serial);
		}
		else {
			connector = new TcpipCommandConnector(host, port);
		}
		System.out.println("# Connecting to " + host + ":" + portSpec);
		try {
			connector.connect();
		}
		catch (IOException ioe) {
			System.err.println(ioe);
			// Returns null on connection failure; main then prints that recovery cannot start.
			return null;
		}
		// init database
		XmlDatabase database = null;
		System.out.println("DB storage: " + dbPath);
		FileStorage storage = new FileStorage(dbPath);
		if (args.length > 3) {
			System.out.println("DB config name: " + args[3]);
			database = new XmlDatabase(storage, args[3]);
		}
		else {
			database = new XmlDatabase(storage);
		}
		try {
			database.loadDevices();
		}
		catch (IOException ioe) {
			System.err.println(ioe);
			return null;
		}
		return new DatabaseRecover(connector, database);
	}

	public static void main(String[] args) {
		System.out.println("Database Recover");
		DatabaseRecover recover = processArgs(args);
		if (recover != null) {
			recover.addPropertyChangeListener(recover.createSimpleMonitor());
			try {
				recover.processAll();
			}
			catch (IOException ioe) {
				System.err.println(ioe);
			}
			finally {
				try {
					// Always closes, even after a failed recovery, so partial database changes are
					// saved.
					recover.close();
				}
				catch (IOException ioe) {
					System.err.println(ioe);
				}
			}
		} // if
		else {
			System.out.println("Cannot start recovery procedure.");
		}
		System.out.println("Bye.");
	}	
	
}
