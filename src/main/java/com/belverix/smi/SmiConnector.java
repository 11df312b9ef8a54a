package com.belverix.smi;

import com.belverix.irc.CommandConnectorInterface;
import com.belverix.irc.SubbusID;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;

import java.io.IOException;
import java.util.Date;

/**Client side of SMI connection */
public class SmiConnector
{
    //-----Attributes
    /**Addresed line in server */
    SubbusID line;
    /**Common dev connector */
    CommandConnectorInterface connector;
    /**Delay between op querys in ms */
    public int QUERY_DELAY = 100;
    
    //==========================================================CONSTRUCTORS
    public SmiConnector(SubbusID line, CommandConnectorInterface connector)
    {
        this.line = line;
        this.connector = connector;
    }
    
    /**
     * Replaces the connector without closing the previous one.
     */
    public void reconnect(CommandConnectorInterface connector)
    {       
        this.connector = connector;
    }
    
    //=================================================================LOGIC
    public void close() throws IOException
    {
        connector.close();
    }
    
    //**********************************************************Directs
    public synchronized void netReset() throws IOException
    {
        connector.smi(line, "NET_RESET", null);
    }
    
    public synchronized void netScan() throws IOException
    {
        connector.smi(line,"NET_SCAN", null);
    }
    
    public synchronized void netRecover() throws IOException
    {
        connector.smi(line,"NET_RECOVER", null);
    }

    public synchronized SmiOperationProgress getProgress() throws IOException
    {
        return new SmiOperationProgress(connector.smi(line,"GET_PROGRESS", null));
    }
    
    /**Send raw data
     * @param telegram raw data to send */
    public synchronized void sendRaw(SmiTelegram telegram) throws IOException
    {
        String data = "0x" + NumberUtils.byteArrayToHexString(telegram.getRawBytes());
        connector.smi(line, "SEND_RAW", new String[] { data });
    }
        
    public synchronized SmiAddress devAdd(int manufID, int slaveID) throws IOException
    {
        // The hex form of slaveID is left-padded to 8 characters and then sent with a 0x prefix,
        // as DEV_CFG_GET returns it.
        String strID = StringUtils.fill(Integer.toHexString(slaveID).toUpperCase(), 8, '0');
        String result = connector.smi(line, "DEV_ADD", new String[]
        {
            "" + manufID,
            "0x" + strID
        });
        // An unparsable reply gives index 0, and the value is masked to the low nibble by
        // createAddress.
        int index = NumberUtils.parseInt(result, 0);
        return SmiAddress.createAddress(index);
    }
    
    public synchronized void devReplace(SmiAddress address) throws IOException
    {
        simpleCall(address, "DEV_REPLACE");
    }
    
    public synchronized void devDel(SmiAddress address) throws IOException
    {
        simpleCall(address, "DEV_DEL");
    }
    
    public synchronized void devWink(SmiAddress address) throws IOException
    {
        simpleCall(address, "DEV_WINK");
    }
        
    public synchronized SmiStatus devStatusGet(SmiAddress address) throws IOException
    {
        String data = Integer.toString(address.getValue());
        String response = connector.smi(line, "DEV_STATUS_GET", new String[] { data });
        return new SmiStatus(response);
    }
    
    public synchronized void devConfigLoad(SmiDevice device) throws IOException
    {
        String data = Integer.toString(device.getAddress().getValue());
        String response = connector.smi(line, "DEV_CFG_GET", new String[] { data });
        device.setConfig(new SmiDeviceConfig(response));
    }
    
    public synchronized void devConfigSave(SmiDevice device) throws IOException
    {
        String data = Integer.toString(device.getAddress().getValue());
        // Sends the "manufID,0xSLAVEHEX" form produced by SmiDeviceConfig.toString.
        String config = "" + device.getConfig();
        connector.smi(line, "DEV_CFG_SET", new String[] { data, config });
    }
    
    /**Send UP command to device
     * @param address device to use; a manufacturer address will employ a raw send */
    public synchronized void driveUp(SmiAddress address) throws IOException
    {
        // Manufacturer addresses are sent as raw telegrams; device addresses go through the named
        // command.
        if (address.isManufacturer())
        {
            // Do a raw send
            sendRaw(new SmiTelegram(address, SmiCommand.UP));
        }
        else
        {
            // Do a device command
            simpleCall(address, "UP");
        }
    }
    
    public synchronized void driveDown(SmiAddress address) throws IOException
    {
        if (address.isManufacturer())
        {
            // Do a raw send
            sendRaw(new SmiTelegram(address, SmiCommand.DOWN));
        }
        else
        {
            // Do a device command
            simpleCall(address, "DOWN");
        }
    }
    
    /**Send STOP command to device
     * @param address device to use; a manufacturer address will employ a raw send */
    public synchronized void driveStop(SmiAddress address) throws IOException
    {
        if (address.isManufacturer())
        {
            // Do a raw send
            sendRaw(new SmiTelegram(address, SmiCommand.STOP));
        }
        else
        { 
            // Do a device command
            simpleCall(address, "STOP");
        }
    }
    
    //**********************************************************Compounds
    /**Wait for operation to finish; query until completion
     * @param timeout max time to wait in ms; 0 waits without limit
     * @return last progress report or null if the timeout elapsed before the first query */
    public SmiOperationProgress waitForOperationFinished(long timeout) throws IOException
    {
        // Stays null if the timeout elapses before the first query.
        SmiOperationProgress progress = null;
        long startTime = new Date().getTime();
        while (true)
        {
            // For example, with timeout 1000 and QUERY_DELAY 100, about 10 polls happen before
            // giving up.
            if (timeout != 0 && new Date().getTime() - startTime >= timeout)
            {
                Debug.message(this, "Warning: operation timeout elapsed!");
                return progress;
            }
            // Interrupts are swallowed, so the loop keeps polling; only the timeout or completion
            // ends it.
            try { Thread.sleep(QUERY_DELAY); } catch (InterruptedException ex) { }
            // The lock is held only while querying, never while sleeping, so other calls can run
            // between polls.
            synchronized (this)
            {
                progress = getProgress();
                // Only an exact 100 counts as finished; with timeout 0 the loop runs until that is
                // reported.
                if (progress.getIntValue() == 100)
                {
                    return progress; // finished
                }
            }
        }
    }
    
    //**********************************************************Helpers
    public synchronized void simpleCall(SmiAddress address, String cmd) throws IOException
    {
        String data = Integer.toString(address.getValue());
        connector.smi(line, cmd, new String[] { data });
    }
    
    /**@param data data which my be preceeded by "x", "0x" or "\x"
    * @return string without prefix if present */
    public String removeHexPrefix(String data)
    {
        // Prefixes are matched case-insensitively, but the returned text keeps its original case.
        String buf = data.toLowerCase();
        if (buf.startsWith("x"))
        {
            return data.substring(1);
        }
        else if (buf.startsWith("0x") || buf.startsWith("\\x"))
        {
            return data.substring(2);
        }
        else
        {
            return data;
        }
    }
}
