/*
 * Installs the devices of a database into IRC as a series of steps that the caller runs in order,
 * as main does: checks, then clearing, block creation, verification, Orion configuration, NV
 * creation, start-up, device configuration and binding. Each public step returns at once if a stop
 * was requested, opens a progress section with procedureStart, reports through procedureProgress
 * and procedureWarning, and closes with procedureFinish. Most steps share one lazily opened
 * connector, and reconnect replaces it after a failed device command. A per-category counter lives
 * for the lifetime of the instance, so the extension and internal block steps number their devices
 * in one shared sequence.
 */
package com.belverix.irc;

import com.belverix.event.EditListener;
import com.belverix.irc.xif.XifGenerator;
import com.belverix.lon.ProgramID;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

/**
 *
 * Install IRC procedure
 *
 * This procedure installs device instances into IRC.
 *
 */

public class InstallProcedure extends ProcedureAdapter {

    /**
     * Connector timeout in milliseconds (1800000 ms is 30 minutes), applied only to TCP connectors
     * inside initConnector. Changes take effect only when a connector is next created, either on
     * the first step or after reconnect.
     */
    public int INSTALL_TIMEOUT = 1800000;

    /**
     * Source of devices, bindings and IRC settings; steps write changed indexes and NIDs back into
     * its device objects.
     */
    DatabaseInterface database;
    /**
     * Shared IRC connection; it stays null until initConnector runs and is replaced by reconnect.
     */
    CommandConnectorInterface connector;

    /**
     * Stores the database only; no connection is opened until the first step calls initConnector.
     */
    public InstallProcedure(DatabaseInterface database) {
        super();
        this.database = database;
    }

    public DatabaseInterface getDatabase() { return database; }

    /**
     * Resets IRC and the database to a state with no installed nodes: Orion is stopped, all nodes
     * are deleted in IRC, then device indexes and NV indexes are cleared locally.
     */
    public void clearDevices()
    throws IOException {
        if (stopRequested()) return;
        procedureStart("clearDevices");
        initConnector();

        // stop Orion
        if (!stopRequested()) connector.stopOrion();
        // Progress is fixed at 50 after stopping Orion; the remaining work has no per-device
        // progress.
        procedureProgress(50);

        // drop all nodes from IRC
        if (!stopRequested()) {
            // A failed node deletion is only a warning, so the local device and NV indexes below
            // are still cleared.
            try {
                connector.lonDeleteAllNodes();
            } catch (IOException ioe) {
                procedureWarning("cannot clear devices in IRC: "+ioe.getMessage());
            }
        }

        // initialize device IDs
        DatabaseUtils dbUtils = new DatabaseUtils(database);
        // Runs even if a stop was requested during the IRC part, so the database indexes are
        // always reset once the step has started.
        dbUtils.clearDeviceIndexes(database.getDeviceList());

        // initialize NV indexes
        Iterator i = database.getDeviceList().iterator();
        while (i.hasNext()) {
            DeviceInterface dev = (DeviceInterface) i.next();
            dbUtils.clearNvIndexes(dev);
        }
        procedureFinish();
    }

    /**
     * Clears NV indexes in the database first, then stops Orion and deletes every NV in IRC.
     */
    public void clearNVs()
    throws IOException {
        if (stopRequested()) return;
        procedureStart("clearNVs");
        initConnector();

        // initialize NV indexes
        DatabaseUtils dbUtils = new DatabaseUtils(database);
        Iterator i = database.getDeviceList().iterator();
        while (i.hasNext()) {
            DeviceInterface dev = (DeviceInterface) i.next();
            dbUtils.clearNvIndexes(dev);
        }
        procedureProgress(30);

        // stop Orion
        if (!stopRequested()) connector.stopOrion();
        procedureProgress(60);

        // delete all NVs in IRC
        if (!stopRequested()) {
            // Unlike node deletion in clearDevices, a failure here is not caught and aborts the
            // step before procedureFinish.
            connector.lonDeleteNvAll();
        }

        procedureFinish();
    }


    /**
     * Installs devices on virtual subbuses: each gets an index and a generated NID from
     * initInternalDevice and is then added as a node in IRC.
     */
    public void createInternalBlocks()
    throws IOException {
        if (stopRequested()) return;
        procedureStart("createInternalBlocks");
        initConnector();

        // create all internal blocks
        List deviceList = database.getDeviceList();
        // The loop runs only while the list is non-empty, so the progress division below never
        // divides by zero.
        for (int d = 0; d < deviceList.size() && !stopRequested(); d++) {
            DeviceInterface dev = (DeviceInterface) deviceList.get(d);
            SubbusID sid = dev.getSubbusId();
            // Only virtual-subbus devices are handled here; createExtensionBlocks handles the
            // others.
            if (sid.isVirtual()) {

                // Indexes come from the shared per-category counter; if createExtensionBlocks
                // already numbered two devices of a category as 0 and 1, the first internal device
                // of that category gets 2.
                boolean change = initInternalDevice(dev);
                addNodeToIrc(dev);

                // The listener is notified once per device whose index or NID was changed locally
                // by initInternalDevice.
                if (change) {
                    if (database instanceof EditListener) {
                        ((EditListener)database).editPerformed(this);
                    }
                }
            }
            // Progress counts all devices, including skipped ones; with 3 devices it reports 33,
            // 66 and 100.
            procedureProgress((d+1) * 100 / deviceList.size());
        }

        procedureFinish();
    }

    /**
     * Counterpart of createInternalBlocks for devices on real subbuses: each device gets the next
     * index for its category, keeps its own NID, and is added as an IRC node.
     */
    public void createExtensionBlocks()
    throws IOException {
        if (stopRequested()) return;
        procedureStart("createExtensionBlocks");
        initConnector();

        // create all extension blocks (external to Orion).
        List deviceList = database.getDeviceList();
        for (int d = 0; d < deviceList.size() && !stopRequested(); d++) {
            DeviceInterface dev = (DeviceInterface) deviceList.get(d);
            SubbusID sid = dev.getSubbusId();
            if (!sid.isVirtual()) {

                boolean change = initExtensionDevice(dev);
                addNodeToIrc(dev);

                if (change) {
                    if (database instanceof EditListener) {
                        ((EditListener)database).editPerformed(this);
                    }
                }
            }
            procedureProgress((d+1) * 100 / deviceList.size());
        }

        procedureFinish();
    }

    /**
     * Adds one device as a node in IRC and adopts the index IRC reports back. Devices without a
     * NID are skipped with a warning.
     */
    protected void addNodeToIrc(DeviceInterface dev)
    throws IOException {
        if (DatabaseUtils.hasNid(dev)) {
            // The program ID is sent with all colons removed.
            connector.lonAddNode(dev.getSubbusId(), dev.getIndex(),
                dev.getNeuronID(), StringUtils.omitChars(dev.getProgramID(), ":"));
            String response = connector.waitResponse();
            String[] data = connector.parseLonAddNodeResponse(response);

            if (data!=null && data.length>0) {
                // The first response field is the index IRC assigned. An unparseable value becomes
                // -1, which later steps treat as "no IRC index" and skip.
                int index = NumberUtils.parseInt(data[0], -1);
                // Example: the device was created locally with index 3 and the response starts
                // with "5"; a warning is logged and the device now has index 5.
                if (index != dev.getIndex()) {
                    procedureWarning("device "+dev+" changed index from "+dev.getIndex()+" to "+index);
                    dev.setIndex(index);
                }
            } else procedureWarning("creation of "+dev+" failed");
        } else {
            procedureWarning("unknown NID for "+dev);
        }
    }

    /**
     * Sends a configure command to every device that has an IRC index (0 or greater).
     */
    public void configDevices()
    throws IOException {
        if (stopRequested()) return;
        procedureStart("configDevices");
        initConnector();

        // configure all devices having an IRC index
        List deviceList = database.getDeviceList();
        for (int d = 0; d < deviceList.size() && !stopRequested(); d++) {
            DeviceInterface dev = (DeviceInterface) deviceList.get(d);
            if (dev.getIndex() >= 0) {
                try {
                    connector.configDevice(dev.getSubbusId(), dev.getIndex());
                } catch (IOException ioe) {
                    // A failure on one device is logged and the connection is rebuilt so later
                    // devices can proceed; an exception from reconnect itself ends the step.
                    procedureWarning("failed for "+dev+" with "+ioe);
                    reconnect();
                }
            }
            procedureProgress((d+1) * 100 / deviceList.size());
        }

        procedureFinish();
    }

    /**
     * Reconciles the database with the nodes actually present in IRC, in both directions,
     * correcting local indexes and NIDs where IRC differs.
     */
    public void checkDevices()
    throws IOException {
        if (stopRequested()) return;
        procedureStart("checkDevices");
        initConnector();
        IrcListNodes listNodes = new IrcListNodes(database);

        // fetch device instances in IRC and check their consistency with the database
        if (database.getDeviceList().size() > 0) {
            // The IRC node list is fetched only when the database has devices, so an empty
            // database makes no IRC query.
            listNodes.loadDeviceList(connector);
        }
        procedureProgress(50);

        // check devices from the database
        Iterator deviceIterator = database.getDeviceList().iterator();
        while (deviceIterator.hasNext()) {
            DeviceInterface dev = (DeviceInterface) deviceIterator.next();
            DeviceInterface devCheck = listNodes.checkDevice(dev);
            boolean change = false;

            // The device is not matched as is: if it had an index, IRC may hold it under another
            // NID (replaced hardware), otherwise it was never installed.
            if (devCheck == null) {
                if (dev.getIndex() >= 0) {
                    devCheck = listNodes.checkDeviceReplaced(dev);
                    if (devCheck == null) {
                        procedureWarning("device "+dev+" not presented in IRC");
                        // Not found at all: the index is reset to -1 so later steps such as
                        // configDevices and bindDataPoints skip it.
                        dev.setIndex(-1);
                        change |= true;
                    } else {
                        procedureWarning("device "+dev+" changed NID from "+
                            dev.getNeuronID()+" to "+devCheck.getNeuronID());
                        // Found as a replacement: the database takes over the NID reported by IRC
                        // and keeps its index.
                        dev.setNeuronID(devCheck.getNeuronID());
                        change |= true;
                    }
                } else {
                    procedureWarning("device "+dev+" not presented in IRC");
                }
            } else if (dev.getIndex() != devCheck.getIndex()) {
                procedureWarning("device "+dev+" changed index from "+dev.getIndex()+" to "+devCheck.getIndex());
                dev.setIndex(devCheck.getIndex());
                change |= true;
            }

            if (change) {
                if (database instanceof EditListener) {
                    ((EditListener)database).editPerformed(this);
                }
            }
        }

        // check device instances in IRC for the consistency with the database
        Iterator nodeIterator = listNodes.getDeviceList().iterator();
        while (nodeIterator.hasNext()) {
            IrcListNodes.ListNode node = (IrcListNodes.ListNode) nodeIterator.next();
            // Reverse check: any IRC node with no database device is reported but not deleted.
            DeviceInterface dbDev = listNodes.findDevice(node);
            if (dbDev == null) {
                procedureWarning("superfluous device in IRC: "+node);
            }
        }

        procedureFinish();
    }

    /**
     *
     * Check devices for the NID presence
     *
     * @return a device without the NID, or the number of such devices if more than one
     */

    public Object checkNidPresent() {
        if (stopRequested()) return null;
        procedureStart("checkNidPresent");

        // finding a node without NID
        DeviceInterface problemDev = null;
        int problemCount = 0;
        List deviceList = database.getDeviceList();
        for (int d = 0; d < deviceList.size() && !stopRequested(); d++) {
            DeviceInterface dev = (DeviceInterface) deviceList.get(d);
            // Virtual devices are excluded because initInternalDevice generates their NIDs.
            if (!DatabaseUtils.hasNid(dev) && !dev.getSubbusId().isVirtual()) {
                problemDev = dev;
                problemCount ++;
            }
        }

        procedureFinish();

        // Result convention shared by the check methods: null when nothing was found or a stop was
        // requested at entry, the offending item when exactly one was found, or an Integer count
        // when more than one was found; for example, three devices without a NID give Integer 3.
        if (problemCount > 1) { return new Integer(problemCount); }
        else { return problemDev; }
    }

    /**
     *
     * Check devices for the NID uniqueness.
     *
     * @return a duplicate of a NID, or the number of duplicates if more than one
     */

    public Object checkNidUnique() {
        if (stopRequested()) return null;
        procedureStart("checkNidUnique");

        // finding a duplicates
        TreeSet nidTable = new TreeSet();
        DeviceInterface problemDev = null;
        int problemCount = 0;
        List deviceList = database.getDeviceList();
        for (int d = 0; d < deviceList.size() && !stopRequested(); d++) {
            DeviceInterface dev = (DeviceInterface) deviceList.get(d);
            String nid = dev.getNeuronID();
            // The first device with a given NID is recorded and each later one counts as a
            // duplicate. NIDs A, B, A return the third device; NIDs A, B, A, A return Integer 2.
            if (nidTable.contains(nid)) {
                problemDev = dev;
                problemCount ++;
            } else {
                // Empty NIDs are never recorded, so repeated empty NIDs are not reported as
                // duplicates.
                if (nid != null && nid.length() > 0) nidTable.add(nid);
            }
        }

        procedureFinish();

        if (problemCount > 1) { return new Integer(problemCount); }
        else { return problemDev; }
    }

    /**
     *
     * Check devices on the main side
     *
     * @return a device on the main side, the number of such devices if more than one, or null if none found
     */

    public Object checkMainsideDevices() {
        if (stopRequested()) return null;
        procedureStart("checkMainsideDevices");

        // checking the main side
        SubbusID mainSide = database.getIrcConfig().getMainSide();
        DeviceInterface problemDev = null;
        int problemCount = 0;
        List deviceList = database.getDeviceList();
        for (int d = 0; d < deviceList.size() && !stopRequested(); d++) {
            DeviceInterface dev = (DeviceInterface) deviceList.get(d);
            // The comparison is by identity (==) against the SubbusID instance from the IRC
            // configuration.
            if (dev.getSubbusId() == mainSide) {
                problemDev = dev;
                problemCount ++;
            }
        }

        procedureFinish();

        if (problemCount > 1) { return new Integer(problemCount); }
        else { return problemDev; }
    }

    /**
     *
     * Check support of ProgramID DLLs for internal devices
     *
     * @return a device without the DLL support, or the number of such devices if more than one
     */

    public Object checkDllSupport()
    throws IOException {
        if (stopRequested()) return null;
        procedureStart("checkDllSupport");
        initConnector();

        // The set of supported program IDs is queried from IRC, so this check needs a live
        // connection, unlike the three checks above.
        Statistics.DllSupport dll = connector.stat().getDllSupport();
        procedureProgress(80);

        // checking ProgramIDs
        DeviceInterface problemDev = null;
        int problemCount = 0;
        List deviceList = database.getDeviceList();
        for (int d = 0; d < deviceList.size() && !stopRequested(); d++) {
            DeviceInterface dev = (DeviceInterface) deviceList.get(d);
            SubbusID sid = dev.getSubbusId();
            // Only devices on virtual subbuses are checked against the supported program IDs.
            if (sid.isVirtual()) {
                if (!dll.isSupported(dev.getProgramID())) {
                    problemDev = dev;
                    problemCount ++;
                }
            }
        }

        procedureFinish();

        if (problemCount > 1) { return new Integer(problemCount); }
        else { return problemDev; }
    }

    /**
     *
     * Check support of subbus IDs
     *
     * @return an unsupported subbus ID, or the number of such cases if more than one
     */

    public Object checkSubbusSupport()
    throws IOException {
        if (stopRequested()) return null;
        procedureStart("checkSubbusSupport");
        initConnector();

        SubbusSupport support = connector.stat().getSubbusSuppport();
        procedureProgress(80);

        // checking subbus IDs
        SubbusID problemSid = null;
        int problemCount = 0;
        List deviceList = database.getDeviceList();
        // Each device counts separately, so one unsupported subbus used by three devices gives a
        // count of 3.
        for (int d = 0; d < deviceList.size() && !stopRequested(); d++) {
            DeviceInterface dev = (DeviceInterface) deviceList.get(d);
            SubbusID sid = dev.getSubbusId();
            if (!support.isSupported(sid)) {
                problemSid = sid;
                problemCount++;
            }
        }

        // checking the main side
        SubbusID mainSide = database.getIrcConfig().getMainSide();
        // The configured main side is also checked, so one unsupported device plus an unsupported
        // main side gives Integer 2.
        if (!support.isSupported(mainSide)) {
            problemSid = mainSide;
            problemCount++;
        }

        procedureFinish();

        if (problemCount > 1) { return new Integer(problemCount); }
        else { return problemSid; }
    }

    /**
     * Same as the two-argument form with errors reported as warnings.
     */
    public void changeDeviceStates(DeviceState state)
    throws IOException {
        changeDeviceStates(state, true);
    }

    /**
     * Sends the given state to every database device that has an IRC index. When reportErrors is
     * false, failures are silent, but the connection is still rebuilt.
     */
    public void changeDeviceStates(DeviceState state, boolean reportErrors)
    throws IOException {
        if (stopRequested()) return;
        procedureStart("changeDeviceStates");
        procedureMessage(state.toString());
        initConnector();

        // change device states
        List deviceList = database.getDeviceList();
        for (int d = 0; d < deviceList.size() && !stopRequested(); d++) {
            DeviceInterface dev = (DeviceInterface) deviceList.get(d);
            if (dev.getIndex() >= 0) {
                try {
                    connector.changeDeviceState(dev.getSubbusId(), dev.getIndex(), state);
                } catch (IOException ioe) {
                    if (reportErrors) procedureWarning("failed for "+dev+" with "+ioe);
                    reconnect();
                }
            }
            procedureProgress((d+1) * 100 / deviceList.size());
        }

        procedureFinish();
    }

    /**
     * Puts every non-virtual node that IRC currently lists into the unconfigured state. It works
     * from IRC's node list rather than the database, so it also reaches nodes the database no
     * longer knows.
     */
    public void putExtensionsToOffline(boolean reportErrors)
    throws IOException {
        if (stopRequested()) return;
        procedureStart("putExtensionsToOffline");
        initConnector();

        // list nodes in IRC
        IrcListNodes listNodes = new IrcListNodes(database);
        try {
            listNodes.loadDeviceList(connector);
        } catch (IOException ioe) {
            // A failed listing does not abort the step; the loop then runs over whatever the node
            // list holds.
            if (reportErrors) procedureWarning("failed with "+ioe);
            else Debug.error(ioe);
        }
        // Progress is set to 1 after listing, so the step shows activity before the per-node loop.
        procedureProgress(1);

        // change device states
        List deviceList = listNodes.getDeviceList();
        for (int d = 0; d < deviceList.size() && !stopRequested(); d++) {
            DeviceInterface dev = (DeviceInterface) deviceList.get(d);
            SubbusID sid = dev.getSubbusId();
            if (!sid.isVirtual()) {
                try {
                    connector.changeDeviceState(sid, dev.getIndex(), DeviceState.CHST_APPL_UNCNFG);
                } catch (IOException ioe) {
                    if (reportErrors) procedureWarning("failed for "+dev+" with "+ioe);
                    reconnect();
                }
            }
            procedureProgress((d+1) * 100 / deviceList.size());
        }

        procedureFinish();
    }

    /**
     * Performs a safe reset through a DataServer for each device that has an IRC index.
     */
    public void safeResetDevices()
    throws IOException {
        if (stopRequested()) return;
        procedureStart("safeResetDevices");
        initConnector();

        // safe reset all devices
        DataServer dataServer = new DataServer(connector);
        List deviceList = database.getDeviceList();
        for (int d = 0; d < deviceList.size() && !stopRequested(); d++) {
            DeviceInterface dev = (DeviceInterface) deviceList.get(d);
            if (dev.getIndex() >= 0) {
                try {
                    dataServer.safeReset(dev);
                } catch (IOException ioe) {
                    procedureWarning("failed for "+dev+" with "+ioe);
                    reconnect();
                    // The DataServer was built on the old connector, so it must be recreated after
                    // reconnect; otherwise the next reset would still use the closed connection.
                    dataServer = new DataServer(connector);
                }
            }
            procedureProgress((d+1) * 100 / deviceList.size());
        }

        procedureFinish();
    }

    /**
     * Binds data points only for devices that DatabaseUtils reports as non-internal and that have
     * an IRC index. The progress label is "bindDevices".
     */
    public void bindDataPoints()
    throws IOException {
        if (stopRequested()) return;
        procedureStart("bindDevices");
        initConnector();

        // bind all non-internal devices
        DatabaseUtils dbUtils = new DatabaseUtils(database);
        List deviceList = dbUtils.getNoninternalDevices();
        for (int d = 0; d < deviceList.size() && !stopRequested(); d++) {
            DeviceInterface dev = (DeviceInterface) deviceList.get(d);
            if (dev.getIndex() >= 0) {
                try {
                    connector.bindDataPoint(dev.getSubbusId(), dev.getIndex());
                } catch (IOException ioe) {
                    procedureWarning("failed for "+dev+" with "+ioe);
                    reconnect();
                }
            }
            procedureProgress((d+1) * 100 / deviceList.size());
        }

        procedureFinish();
    }

    public void createNVs()
    throws IOException {
        if (stopRequested()) return;
        procedureStart("createNVs");
        initConnector();

        // create NVs
        DataServer dataServer = new DataServer(connector);

        // gather NVs in the XIF generator
        XifGenerator xifGen = new XifGenerator(database);
        // build must run before getNvList so that the NV list is filled from the database.
        xifGen.build();

        // create the NVs in IRC
        List nvList = xifGen.getNvList();
        for (int i = 0; i < nvList.size() && !stopRequested(); i++) {
            XifGenerator.NV nv = (XifGenerator.NV) nvList.get(i);
            DataPointInterface dp = nv.getDataPoint();

            // create NVs of datapoints whose device has an IRC index
            DeviceInterface dev = dp.getParent().getParent();
            // A failure in createNv is not caught and ends the step, unlike the per-device steps
            // that reconnect and continue.
            if (dev.getIndex() >= 0) dataServer.createNv(dp, nv.getProgramName(), nv.getSelfDoc());

            procedureProgress((i+1) * 100 / nvList.size());
        }

        procedureFinish();
    }

    /**
     * Configures Orion itself: main side, program ID, self-documentation string and CNIP
     * parameters, then initialises it. Each IRC command runs only if no stop was requested.
     */
    public void configOrion()
    throws IOException {
        if (stopRequested()) return;
        procedureStart("configOrion");
        initConnector();

        // set the main side
        procedureProgress(10);
        SubbusID mainSid = database.getIrcConfig().getMainSide();
        // Without a configured main side, FT10 is used, and the same value is used for the program
        // ID and SD commands below.
        if (mainSid == null) mainSid = SubbusID.FT10;
        if (!stopRequested()) connector.mainSide(mainSid);
        procedureProgress(20);

        // **** perform XIF tasks ****
        XifGenerator xifGen = new XifGenerator(database);
        xifGen.build();

        // update Orion's program ID
        if (!stopRequested()) connector.setProgramId(mainSid, new ProgramID(xifGen.getProperty("xif.programId")));
        procedureProgress(30);

        // update Orion's SD
        if (!stopRequested()) {
            String sdString = xifGen.getIrcSelfDoc();
            // An SD string longer than 1024 characters only triggers a warning and is still sent.
            if (sdString.length() > 1024) procedureWarning("SD string too long ("+sdString.length()+" chars)");
            connector.setNodeSdString(mainSid, sdString);
        }
        procedureProgress(40);

        // upload CNIP parameters into IRC
        if (!stopRequested()) {
            IrcConfigInterface icfg = database.getIrcConfig();
            connector.cnipConfig(icfg.getCnipConfigServerHost(),
                icfg.getCnipConfigServerPort(), icfg.getCnipPort(),
                icfg.getCnipName(), icfg.getCnipNat());
        }
        procedureProgress(50);

        // init Orion
        if (!stopRequested()) connector.initOrion();

        procedureFinish();
    }

    /**
     * Starts Orion; progress jumps to 30 before the command because there is nothing else to
     * measure.
     */
    public void startOrion()
    throws IOException {
        if (stopRequested()) return;
        procedureStart("startOrion");
        initConnector();

        // start Orion
        procedureProgress(30);
        if (!stopRequested()) connector.startOrion();

        procedureFinish();
    }

    /**
     * Writes a CP file for each device that has both an IRC index and a NID.
     */
    public void writeCPs()
    throws IOException {
        if (stopRequested()) return;
        procedureStart("writeCPs");

        // create CP file for every device having an IRC index and a NID, using an own connection
        DataServer dataServer = new DataServer(database.getCommandConnector());
        List deviceList = database.getDeviceList();
        try {
            for (int i = 0; i < deviceList.size() && !stopRequested(); i++) {
                DeviceInterface dev = (DeviceInterface) deviceList.get(i);
                if ((dev.getIndex() >= 0) && DatabaseUtils.hasNid(dev)) {
                    procedureMessage("Writing CP file of "+dev);
                    dataServer.writeCpFile(dev, true);
                } else {
                    procedureMessage("Skipping CP file of "+dev);
                }
                procedureProgress((i+1) * 100 / deviceList.size());
            }
        } finally {
            try { dataServer.getConnector().close(); } catch (IOException e) {}
        }

        procedureFinish();
    }

    /**
     * Adds IRC turnarounds for all valid NV bindings, optionally clearing the existing ones first,
     * over a dedicated connection closed at the end.
     */
    public void createBindings(boolean clear)
    throws IOException {
        if (stopRequested()) return;
        procedureStart("createBindings");

        // This local connector hides the shared field, so reconnect and closeConnector do not
        // affect it.
        CommandConnectorInterface connector = database.getCommandConnector();
        database.getDeviceList();
        try {

            // clear turnarounds
            if (clear) {
                procedureMessage("clearing turnarounds");
                connector.turnAroundClear();
                procedureProgress(1);
            }

            // add turnarounds from the binding list
            Vector nvBinds = new Vector();
            List bindingList = database.getBindingList();
            Iterator i = bindingList.iterator();
            while (i.hasNext()) {
                BindingInterface binding = (BindingInterface) i.next();
                nvBinds.addAll(binding.resolveNvBindList());
            }
            for (int bindIdx = 0; bindIdx < nvBinds.size() && !stopRequested(); bindIdx++) {
                NvBindInterface bind = (NvBindInterface) nvBinds.get(bindIdx);
                if (bind.isValid()) {
                    int sourceIdx = bind.getSource().getIrcIndex();
                    int destIdx = bind.getDestination().getIrcIndex();
                    connector.turnAround(sourceIdx, destIdx);
                }
                // Progress reserves one slot for the clear step: with 4 NV binds it reports 40,
                // 60, 80, 100, and the last bind always reaches 100. Invalid binds are skipped but
                // still advance progress.
                procedureProgress((bindIdx+2) * 100 / (nvBinds.size()+1));
            }
        } finally {
            try { connector.close(); } catch (IOException e) {}
        }

        procedureFinish();
    }

    /**
     * An overload of wait taking an int, separate from Object's final wait methods. It sleeps in
     * five slices of time/5 ms (4000 gives 800 ms each), reporting 0, 20, 40, 60 and 80 and
     * checking for a stop between slices.
     */
    public void wait(int time) {
        if (stopRequested()) return;
        procedureStart("wait");

        // wait
        int sleep = time / 5;
        for (int i = 0; i < 100 && !stopRequested(); i+=20) {
            procedureProgress(i);
            // An interrupt only ends the current slice early; the loop continues with the next
            // one.
            try { Thread.sleep(sleep); }
            catch (InterruptedException e) {}
        }

        procedureFinish();
    }

    /**
     * Next free index per device category. It is never reset, so numbering continues across
     * createExtensionBlocks and createInternalBlocks and across repeated calls on the same
     * instance.
     */
    Hashtable deviceCounters = new Hashtable();
    /**
     * Returns the current count for the key and stores the count plus one; a new key starts at 0,
     * so successive calls for one category give 0, 1, 2.
     */
    private int getDeviceIncrement(String key) {
        int value = 0;
        Object obj = deviceCounters.get(key);
        if (obj instanceof Number) value = ((Number)obj).intValue();
        setDeviceCount(key, value+1);
        return value;
    }
    private void setDeviceCount(String key, int num) { deviceCounters.put(key, new Integer(num)); }

    /**
     * Opens the shared connector only if none exists, sets the install timeout for TCP connectors
     * and tests the connection. With no database, it throws instead.
     */
    private void initConnector()
    throws IOException {
        if (connector == null) {
            if (database != null) {
                connector = database.getCommandConnector();

                // for TCP mode, change the default timeout
                if (connector instanceof TcpipCommandConnector) {
                    ((TcpipCommandConnector)connector).setTimeout(INSTALL_TIMEOUT);
                }
                connector.testConnection();
            }
        }
        if (connector == null) throw new IOException("No connection to IRC");
    }

    public void closeConnector() throws IOException { if (connector != null) connector.close(); }

    /**
     * Closes the current connector and clears the field so that initConnector fetches a fresh one
     * from the database.
     */
    public void reconnect()
    throws IOException {
        closeConnector();
        connector = null;
        initConnector();
    }

    /**
     * Gives an internal device the next index of its category and derives a six-byte NID from it.
     * It returns true if the index or the NID changed.
     */
    protected boolean initInternalDevice(DeviceInterface dev) {
        boolean change = false;

        // initialize index
        int devIndex = getDeviceIncrement(dev.getCategory());
        if (dev.getIndex() != devIndex) {
            dev.setIndex(devIndex);
            change |= true;
        }

        // set NID
        byte[] nid = new byte[6];
        // Byte 0 is set to 0xFF, bytes 1 to 3 stay zero, byte 4 holds the subbus index and byte 5
        // holds the device index. For subbus 2 and index 7, the NID is the hex string of FF 00 00
        // 00 02 07.
        nid[0] = -1;
        nid[4] = NumberUtils.intToUnsignedByte(dev.getSubbusId().getIndex());
        // This reads the index after the assignment above, so the NID always matches the new
        // index.
        nid[5] = NumberUtils.intToUnsignedByte(dev.getIndex());
        String nidString = NumberUtils.byteArrayToHexString(nid);
        if (!nidString.equals(dev.getNeuronID())) {
            dev.setNeuronID(nidString);
            change |= true;
        }
        return change;
    }

    /**
     * Extension devices only get the next index of their category; their NID is left unchanged.
     */
    protected boolean initExtensionDevice(DeviceInterface dev) {
        boolean change = false;

        // initialize index
        int devIndex = getDeviceIncrement(dev.getCategory());
        if (dev.getIndex() != devIndex) {
            dev.setIndex(devIndex);
            change |= true;
        }
        return change;
    }

    /**
     * Runs all five pre-install checks and prints each non-null result. An IOException in the two
     * IRC-based checks also counts as a problem. It returns true if any problem was found.
     */
    private boolean problemReport() {
        boolean problem = false;
        Object result;

        // NID presence
        result = checkNidPresent();
        if (result != null) {
            problem = true;
            System.out.println("NID present problem: "+result);
        }

        // NID uniqueness
        result = checkNidUnique();
        if (result != null) {
            problem = true;
            System.out.println("NID unique problem: "+result);
        }

        // mainside devices
        result = checkMainsideDevices();
        if (result != null) {
            problem = true;
            System.out.println("Mainside problem: "+result);
        }

        // IRC requirements: DLL support
        try {
            result = checkDllSupport();
            if (result != null) {
                problem = true;
                System.out.println("DLL problem: "+result);
            }
        } catch (IOException ioe) {
            problem = true;
            System.err.println("IOE: "+ioe.getMessage());
        }

        // IRC requirements: subbus support
        try {
            result = checkSubbusSupport();
            if (result != null) {
                problem = true;
                System.out.println("Subbus support problem: "+result);
            }
        } catch (IOException ioe) {
            problem = true;
            System.err.println("IOE: "+ioe.getMessage());
        }

        return problem;
    }

    /**
     * Command-line installer: args[0] is the storage base, the optional args[1] is the database
     * config name. System properties choose optional phases.
     */
    public static void main(String[] args) {
        System.out.println("Install IRC from command-line!");

        // get database
        XmlDatabase database = null;
        if (args.length > 0) {
            String base = args[0];
            System.out.println("Initializing storage: "+base);
            FileStorage storage = new FileStorage(base);
            if (args.length > 1) {
                System.out.println("DB config name: "+args[1]);
                database = new XmlDatabase(storage, args[1]);
            } else {
                database = new XmlDatabase(storage);
            }
            // A database that cannot be loaded ends the program with exit code 1.
            try { database.loadDevices(); }
            catch (IOException ioe) { System.err.println(ioe); System.exit(1); }
        }

        if (database != null) {
            long startTime = new Date().getTime();
            DatabaseUtils dbUtils = new DatabaseUtils(database);
            InstallProcedure app = new InstallProcedure(database);
            app.addPropertyChangeListener(app.createSimpleMonitor());

            // Any reported problem skips the whole installation; only the elapsed time is printed.
            if (!app.problemReport()) {
                try {
                    // Counted before any step runs, to decide later whether the two-phase state
                    // change is needed.
                    int externals = dbUtils.getNoninternalDevices().size();
                    // With install.fix set, the destructive rebuild (clearing, block creation,
                    // checking, Orion configuration, NV creation) is skipped, and only start,
                    // configure and bind run against the existing installation.
                    if (System.getProperty("install.fix") == null) {
                        app.putExtensionsToOffline(false);
                        app.clearDevices();
                        app.createExtensionBlocks();
                        app.createInternalBlocks();
                        // The pause gives IRC time after node creation before checkDevices
                        // compares its node list with the database.
                        app.wait(4000);
                        app.checkDevices();
                        app.configOrion();
                        app.createNVs();
                    }
                    app.startOrion();

                    app.configDevices();
                    app.bindDataPoints();

                    if (externals > 0) {
                        // External devices are first set to configured-online, then after 2
                        // seconds to application-online.
                        app.changeDeviceStates(DeviceState.CHST_CNFG_ONLINE);
                        app.wait(2000);
                        app.changeDeviceStates(DeviceState.APPL_ONLINE);
                    }

                    // Steps such as addNodeToIrc and checkDevices change indexes and NIDs in
                    // memory; the database is saved only if it reports a modification.
                    if (database.isModified()) {
                        System.out.println("Saving database");
                        database.saveAll();
                    }

                    // CP files and bindings run after saving and only when the install.cps or
                    // install.binds property is set; bindings always clear existing turnarounds
                    // first.
                    if (System.getProperty("install.cps") != null) app.writeCPs();
                    if (System.getProperty("install.binds") != null) app.createBindings(true);
                } catch (IOException ioe) {
                    System.err.println("IOE: "+ioe.getMessage());
                    System.exit(1);
                } finally {
                    try { app.closeConnector(); } catch (IOException ioe) { Debug.error(ioe); }
                }
            }

            long endTime = new Date().getTime();
            // Elapsed time is reported in whole seconds, truncated by integer division.
            System.out.println("Time elapsed [s]: "+(endTime-startTime)/1000);
        } else {
            System.out.println("No database specified?");
        }

        System.out.println("\nBye.");
    }

}
