/*
 * Converts data point values between raw bytes and text, and moves those values,
 * configuration-property (CP) files and application images between the database objects and
 * devices through a command connector. Reads and NV writes go to a device's IRC index when it has
 * one, otherwise straight to the device by subbus, device index and NV index. CP transfers first
 * locate the device's file directory through the node object, read its header and descriptors from
 * device memory, then read or write the value file in small blocks, optionally taking the device
 * offline and resetting it around the write. Application download writes Intel hex records as
 * explicit memory messages between state changes and resets. Long operations report to listeners
 * as "progress" property changes, and the static block, retry and sleep settings are shared by
 * every instance.
 */
package com.belverix.irc;

import com.belverix.event.EditListener;
import com.belverix.hex.IntelHexFile;
import com.belverix.hex.IntelHexRecord;
import com.belverix.irc.xif.XifGenerator;
import com.belverix.lon.ExplicitMessage;
import com.belverix.lon.FileDescriptor;
import com.belverix.lon.FileDirectory;
import com.belverix.lon.NeuronInputStream;
import com.belverix.lon.QueryStatusResponse;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Most device-facing methods return quietly when no connector is set; the application download and
 * NV creation paths call the connector without that check.
 */
public class DataServer implements DataServerInterface
{
    /**
     * Carries the "progress" events; PropertyChangeSupport fires nothing when old and new values
     * are equal, so repeated percentages produce no event.
     */
    PropertyChangeSupport   changeSupport = new PropertyChangeSupport(this);

    /**
     * May be null, in which case reads return zero-filled arrays and CP writes do nothing.
     */
    CommandConnectorInterface   connector;

    // The dynamic format class is used if the type catalog is available, otherwise
    // emergencyformat() is used. Unknown types are formatted as hex strings.
    DynamicDataFormat   dynamicFormat;

    // Max number of bytes written in one message.
    static public int   WRITE_BLOCK = 11;
    // Max number of bytes read in one message.
    static public int   READ_BLOCK = WRITE_BLOCK;

    // Maximum number of attempts to repeat an operation.
    static public int   ATTEMPTS = 5;

    // Time to wait (milli seconds) before an attempt is repeated.
    static public int   ATTEMPT_SLEEP = 1000;

    /**
     * The type catalog class is only probed by name here; if it is absent, dynamicFormat stays
     * null and every format, unformat and resource lookup below falls back to the local rules.
     */
    public DataServer(CommandConnectorInterface connector)
    {
        this.connector = connector;
        try
        {
            // Check during runtime whether the type catalog is available.
            getClass().getClassLoader().loadClass("com.belverix.lns.TypeCatalog");
            dynamicFormat = new DynamicDataFormat(this);
        }
        catch (ClassNotFoundException ex)
        {
            Debug.message(this, "Type catalog not found!\n" + ex);
        }
    }

    public CommandConnectorInterface getConnector()
    {
        return connector;
    }

    static final String SNVT_switch = "SNVT_switch";
    static final String SNVT_str_ascii = "SNVT_str_ascii";
    static final String HEX_prefix = "0x";

    public String format(DataPointInterface dp, byte[] data)
    {
        // With a type catalog every type goes through the dynamic formatter; the local rules are
        // used only without it.
        if (dynamicFormat != null)
            return dynamicFormat.format(dp, data);
        return emergencyformat(dp, data);
    }

    protected String emergencyformat(DataPointInterface dp, byte[] data)
    {
        // Needs at least two bytes; a shorter SNVT_switch value falls through to the hex form,
        // since the ASCII test below cannot match.
        if (dp.getSnvtType().equals(SNVT_switch) && data.length >= 2)
        {
            // Special formating for SNVT_switch items, because we need a more convenient 
            // textual representation than its bit presentation.
            int value2 = NumberUtils.unsignedByteToInt(data[0]);
            // Kept as a signed byte, so a state byte of 0xFF prints as -1.
            int state = data[1];
            // The first byte counts half steps: 0xC8 (200) gives "100.0", 0xC9 (201) gives
            // "100.5", so {0xC9, 0x01} formats as "100.5 1".
            return (value2/2) + (value2%2 == 0 ? ".0":".5") + " " + state;
        }
        if (dp.getSnvtType().equals(SNVT_str_ascii))
        {
            // If the type is SNVT_str_ascii: read as ASCII text string (cut off
            // after a null character).
            StringBuffer    buf = new StringBuffer(data.length);
            for (int i = 0; i < data.length; i++)
            {
                // Everything after the first zero byte is ignored, including any later non-zero
                // bytes.
                if (data[i] == 0)
                    break;
                // Each byte maps to the char with the same unsigned value (0 to 255).
                buf.append((char)NumberUtils.unsignedByteToInt(data[i]));
            }
            return buf.toString();
        }
        // Create hex string representation for unknown data - mark with prefix.
        StringBuffer    buf = new StringBuffer(2*data.length);
        // Empty data yields just "0x".
        for (int i = 0; i < data.length; i++)
            buf.append(NumberUtils.byteToHexString(data[i]));
        return HEX_prefix + buf.toString();
    }

    public byte[] unformat(DataPointInterface dp, String value)
    {
        // Text starting with "0x" bypasses the dynamic formatter, so the hex form produced for
        // unknown types parses back even when a catalog is loaded.
        if (dynamicFormat != null && !value.startsWith(HEX_prefix))
            return dynamicFormat.unformat(dp, value);
        return emergencyUnformat(dp, value);
    }

    public byte[] emergencyUnformat(DataPointInterface dp, String value)
    {
        // "100.5 1" parses to 100.5 * 2 = 201 for the first byte and 1 for the second, the reverse
        // of emergencyformat.
        if (dp.getSnvtType().equals(SNVT_switch) && !value.startsWith(HEX_prefix))
        {
            byte[] data = new byte[2];
            StringTokenizer lex = new StringTokenizer(value);
            // With fewer than two tokens no value is returned here; control falls past the hex
            // test and ends with a zero array of the data point's size.
            if (lex.countTokens() >= 2)
            {
                data[0] = NumberUtils.intToUnsignedByte((int)(NumberUtils.parseDouble(lex.nextToken(), 0)*2));
                data[1] = NumberUtils.parseByte(lex.nextToken(), (byte)0xFF);
                return data;
            }
        }
        else if (dp.getSnvtType().equals(SNVT_str_ascii) && !value.startsWith(HEX_prefix))
        {
            char[] src = value.toCharArray();
            // Always 31 bytes, whatever dp.getSize() says; longer text is cut at 31 characters and
            // unused bytes stay zero.
            byte[] data = new byte[31];
            for (int i = 0; i < src.length && i < data.length; i++)
                data[i] = NumberUtils.intToUnsignedByte(src[i]);
            return data;
        }
        // Undo hex presentation of unknown values.
        if (value.startsWith(HEX_prefix))
        {
            // Pad values to the right size in hex representation.
            String  hex = StringUtils.fill(value.substring(HEX_prefix.length()), dp.getSize()*2, '0');
            // The target length is twice the data point size, so a 2-byte point expects four hex
            // digits after the prefix.
            return NumberUtils.parseHexBytes(hex);
        }
        // To be safe, return zeroes of correct size.
        return new byte[dp.getSize()];
    }

    public byte[] requestRawData(DataPointInterface dp) throws IOException
    {
        // Stays zero-filled when nothing can be read: no connector, no IRC index and no usable
        // device or NV index.
        byte[]  rawValue = new byte[dp.getSize()];
        
        // Read raw values from CPs instantly.
        if (dp.getDirection() == DataPointDirection.CP)
            rawValue = dp.getRawValue();
        else if (connector != null)
        {
            int ircIndex = dp.getIrcIndex();
            // A negative IRC index means the point is not assigned through the IRC.
            if (ircIndex >= 0)
                // If the NV has an IRC index, it is assigned to a device that 
                // is currently connected via IRC and we simply can read its value.
                rawValue = connector.requestDataPoint(ircIndex);
            else if (dp.getParent() != null && dp.getParent().getParent() != null)
            {
                // If the DP is not explicitly assigned, test if it is assignable.
                DeviceInterface dev = dp.getParent().getParent();
                // Both the device index and the NV index must be non-negative before the device is
                // addressed directly.
                if (dev.getIndex() >= 0 && dp.getNvIndex() >= 0)
                    // Otherwise fetch the value directly from the device.
                    rawValue = connector.fetchDataPoint(dev.getSubbusId(), dev.getIndex(), dp.getNvIndex());
            }
        }
        return rawValue;
    }

    public void updateRawData(DataPointInterface dp, byte[] data) throws IOException
    {
        // A CP's local value is set even without a connector, so offline edits are kept.
        if (dp.getDirection() == DataPointDirection.CP)
            // First set the local value.
            dp.setRawValue(data);
        // Only talk to the device if a connector is available.
        if (connector != null)
        {
            int ircIndex = dp.getIrcIndex();

            // Only NVIs and CPs are sent to the device; for any other direction the data is
            // dropped here, though the dirty flag below is still cleared.
            if (dp.getDirection() == DataPointDirection.NVI)
            {
                if (ircIndex >= 0)
                    // If the NV has an IRC index, it is assigned to a device that 
                    // is currently connected via IRC and we simply can write its value.
                    connector.updateDataPoint(ircIndex, data);
                else if (dp.getParent() != null && dp.getParent().getParent() != null)
                {
                    // If the DP is not explicitly assigned, test if it is assignable.
                    DeviceInterface dev = dp.getParent().getParent();
                    if (dev.getIndex() >= 0 && dp.getNvIndex() >= 0)
                    {
                        // Otherwise send an update message directly to the device.
                        ExplicitMessage emsg = ExplicitMessage.createUpdateUnbindNv(dp.getNvIndex(), false, data);
                        // The update message carries the NV index and the new bytes.
                        connector.sendMessage(dev.getSubbusId(), dev.getIndex(), emsg);
                    }
                }
            }
            else if (dp.getDirection() == DataPointDirection.CP)
                writeSingleCp(dp, true);
        }
        // The CP is no longer dirty after this operation.
        dp.setDirty(false);
    }

    public String requestValue(DataPointInterface dp) throws IOException
    {
        // Goes through format, so the text shape depends on whether the type catalog is loaded.
        return format(dp, requestRawData(dp));
    }

    public void updateValue(DataPointInterface dp, String value) throws IOException
    {
        // Round-trips with requestValue: "0x" text is decoded as hex, anything else by the
        // formatter.
        updateRawData(dp, unformat(dp, value));
    }

    /**
     * Order matters: device offline, read the file directory, write the whole value file, clear
     * dirty flags, optional pause, reset. With manage false the device state is never touched.
     */
    public void writeCpFile(DeviceInterface dev, boolean manage) throws IOException
    {
        // If the connector is not available, do nothing - not even warn.
        if (connector == null)
            return;
        
        if (dev.getCpFile() == null)
        {
            Debug.message(this, "Warning: no CP file to write");
            return;
        }
        
        DataPointInterface nvoFileDir = findFileDirectory(dev);
        if (nvoFileDir == null)
        {
            Debug.message(this, "Error: file directory not found for "+dev);
            // Thrown before any state change, so the device is left as it was.
            throw new IOException("File directory not found");
        }
        
        if (manage)
            connector.changeDeviceState(dev.getSubbusId(), dev.getIndex(), DeviceState.APPL_OFFLINE);
        
        // The 100 to 0 event tells listeners a new run has started; 0 to 1 marks the directory as
        // read.
        changeSupport.firePropertyChange("progress", 100, 0);
        FileDirectory   fileDir = readFileDirectory(dev, nvoFileDir);
        changeSupport.firePropertyChange("progress", 0, 1);
        
        try
        {
            writeValueFile(dev, fileDir);
        }
        catch (IOException ioe)
        {
            // A device put offline above is reset before the error is passed on.
            if (manage)
                safeReset(dev);
            // The original exception is rethrown unchanged after the reset attempt.
            throw ioe;
        }
        // Dirty flags are cleared only after every block was written without error.
        DatabaseUtils.setCpDirty(dev, false);
        
        if (manage)
        {
            // Wait before the reset for internal and DALI subbus devices.
            SubbusID    sid = dev.getSubbusId();
            // Only internal and DALI subbus devices get the ATTEMPT_SLEEP pause before the reset.
            if (sid == SubbusID.INTERNAL || sid.isDali())
            {
                try
                {
                    Thread.sleep(ATTEMPT_SLEEP);
                }
                catch (InterruptedException ex)
                {}
            }
            
            safeReset(dev);
        }
    }

    // Writes only the config properties of the given object.

    public void writeObjectCps(ObjectInterface obj, boolean manage) throws IOException
    {
        // The object's parent is the device whose memory holds the CP values.
        if (connector == null || obj == null || obj.getParent() == null)
            return;

        writeCpList(obj.getParent(), obj.getConfigPropertyList(), manage);
    }

    protected void writeSingleCp(DataPointInterface cp, boolean manage) throws IOException
    {
        if (connector == null || cp.getParent() == null || cp.getParent().getParent() == null)
            return;

        Vector  list = new Vector();
        list.add(cp);
        // A CP's parent is its object and the object's parent is the device, so both must be set
        // before writing.
        writeCpList(cp.getParent().getParent(), list, manage);
    }

    /**
     * Writes each listed CP separately at its own offset inside the device's value file, instead
     * of rewriting the whole file as writeCpFile does.
     */
    protected void writeCpList(DeviceInterface dev, List cpList, boolean manage) throws IOException
    {
        if (connector == null || dev == null || cpList == null)
            return;

        DataPointInterface nvoFileDir = findFileDirectory(dev);
        if (nvoFileDir == null)
        {
            Debug.message(this, "Error: file directory not found for "+dev);
            throw new IOException("File directory not found");
        }

        if (manage)
            connector.changeDeviceState(dev.getSubbusId(), dev.getIndex(), DeviceState.APPL_OFFLINE);

        changeSupport.firePropertyChange("progress", 100, 0);
        FileDirectory   fileDir = readFileDirectory(dev, nvoFileDir);
        changeSupport.firePropertyChange("progress", 0, 1);

        // A missing value file is only logged here; if manage was set, the device is reset
        // before the method returns.
        FileDescriptor  valueFile = fileDir.findValueFile();
        // A missing value file is not an error here; the method returns normally.
        if (valueFile == null)
        {
            Debug.message(this, "Warning: value file not found!");
            if (manage)
                safeReset(dev);
            return;
        }

        int progress = 1;
        for (int i = 0; i < cpList.size(); i++)
        {
            Object  item = cpList.get(i);
            // Items that are not data points are skipped, but progress still advances for them.
            if (item instanceof DataPointInterface)
            {
                DataPointInterface  cp = (DataPointInterface)item;
                byte[]  data = cp.getRawValue();
                int offset = ExtensionCpFile.extractOffset(cp);

                // The CP's place in device memory is the value file start plus its offset, e.g.
                // pData 0x4000 and offset 6 give 0x4006.
                int address = valueFile.pData + offset;
                writeMemoryRecord(dev, new IntelHexRecord(address, data));
                // Each CP is marked clean right after its own write, so a later failure leaves
                // earlier ones clean.
                cp.setDirty(false);
            }

            // Java evaluates the old value before the assignment, so this fires previous to new;
            // with 4 items the values are 25, 50, 75, 100.
            changeSupport.firePropertyChange("progress", progress, progress = 100*(i + 1)/cpList.size());
        }

        if (manage)
            safeReset(dev);
    }

    /**
     * Splits one record into WRITE_BLOCK pieces written through the connector with flag 0 on every
     * piece. Example: 25 bytes at 0x4000 go out as 11 bytes at 0x4000, 11 at 0x400B and 3 at
     * 0x4016.
     */
    protected void writeMemoryRecord(DeviceInterface dev, IntelHexRecord rec) throws IOException
    {
        byte[]  data = rec.getData();
        int offset = 0;
        while (offset < data.length)
        {
            byte[]  buf = new byte[Math.min(WRITE_BLOCK, data.length - offset)];
            System.arraycopy(data, offset, buf, 0, buf.length);
            int address = rec.getOffset() + offset;
            offset += buf.length;
            int flag = 0;

            // The address is zero-padded to four hex digits for the log line.
            Debug.message(this, "0x" + StringUtils.fill(Integer.toString(address, 16), 4, '0') + ": " +
                                        NumberUtils.byteArrayToHexString(buf));
            connector.writeMemory(dev.getSubbusId(), dev.getIndex(), address, buf.length, buf, flag);
        }
    }

    /**
     * Same directory lookup as writeCpFile but never changes the device state; it copies the
     * device's value file into the database CP file.
     */
    public void readCpFile(DeviceInterface dev) throws IOException
    {
        // If the connector is not available, do nothing - not even warn.
        if (connector == null)
            return;
        
        DataPointInterface nvoFileDir = findFileDirectory(dev);
        if (nvoFileDir == null)
        {
            Debug.message(this, "Error: file directory not found for "+dev);
            throw new IOException("File directory not found");
        }
        
        changeSupport.firePropertyChange("progress", 100, 0);
        FileDirectory   fileDir = readFileDirectory(dev, nvoFileDir);
        changeSupport.firePropertyChange("progress", 0, 1);
        
        readValueFile(dev, fileDir);
        DatabaseUtils.setCpDirty(dev, false);
    }

    /**
     * Two-stage read: the file directory NV holds only the directory's address, then the header
     * and each descriptor are read from device memory at consecutive addresses.
     */
    protected FileDirectory readFileDirectory(DeviceInterface dev, DataPointInterface nvoFileDir) throws IOException
    {
        Debug.message(this, "Read file directory of "+dev+" via "+nvoFileDir);
        
        byte[]  buf = connector.fetchDataPoint(dev.getSubbusId(), dev.getIndex(), nvoFileDir.getNvIndex());
        NeuronInputStream   nis = new NeuronInputStream(buf);
        // The address arrives as an unsigned 32-bit value and is narrowed to int for the memory
        // calls.
        int fileDirAddr = nis.readUnsignedLong().intValue();

        Debug.message(this, "Address: 0x"+StringUtils.fill(Integer.toString(fileDirAddr, 16), 4, '0'));

        // Read no more bytes than known beforehand (the file directory header).
        FileDirectory   fileDir = new FileDirectory();
        // Only the fixed header size is requested, because the number of descriptors is not known
        // until the header is parsed.
        buf = connector.readMemory(dev.getSubbusId(), dev.getIndex(), fileDirAddr, fileDir.getHeaderSize());

        // Parse and read all additional file descriptors piece by piece.
        nis = new NeuronInputStream(buf);
        fileDir.readFrom(nis);
        int offset = fileDirAddr + fileDir.getHeaderSize();

        // Walks fileDir.files as it stands after readFrom; each descriptor is read right after the
        // previous one, advancing by the bytes actually returned.
        for (int i = 0; i < fileDir.files.length; i++)
        {
            FileDescriptor  desc = fileDir.files[i];
            buf = connector.readMemory(dev.getSubbusId(), dev.getIndex(), offset, desc.getStructSize());
            offset += buf.length;
            desc.readFrom(new NeuronInputStream(buf));
        }

        Debug.message(this, fileDir.toString());
        
        return fileDir;
    }

    /**
     * Writes the whole database CP file over the device's value file, which must be exactly the
     * same size.
     */
    protected void writeValueFile(DeviceInterface dev, FileDirectory fileDir) throws IOException
    {
        Debug.message(this, "Write value file of "+dev);
        
        FileDescriptor  valueFile = fileDir.findValueFile();
        if (valueFile == null)
            throw new IOException("Value file not found");

        // Write the whole value file from the database.
        byte[]  data = dev.getCpFile().getRawData();
        // A size mismatch aborts before anything is written.
        if (data.length != valueFile.size)
            throw new IOException("Value file size in device ("+valueFile.size+
                                    ") does not match size in database ("+data.length+")");

        int offset = 0;
        int progress = 1;

        while (offset < data.length)
        {
            byte[]  buf = new byte[Math.min(WRITE_BLOCK, data.length - offset)];
            System.arraycopy(data, offset, buf, 0, buf.length);
            int address = valueFile.pData + offset;
            offset += buf.length;
            // The last block is flagged.
            int flag = (offset < data.length) ? 0 : 1;

            Debug.message(this, "0x" + StringUtils.fill(Integer.toString(address, 16), 4, '0') + ": " +
                                        NumberUtils.byteArrayToHexString(buf));
            connector.writeMemory(dev.getSubbusId(), dev.getIndex(), address, buf.length, buf, flag);

            changeSupport.firePropertyChange("progress", progress, progress = 100*offset/data.length);
        }
    }

    /**
     * Without a database CP file the size check is skipped and the data is read but only logged as
     * unusable.
     */
    protected void readValueFile(DeviceInterface dev, FileDirectory fileDir) throws IOException
    {
        Debug.message(this, "Read value file of "+dev);
        
        FileDescriptor  valueFile = fileDir.findValueFile();
        if (valueFile == null)
            throw new IOException("Value file not found");
        if (dev.getCpFile() != null && dev.getCpFile().getSize() != valueFile.size)
            throw new IOException("Value file size in device ("+valueFile.size+
                                    ") does not match size in database ("+dev.getCpFile().getSize()+")");

        // Read the whole value file.
        byte[]  data = new byte[valueFile.size];
        int offset = 0;
        int progress = 1;

        while (offset < data.length)
        {
            int address = valueFile.pData + offset;
            // The last read asks only for what remains, e.g. 30 bytes are read as 11, 11 and 8.
            int size = Math.min(READ_BLOCK, data.length - offset);
            byte[]  buf = connector.readMemory(dev.getSubbusId(), dev.getIndex(), address, size);
            System.arraycopy(buf, 0, data, offset, buf.length);

            Debug.message(this, "0x" + StringUtils.fill(Integer.toString(address, 16), 4, '0') + ": " +
                                        NumberUtils.byteArrayToHexString(buf));
            // Advances by the bytes actually returned, so a short reply is followed by a read of
            // the rest.
            offset += buf.length;

            changeSupport.firePropertyChange("progress", progress, progress = 100*offset/data.length);
        }

        try
        {
            if (dev.getCpFile() == null)
                Debug.message(this, "Warning: no CP file to set data");
            else
                dev.getCpFile().setRawData(data);
        }
        catch (IllegalArgumentException iax)
        {
            // A rejection from setRawData is passed on as an IOException so callers handle one
            // exception type.
            throw new IOException(iax.getMessage());
        }
    }

    /**
     * Returns null when the device has no node object or the node object has no SNVT_address
     * point; callers turn that into an IOException.
     */
    protected DataPointInterface findFileDirectory(DeviceInterface dev)
    {
        // The file directory address is held by the first SNVT_address data point
        // of the node object.

        DataPointInterface  nvoFileDir = null;
        ObjectInterface nodeObj = findNodeObject(dev);
        if (nodeObj != null)
        {
            List    nvList = nodeObj.getDataPointList();
            for (Iterator i = nvList.iterator(); i.hasNext(); )
            {
                DataPointInterface  dp = (DataPointInterface)i.next();

                // We need a NVO that contains the file directory - so we are done.
                if ("SNVT_address".equals(dp.getSnvtType()))
                {
                    nvoFileDir = dp;
                    break;
                }
            }
        }

        return nvoFileDir;
    }

    protected ObjectInterface findNodeObject(DeviceInterface dev)
    {
        // A node object is a functional block with functional profile type 0.
        for (Iterator i = dev.getObjectList().iterator(); i.hasNext(); )
        {
            ObjectInterface obj = (ObjectInterface)i.next();
            // The first match is returned, so list order decides when several objects qualify.
            if (obj.getLmType() == 0)
                return obj;
        }

        return null;
    }

    /**
     * Order: check PID, take the device offline, save its status, go applicationless, reset on
     * configuration bypass, write the records, write any held-back protection record, reset if
     * none happened, request checksum recalculation, then enter the unconfigured state.
     */
    public void writeApplication(DeviceInterface dev, IntelHexFile hex, boolean checkPid) throws IOException
    {
        // Colons are removed from the device PID so it can be compared with the plain hex string
        // taken from the image.
        String  devPid = StringUtils.omitChars(dev.getProgramID(), ":");
        String  hexPid = extractPid(hex);

        changeSupport.firePropertyChange("progress", 100, 0);

        Debug.message(this, "writeFirmware PID:"+hexPid+" to "+dev);
        // When the image has no PID record, extractPid returns "" and this check fails unless the
        // device PID is also empty.
        if (checkPid && !hexPid.equals(devPid))
            throw new IOException("Firmware PID ["+hexPid+"] does not match device PID ["+devPid+"]");
        
        Debug.message(this, "Put to offline "+dev);
        connector.changeDeviceState(dev.getSubbusId(), dev.getIndex(), DeviceState.APPL_OFFLINE);
        QueryStatusResponse status = new QueryStatusResponse();
        // The status read while offline is passed to the resets below, where waitForStatus
        // refreshes it.
        status.readFrom(connector.getDeviceStatus(dev.getSubbusId(), dev.getIndex()));
        
        Debug.message(this, "Put to applicationless "+dev);
        connector.changeDeviceState(dev.getSubbusId(), dev.getIndex(), DeviceState.CHST_NO_APPL_UNCNFG);
        
        changeSupport.firePropertyChange("progress", 0, 1);

        // Node state 140 is the configuration bypass state.
        if (status.node_state == 140)
        {
            Debug.message(this, "cnfg_bypass detected");
            safeReset(dev, status);
        }
        
        int index = 0;
        int progress = 1;
        int reset = 0;
        IntelHexRecord  protectRec = null;

        for (Iterator i = hex.iterator(); i.hasNext(); index++)
        {
            IntelHexRecord  rec = (IntelHexRecord)i.next();
            // Do not write protection bits before data itself.
            if (index == 0 && rec.getDataLength() == 1)
                protectRec = rec;
            else if (rec.getDataLength() == 0)
            {
                // A zero-length record triggers a device reset at that point in the image.
                safeReset(dev, status);
                reset++;
            }
            else
                writeHexRecord(dev, rec);
            // Uses the index before the loop increments it, so the last record reports less than
            // 100; the final event below completes it.
            changeSupport.firePropertyChange("progress", progress, progress = 100*index/hex.getRecordCount());
        }
        
        if (protectRec != null)
            writeHexRecord(dev, protectRec);

        // Ensures at least one reset after writing when the image had no zero-length records.
        if (reset == 0)
            safeReset(dev, status);

        Debug.message(this, "Calculate CS request for "+dev);
        connector.sendMessage(dev.getSubbusId(), dev.getIndex(), ExplicitMessage.createCSRecalculate());

        Debug.message(this, "Enter unconfigured state for "+dev);
        connector.changeDeviceState(dev.getSubbusId(), dev.getIndex(), DeviceState.CHST_APPL_UNCNFG);

        changeSupport.firePropertyChange("progress", progress, 100);
    }

    /**
     * Same block splitting as writeMemoryRecord, but each block is sent as an explicit
     * write-memory message with priority 1 instead of a connector memory write.
     */
    protected void writeHexRecord(DeviceInterface dev, IntelHexRecord rec) throws IOException
    {
        byte[]  data = rec.getData();
        int offset = 0;

        while (offset < data.length)
        {
            byte[]  buf = new byte[Math.min(WRITE_BLOCK, data.length - offset)];
            System.arraycopy(data, offset, buf, 0, buf.length);
            int address = rec.getOffset() + offset;
            offset += buf.length;

            int flag = 0;
            Debug.message(this, "0x" + StringUtils.fill(Integer.toString(address, 16), 4, '0') + ": " +
                                        NumberUtils.byteArrayToHexString(buf));
            ExplicitMessage emsg = ExplicitMessage.createWriteMemory(address, buf, flag);
            emsg.priority = 1;
            connector.sendMessage(dev.getSubbusId(), dev.getIndex(), emsg);
        }
    }

    // Resets the device, retrying on failure, and then waits until its
    // status can be read again.
    //
    public void safeReset(DeviceInterface dev, QueryStatusResponse status) throws IOException
    {
        Debug.message(this, "reseting device "+dev);
        // Tries the reset up to ATTEMPTS times, sleeping ATTEMPT_SLEEP only after a failure;
        // failures are logged, and the wait below runs even if every attempt failed.
        for (int i = 0; i < ATTEMPTS; i++)
        {
            try
            {
                connector.changeDeviceState(dev.getSubbusId(), dev.getIndex(), DeviceState.APPL_RESET);
                break;
            }
            catch (IOException ioe)
            {
                Debug.error(ioe);
            }
            try
            {
                Thread.sleep(ATTEMPT_SLEEP);
            }
            catch (InterruptedException ex)
            {}
        }

        // Refills the caller's status object once the device answers again.
        waitForStatus(dev, status);
    }

    public void safeReset(DeviceInterface dev) throws IOException
    {
        safeReset(dev, new QueryStatusResponse());
    }
    
    public void waitForStatus(DeviceInterface dev, QueryStatusResponse status) throws IOException
    {
        IOException except = null;
        // Returns on the first successful read; after ATTEMPTS failures the last error is thrown,
        // and with ATTEMPTS at zero or less it returns without reading.
        for (int i = 0; i < ATTEMPTS; i++)
        {
            try
            {
                status.readFrom(connector.getDeviceStatus(dev.getSubbusId(), dev.getIndex()));
                return;
            }
            catch (IOException ioe)
            {
                Debug.error(ioe);
                except = ioe;
            }
            
            try
            {
                Thread.sleep(ATTEMPT_SLEEP);
            }
            catch (InterruptedException ex)
            {}
        }
        if (except != null)
            throw except;
    }
    
        
    public void waitForStatus(DeviceInterface dev) throws IOException
    {
        waitForStatus(dev, new QueryStatusResponse());
    }

    public static String extractPid(IntelHexFile hex)
    {
        // The program ID record starts at 0xF00D, so search all records and take the one that is there.
        for (Iterator i = hex.iterator(); i.hasNext(); )
        {
            IntelHexRecord  rec = (IntelHexRecord)i.next();
            // Only a record whose offset is exactly 0xF00D counts, and the first one found wins;
            // "" is returned when none exists.
            if (rec.getOffset() == 0xF00D)
                return NumberUtils.byteArrayToHexString(rec.getData());
        }
        return "";
    }

    public void createNvList(Vector list, XifGenerator xifGen) throws IOException
    {
        int progress = 1;
        // List items must be data points; each NV without an XIF entry is logged and skipped while
        // progress still advances.
        for (int i = 0; i < list.size(); i++)
        {
            DataPointInterface  dp = (DataPointInterface)list.get(i);
            XifGenerator.NV nv = xifGen.findNV(dp);
            if (nv != null)
                createNv(dp, nv.getProgramName(), nv.getSelfDoc());
            else
                Debug.message(this, "ERROR: Data point '"+dp+"' has no record in XIF");

            // Computed from i before its increment, so the last item reports 100*(n-1)/n, e.g. 75
            // for four items.
            changeSupport.firePropertyChange("progress", progress, progress = 100*i/list.size());
        }
    }
    
    /**
     * Create a data point with the given direction and attributes in the LON framework.
     * @param   nv  NV data point of a device in the IRC.
     * @param   nvName  Name of data point.
     * @param   sdString    Self documentation string of NV.
     * @throws  IOException if the data point cannot be created in the LON framework.
     */
    public void createNv(DataPointInterface nv, String nvName, String sdString) throws IOException
    {
        nv.getParent().getParent();
        nv.getNvIndexString();
        String member = nv.getMemberSpec();
        if (member == null || member.trim().length() == 0)
        {
            // If no member name can be found, an index is used with prefix '|'.
            ObjectInterface obj = nv.getParent();
            int objIdx = obj.getDataPointList().indexOf(obj);
            member = "|"+objIdx;
        }
        
        // The connector returns the new NV's index; storing it as the IRC index makes later reads
        // and writes go through the IRC instead of to the device.
        int ircIndex = connector.lonCreateNv(nv.getDirection(), 
                nv.getSize(), 
                nv.getSnvtIndex(), 
                nvName, sdString);
        nv.setIrcIndex(ircIndex);

        if (nv.getParent() != null && 
            nv.getParent().getParent() != null)
        {
            DatabaseInterface   database = nv.getParent().getParent().getDatabase();
            // The database is told of the edit only when it listens for edits.
            if (database instanceof EditListener)
                ((EditListener)database).editPerformed(this);
        }
        Debug.message("  "+nvName+" created at index: "+ircIndex);
    }
    
    public String extractNameFromResource(DataPointInterface dp)
    {
        String  name = null;
        if (dynamicFormat != null)
            name = dynamicFormat.extractNameFromResource(dp);
        // An empty or missing name from the catalog falls back to the data point's own name.
        if (name == null || name.length() == 0)
            name = dp.getName();
        return name;
    }

    public String extractCommentFromResource(DataPointInterface dp)
    {
        String  comment = null;
        if (dynamicFormat != null)
            comment = dynamicFormat.extractCommentFromResource(dp);
        // Falls back to the data point's description when the catalog gives nothing.
        if (comment == null || comment.length() == 0)
            comment = dp.getDescription();
        return comment;
    }

    public String extractUnitFromResource(DataPointInterface dp)
    {
        String  unit = null;
        if (dynamicFormat != null)
            unit = dynamicFormat.extractUnitFromResource(dp);
        // Null without a type catalog; there is no local fallback for units.
        return unit;
    }

    public List extractEnumListFromResource(DataPointInterface dp)
    {
        // Without a type catalog no enum list is available and null is returned.
        if (dynamicFormat != null)
            return dynamicFormat.extractEnumListFromResource(dp);
        return null;
    }

    public String extractRangeFromResource(DataPointInterface dp)
    {
        // Null without a type catalog.
        if (dynamicFormat != null)
            return dynamicFormat.extractRangeFromResource(dp);
        return null;
    }
    
    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        // Listeners receive the "progress" events fired during file, CP and application transfers.
        changeSupport.addPropertyChangeListener(listener);
    }
    
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
    {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        changeSupport.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
    {
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }
}
