/*
 * Prepares a LON device setup from the database and sends it to the IRC hardware through a command
 * connector. The constructor builds the XIF generator's data from the database. processCommand
 * then calls public no-argument methods of this class by name, in order, between
 * connector.connect() and connector.close(). In the default order, normalizeIndexes runs first and
 * rebuilds the XIF. That way configOrion, createNVs and exportXif see the renumbered NV indexes.
 * main loads the database from a storage path and sends all commands to a TcpipCommandConnector
 * wrapped around a FileConnector.
 */
package com.belverix.irc;

import com.belverix.irc.xif.XifGenerator;
import com.belverix.lon.ProgramID;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;


/**
 * Preparation to device configuration methods.
*/
public class PrepareConfig {

	DatabaseInterface database;
	CommandConnectorInterface connector;
	/**
	 * Built in the constructor and again at the end of normalizeIndexes; configOrion, createNVs
	 * and exportXif read from it.
	 */
	XifGenerator xifGen;


	/**
	 * Constructor for the database with devices and their objects.
	*/
	public PrepareConfig(DatabaseInterface database) {
		this.database = database;
		xifGen = new XifGenerator(database);
		xifGen.build();

		// The default connector comes from the database; setConnector can replace it before
		// processCommand.
		connector = database.getCommandConnector();
	}

	/**
	 * Specify a connection to the IRC hardware.
	*/
	public void setConnector(CommandConnectorInterface connector) {
		this.connector = connector;
	}


	/**
	 * Bring device index and NV index to plain incremental value without gaps.
	*/
	public void normalizeIndexes() {
		Debug.message(this, "normalizeIndexes");

		int nvCount = 0;
		// Maps a device category to the next free index in that category.
		Hashtable devCount = new Hashtable();

		Iterator d = database.getDeviceList().iterator();
		while (d.hasNext()) {
			DeviceInterface dev = (DeviceInterface)d.next();
			// A device with a negative index gets the next number for its category. Any other
			// device records its index + 1, so an unindexed device that comes later in the same
			// category follows it. Example: category "A" holds a device with index 3, then an
			// unindexed one; the second device gets 4.
			if (dev.getIndex() < 0)
				dev.setIndex(getIncrement(devCount, dev.getCategory()));
			else
				devCount.put(dev.getCategory(), new Integer(dev.getIndex() + 1));

			// An empty Neuron ID is filled with six bytes: 0xFF first, the subbus index and device
			// index in the last two, zeros elsewhere, written as a hex string.
			if (dev.getNeuronID().length() == 0) {
				byte[] nid = new byte[6];
				nid[0] = (byte)0xFF;
				nid[4] = NumberUtils.intToUnsignedByte(dev.getSubbusId().getIndex());
				nid[5] = NumberUtils.intToUnsignedByte(dev.getIndex());
				String nidString = NumberUtils.byteArrayToHexString(nid);
				dev.setNeuronID(nidString);
			}

			Iterator o = dev.getObjectList().iterator();
			while (o.hasNext()) {
				ObjectInterface obj = (ObjectInterface)o.next();
				// Set NV index for each data point.
				Iterator p = XifGenerator.prepareObjectNVs(obj).iterator();
				while (p.hasNext()) {
					DataPointInterface dp = (DataPointInterface)p.next();
					// nvCount runs across all devices, so NV indexes have no gaps in list order.
					// Example: objects with 2 and 3 NVs get 0–1 and 2–4.
					dp.setIrcIndex(nvCount++);
				}
			}
		}

		// Reload XIF according to changed NV index.
		xifGen.build();
	}

	/**
	 * Returns the stored counter for the key, or 0 when it is absent, and stores that value + 1.
	 * On an empty table it returns 0 and stores 1.
	 */
	private int getIncrement(Hashtable table, String key) {
		int value = 0;
		Object obj = table.get(key);
		if (obj instanceof Number)
			value = ((Number)obj).intValue();
		table.put(key, new Integer(value + 1));
		return value;
	}

	/**
	 * Perform configuration at the main device and connector side.
	*/
	public void configOrion() throws IOException {
		Debug.message(this, "setupOrion");

		IrcConfigInterface icfg = database.getIrcConfig();
		SubbusID mainSid = null;

		// The "mainside" system property overrides the configured main side; if it yields no
		// SubbusID, the IRC config value is used.
		String mainside = System.getProperty("mainside");
		if (mainside != null) {
			mainSid = SubbusID.getID(mainside);
		}

		if (mainSid == null) {
			mainSid = icfg.getMainSide();
		}

		// Set program Id.
		connector.setProgramId(mainSid, new ProgramID(this.xifGen.getProperty("xif.programId")));

		// Setup node self documentation string.
		connector.setNodeSdString(mainSid, this.xifGen.getIrcSelfDoc());

		connector.cnipConfig(icfg.getCnipConfigServerHost(), icfg.getCnipConfigServerPort(), icfg.getCnipPort(), icfg.getCnipName(), icfg.getCnipNat());
	}

	/**
	 * Create physical devices on the LON.
	*/
	public void createDevices() throws IOException {
		Debug.message(this, "createDevices");

		Iterator d = database.getDeviceList().iterator();
		while (d.hasNext()) {
			DeviceInterface dev = (DeviceInterface)d.next();
			// The program ID is passed with its colons removed.
			connector.lonAddNode(dev.getSubbusId(), dev.getIndex(), dev.getNeuronID(), StringUtils.omitChars(dev.getProgramID(), ":"));
		}
	}

	/**
	 * Program device configuration for the IRC software.
	*/
	public void configDevices() throws IOException {
		Debug.message(this, "configDevices");

		Iterator d = database.getDeviceList().iterator();
		while (d.hasNext()) {
			DeviceInterface dev = (DeviceInterface)d.next();
			connector.configDevice(dev.getSubbusId(), dev.getIndex());
		}
	}

	/**
	 * Create named variables on the LON.
	*/
	public void createNVs() throws IOException {
		Debug.message(this, "createNVs");

		// Orion is stopped and every NV deleted before the XIF list is created. Without this, the
		// hardware would keep the NVs of an earlier run. startOrion runs only once all NVs exist.
		connector.stopOrion();
		connector.lonDeleteNvAll();
		connector.initOrion();

		Iterator i = xifGen.getNvList().iterator();
		while (i.hasNext()) {
			XifGenerator.NV nv = (XifGenerator.NV)i.next();
			DataPointInterface dp = nv.getDataPoint();
			connector.lonCreateNv(dp.getDirection(), dp.getSize(), dp.getSnvtIndex(), nv.getProgramName(), nv.getSelfDoc());
		}

		connector.startOrion();
	}


	/**
	 * Export XIF to a file named after the "out" system property.
	*/
	public void exportXif() throws IOException {
		// Without the "out" property the file is named "out.xif".
		String xifFile = System.getProperty("out", "out") + ".xif";
		Debug.message(this, "Exporting XIF to: " + xifFile);
		FileOutputStream fos = new FileOutputStream(xifFile);
		try {
			xifGen.export(fos);
		}
		finally {
			fos.close();
		}
	}


	/**
	 * Non interactive command reader.
	 * Each token names a public method without arguments to invoke.
	*/
	public void processCommand(String cmd) throws IOException {
		// With no command given, the "cmd" system property is used, or else the full default
		// sequence.
		if (cmd == null)
			cmd = System.getProperty("cmd", "normalizeIndexes,configOrion,createDevices,createNVs,configDevices,exportXif");
		Debug.message(this, "Processing command: " + cmd);

		StringTokenizer lex = new StringTokenizer(cmd, " \n\t,;");
		connector.connect();
		while (lex.hasMoreTokens()) {
			String token = lex.nextToken();
			try {
				// A null parameter list matches only public methods with no arguments. An unknown
				// token throws NoSuchMethodException, which is logged below, and the loop goes on.
				// An IOException from the invoked method is rethrown, which ends processing before
				// connector.close().
				Method m = getClass().getMethod(token, null);
				m.invoke(this, null);
			}
			catch (InvocationTargetException ite) {
				Debug.error(ite);
				if (ite.getTargetException() instanceof IOException) {
					throw (IOException)ite.getTargetException();
				}
			}
			catch (Exception ex) {
				Debug.error(ex);
			}
		}
		connector.close();
	}



	public static void main(String[] args) {
		System.out.println("# PrepareConfig tool.");

		XmlDatabase database = null;

		if (args.length > 0) {
			String base = args[0];
			System.out.println("# Initializing storage: " + base);
			FileStorage storage = new FileStorage(base);

			if (args.length > 1) {
				System.out.println("# DB config name: " + args[1]);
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
				System.exit(1);
			}
		}

		if (database != null) {
			PrepareConfig app = new PrepareConfig(database);

			// The same "out" property also names the XIF file written by exportXif.
			String conFile = System.getProperty("out");
			app.setConnector(new TcpipCommandConnector(new FileConnector(conFile)));

			try {
				app.processCommand(null);
			}
			catch (IOException ioe) {
				System.err.println("# IOE: " + ioe.getMessage());
				System.exit(1);
			}
		}

		System.out.println("# Bye.");
	}
}
