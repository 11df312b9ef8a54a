package com.belverix.irc.project;

import com.belverix.irc.DataPointInterface;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.DatabaseUtils;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.ObjectInterface;
import com.belverix.irc.xif.XifGenerator;
import com.belverix.util.Debug;
import com.belverix.xml.ElementAdapter;
import com.belverix.xml.Loader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Exports data point and data logger configuration files. Works against the
 * database and object interfaces rather than their implementations.
 */
public class iLonSupport {

    File                  loggerConfig;

    XmlLoggerConfig        logger;

    DatabaseInterface      database;

    DatabaseUtils          dbUtils;

    Loader                 loader;

    /**
     * Constructor takes the config file.
     * <p>
     * 
     * @param loggerConfig the XML config file describing what to export.
     * @throws IOException if there is an issue reading the file.
     */
    public iLonSupport(File loggerConfig) throws IOException {
        this.loggerConfig = loggerConfig;
        loader = new Loader();
        try {
            // SAX parse errors are turned into IOException below, so callers only have to handle
            // one exception type.
            Document doc = loader.load(loggerConfig);
            // 1. Load config.
            logger = new XmlLoggerConfig(doc.getDocumentElement(), loggerConfig.getCanonicalPath());
            // 2. Open database.
            database = logger.getDatabaseInfo().openDatabase();
            // Created after the database is open because the utilities work against it;
            // createNvName relies on it for the device order index.
            dbUtils = new DatabaseUtils(database);
            // 3. Build logger points.
            logger.build(database);
        } catch (SAXException sax) {
            // convert SAX to an I/O error.
            throw new IOException(sax.getMessage());
        }
    }

    /**
     * Once this is loaded, we can export using that as a config.
     * 
     * @throws IOException if there is an issue when saving the export.
     */
    public void exportNVL(File outFile) throws IOException {
        // ----------------------------------------
        // Debugging support.
        Debug.message(this, "Exporting data points to: " + outFile.getAbsolutePath());

        // Create new document.
        Document doc = loader.createDocument();

        // Setup the iLonDataServer.
        Element root = doc.createElement("iLONDataServer");
        doc.appendChild(root);

        // The header must come before the NVL elements so it stays the first child of the root.
        genNVLHead(doc);

        // Now, iterate. The XIF generator does the walking because it
        // determines the indexes.
        XifGenerator xif = new XifGenerator(database);
        // The generator must be built before its NV list is read, since building is what assigns
        // the NV indexes.
        xif.build();

        Iterator i = xif.getNvList().iterator();
        while (i.hasNext()) {
            genNVL(doc, (XifGenerator.NV) i.next());
        }

        loader.save(doc, outFile);
    }

    protected void genNVLHead(Document doc) {
        Element root = doc.getDocumentElement();
        Element head = doc.createElement("DpNVL");
        root.appendChild(head);

        ElementAdapter ha = new ElementAdapter(head);
        ha.setText("SCPTobjMajVer", "1");
        ha.setText("SCPTobjMinVer", "0");
        genLastUpdate(ha);
        ha.setText("UCPTlifeTime", "0");
    }

    protected void genLastUpdate(ElementAdapter adapter) {
        // The formatter is set to UTC to match the literal 'Z' that the pattern appends.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        adapter.setText("UCPTlastUpdate", date.format(new Date()));
    }

    protected void genNVL(Document doc, XifGenerator.NV nv) {
        DataPointInterface dp = nv.getDataPoint();
        Element root = doc.getDocumentElement();
        Element nvl = doc.createElement("NVL");
        root.appendChild(nvl);

        ElementAdapter na = new ElementAdapter(nvl);
        // A negative index on the data point means it has no fixed index, so the one the XIF
        // generator assigned is used instead.
        int index = dp.getIrcIndex();
        if (index < 0) {
            index = nv.getIrcIndex();
        }

        na.setText("UCPTindex", "" + index);
        na.setText("UCPTpointName", createNvName(dp));
        na.setText("UCPTdescription", dp.getDescription());

        // The standard type name wins; the user type is used only when the standard one is null or
        // empty.
        String format = dp.getSnvtType();
        if (format == null || format.length() == 0) {
            format = dp.getUnvtType();
        }

        na.setText("UCPTformatDescription", format);
        na.setText("UCPTdpSize", "" + dp.getSize());

        // A null base type throws here when upperCase is applied, so every exported point must
        // carry one.
        String baseType = dp.getBaseType();
        if ("enum".equals(baseType)) {
            baseType = "unsigned short";
        }

        // Base types map to constants by upper-casing and joining words, e.g. "unsigned short"
        // becomes "BT_UNSIGNED_SHORT"; "enum" is exported as that type first.
        baseType = baseType.toUpperCase();
        baseType = baseType.replace(' ', '_');
        na.setText("UCPTbaseType", "BT_" + baseType);

        // The direction alias is prefixed with "DIR_", so an output direction with alias "OUTPUT"
        // is written as "DIR_OUTPUT".
        na.setText("UCPTdirection", "DIR_" + dp.getDirection().getAlias());
    }

    protected String createNvName(DataPointInterface dp) {
        String name = dp.getName();
        ObjectInterface pObj = dp.getParent();
        // The null check on dp comes after dp.getName() has already been called, so a null dp
        // fails before reaching it.
        if(dp != null && pObj != null) {
            DeviceInterface pDev = pObj.getParent();
            if (pDev != null && database != null) {
                int devIndex = dbUtils.computeDeviceOrderIndex(pDev);
                // The device part is the subbus code followed by the device order index, e.g. name
                // "nvoTemp", code "S" and index 2 give "nvoTemp_S2".
                name = name + "_" + pDev.getSubbusId().getCode() + Integer.toString(devIndex);
            }
            // Check for object handle.
            String phandle = pObj.getHandle();
            // Only the last bracket group of the object handle is appended, e.g. "obj[3]" adds
            // "[3]"; an unclosed "[" appends the rest of the handle.
            int begin = phandle.lastIndexOf('[');
            if (begin >= 0) {
                // only if we have a begin, check if we have an end.
                int end = phandle.indexOf(']', begin);
                if (end <= begin) {
                    // append begin without end.
                    name += phandle.substring(begin);
                } else {
                    // there is an end. append.
                    name += phandle.substring(begin, end + 1);
                }
            } 
        }

        // now append the prefix.
        return "NVL_" + name;
    }

    /**
     * The purpose of this method is to export the XML data logger config.
     * <p>
     */
    public void exportLogger(File outFile) throws IOException {
        // ----------------------------------------
        // Debugging support.
        Debug.message(this, "Exporting logger config to: " + outFile.getAbsolutePath());

        // Create new document.
        Document doc = loader.createDocument();

        // Setup the iLonDataLogger.
        Element root = doc.createElement("iLONDataLogger");
        doc.appendChild(root);

        // Generate header.
        genDataLoggerHead(doc);

        // Generate the log element.
        Element log = createLog(doc);

        // Generate Points.
        Vector points = logger.getPoints();
        for (int i = 0; i < points.size(); i++) {
            LoggerPoint point = (LoggerPoint) points.get(i);
            // The position in the logger's point list is written as the point index, so reordering
            // the list renumbers the points.
            genLogPoint(log, i, point);
        }

        // Now save.
        loader.save(doc, outFile);
    }

    protected void genDataLoggerHead(Document doc) {
        Element root = doc.getDocumentElement();
        ElementAdapter ha = new ElementAdapter(root);
        ha.setText("SCPTobjMajVer", "1");
        ha.setText("SCPTobjMinVer", "0");
    }

    // Creates the <Log> element holding the logger settings; the <Point>
    // elements are added to it by genLogPoint.
    protected Element createLog(Document doc) {
        // <Log>
        Element root = doc.getDocumentElement();
        Element elem = doc.createElement("Log");
        root.appendChild(elem);
        // setup logger info.
        ElementAdapter log = new ElementAdapter(elem);
        log.setText("UCPTindex", "0");

        genLastUpdate(log);
        // Generate description.
        log.setText("UCPTdescription", logger.getDescription());
        log.setText("UCPTfbName", logger.getName());
        log.setText("UCPTlogType", "LT_HISTORICAL");
        log.setText("UCPTlogSize", "100");
        log.setText("UCPTlogFormat", "LF_BINARY");
        log.setText("UCPTlogLevelAlarm", "80.0");
        return elem;
    }

    protected void genLogPoint(Element log, int index, LoggerPoint point) {
        // <Point>
        Element elem = log.getOwnerDocument().createElement("Point");
        log.appendChild(elem);
        // Fill in the log point.
        ElementAdapter pa = new ElementAdapter(elem);
        pa.setText("UCPTindex", "" + index);
        pa.setText("UCPTpointName", createNvName(point.getDataPoint()));
        // Intervals are held in milliseconds and written as seconds, e.g. 1500 becomes "1.5".
        pa.setText("UCPTlogMinDeltaTime", "" + point.getLogInterval() / 1000.0);
        pa.setText("UCPTlogMinDeltaValue", "0");
        pa.setText("UCPTpollRate", "" + point.getPollInterval() / 1000.0);
    }

    public static void main(String[] args) {
        if (args.length > 0) {
            System.out.println("Loading config: " + args[0]);
            try {
                File config = new File(args[0]);
                iLonSupport support = new iLonSupport(config);
                File base = config.getAbsoluteFile().getParentFile();
                File export = new File(base, "config");
                if (!export.exists()) {
                    // The export directory sits beside the config file; the result of mkdirs is
                    // not checked, so a failure shows up only when saving.
                    export.mkdirs();
                }
                support.exportNVL(new File(export, "DP_NVL.xml"));
                support.exportLogger(new File(export, "DataLogger.xml"));
            } catch (IOException ioe) {
                System.err.println("I/O Error: " + ioe.getMessage());
            }
        }
    }
}
