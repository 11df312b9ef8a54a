package com.belverix.daligw;

import com.belverix.irc.DataPointInterface;
import com.belverix.irc.DataServerInterface;
import com.belverix.util.NumberUtils;

import java.io.IOException;

/**
 * DALI Connector
 */

public class DaliConnector {

    DataServerInterface dataServer;
    DataPointInterface nviDali, nvoDali;

    // delay between two consecutive commands
    public int COMMAND_DELAY = 50;

    // delay between command and query
    public int QUERY_DELAY = 200;

    public static final byte RESPONSE_YES = -1;
    public static final byte DALI_DATA = 1;

    /**
     * Construct
     * 
     * @param dataServer IZOT data server
     * @param nviDali Poll NV
     * @param nvoDali Feedback NV
     */
    public DaliConnector(DataServerInterface dataServer,
            DataPointInterface nviDali, DataPointInterface nvoDali) {
        this.dataServer = dataServer;
        this.nviDali = nviDali;
        this.nvoDali = nvoDali;
    }

    public void reconnect(DataServerInterface dataServer) {
        this.dataServer = dataServer;
    }

    // DALI arc power control commands

    /**
     * Arc power control
     * 
     * @param addr
     *            Device address
     * @param level
     *            Arc power control level (0..254)
     */
    public void arcControl(DaliAddress addr, int level) throws IOException {
        // Out-of-range levels are clamped rather than rejected, so 300 is sent as 254 and -5 as 0.
        if (level < 0)
            level = 0;
        if (level > 0xFE)
            level = 0xFE;
        byte data[] = new byte[2];
        // Arc power frames go out with the selector bit clear, command frames with it set.
        data[0] = addr.getRaw(false);
        data[1] = NumberUtils.intToUnsignedByte(level);
        dataServer.updateRawData(nviDali, data);
    }

    /**
     * The frame is two bytes, the address with the selector bit set followed by the command code,
     * written to the poll data point.
     */
    public void sendCommand(DaliAddress addr, byte cmd) throws IOException {
        byte data[] = new byte[2];
        data[0] = addr.getRaw(true);
        data[1] = cmd;
        dataServer.updateRawData(nviDali, data);
    }

    /**
     * Send configuration command (repeated two times)
     * 
     * @param addr
     *            Device address.
     * @param cmd
     *            Command code (0x20 .. 0xA5)
     */
    public void sendConfigCommand(DaliAddress addr, byte cmd)
            throws IOException {

        // Send command twice

        sendCommand(addr, cmd);
        try {
            Thread.sleep(COMMAND_DELAY);
        } catch (InterruptedException e) {
        }
        sendCommand(addr, cmd);
    }

    /**
     * Returns null when no feedback data point was given, so every caller has to handle a null
     * reply.
     */
    public byte[] readResponse() throws IOException {
        if (nvoDali != null) {
            byte response[] = dataServer.requestRawData(nvoDali);
            return response;
        } else
            return null;
    }

    /**
     * Send DALI query (and wait for a response)
     * 
     * @param addr
     *            Device address
     * @param cmd
     *            DALI command code (0x90..0xFF)
     * @return reply from the device, or null if there is no feedback data
     *         point
     * @throws IOException
     *             if the communication fails
     */
    public byte[] sendQuery(DaliAddress addr, byte cmd) throws IOException {
        sendCommand(addr, cmd);
        try {
            // The device needs time to answer; reading sooner can return the previous content of
            // the feedback data point.
            Thread.sleep(QUERY_DELAY);
        } catch (InterruptedException e) {
        }
        return readResponse();
    }

    /**
     * Query a DALI device
     * 
     * @param addr
     *            Device address
     * @param cmd
     *            DALI command (0x90..0xFF)
     * @return response data
     * @throws IOException
     *             If the device failed to properly send data
     */
    public byte query(DaliAddress addr, byte cmd) throws IOException {
        byte data[] = sendQuery(addr, cmd);
        // A valid reply has at least two bytes, DALI_DATA first and the payload second; anything
        // else, null included, becomes an IOException carrying the address and command.
        if (data == null || data.length <= 1 || data[0] != DALI_DATA)
            throw new IOException("Invalid response from DALI (addr:" + addr
                    + " cmd:0x" + NumberUtils.byteToHexString(cmd) + " > data:0x"
                    + NumberUtils.byteArrayToHexString(data) + ")");
        return data[1];
    }

    /**
     * Closing goes through the data server's connector, so every other user of that connector
     * loses it too.
     */
    public void close() throws IOException {
        // close underlying connector.
        dataServer.getConnector().close();
    }

    /**
     * Switch off lamp
     */
    public void arcOff(DaliAddress addr) throws IOException {
        sendCommand(addr, (byte) 0x00);
    }

    /**
     * Step up lamp power
     */
    public void arcUp(DaliAddress addr) throws IOException {
        sendCommand(addr, (byte) 0x01);
    }

    /**
     * Step down lamp power
     */
    public void arcDown(DaliAddress addr) throws IOException {
        sendCommand(addr, (byte) 0x02);
    }

    /**
     * Step up lamp power by one step
     */
    public void arcStepUp(DaliAddress addr) throws IOException {
        sendCommand(addr, (byte) 0x03);
    }

    /**
     * Step down lamp power by one step
     */
    public void arcStepDown(DaliAddress addr) throws IOException {
        sendCommand(addr, (byte) 0x04);
    }

    /**
     * Recall maximum level
     */
    public void arcRecallMaxLevel(DaliAddress addr) throws IOException {
        sendCommand(addr, (byte) 0x05);
    }

    /**
     * Recall minimum level
     */
    public void arcRecallMinLevel(DaliAddress addr) throws IOException {
        sendCommand(addr, (byte) 0x06);
    }

    /**
     * Step down and off
     */
    public void arcStepDownAndOff(DaliAddress addr) throws IOException {
        sendCommand(addr, (byte) 0x07);
    }

    /**
     * On and step up
     */
    public void arcOnAndStepUp(DaliAddress addr) throws IOException {
        sendCommand(addr, (byte) 0x08);
    }

    /**
     * Go to given scene (0..15)
     */
    public void arcGoToScene(DaliAddress addr, int scene) throws IOException {
        // Only the low four bits of scene are used, so scene 17 selects scene 1 and sends 0x11.
        sendCommand(addr, NumberUtils.intToUnsignedByte(0x10 | (0xF & scene)));
    }


    /**
     * Reset
     */
    public void cmdReset(DaliAddress addr) throws IOException {
        sendConfigCommand(addr, NumberUtils.intToUnsignedByte(0x20));
    }

    /**
     * Store actual level in Data Transfer Register
     */
    public void cmdStoreActualLevelInDtr(DaliAddress addr) throws IOException {
        sendConfigCommand(addr, NumberUtils.intToUnsignedByte(0x21));
    }


    /**
     * Store DTR as max level
     */
    public void cmdStoreDtrAsMaxLevel(DaliAddress addr) throws IOException {
        sendConfigCommand(addr, NumberUtils.intToUnsignedByte(0x2A));
    }

    /**
     * Store DTR as minimum level
     */
    public void cmdStoreDtrAsMinLevel(DaliAddress addr) throws IOException {
        sendConfigCommand(addr, NumberUtils.intToUnsignedByte(0x2B));
    }

    /**
     * Store DTR as system failure level
     */
    public void cmdStoreDtrAsSystemFailureLevel(DaliAddress addr)
            throws IOException {
        sendConfigCommand(addr, NumberUtils.intToUnsignedByte(0x2C));
    }

    /**
     * Store DTR as power on level
     */
    public void cmdStoreDtrAsPowerOnLevel(DaliAddress addr) throws IOException {
        sendConfigCommand(addr, NumberUtils.intToUnsignedByte(0x2D));
    }

    /**
     * Store DTR as fade time
     */
    public void cmdStoreDtrAsFadeTime(DaliAddress addr) throws IOException {
        sendConfigCommand(addr, NumberUtils.intToUnsignedByte(0x2E));
    }

    /**
     * Store DTR as fade rate
     */
    public void cmdStoreDtrAsFadeRate(DaliAddress addr) throws IOException {
        sendConfigCommand(addr, NumberUtils.intToUnsignedByte(0x2F));
    }

    /**
     * Store DTR as scene level
     */
    public void cmdStoreDtrAsScene(DaliAddress addr, int scene)
            throws IOException {
        // The scene is masked to four bits like the other indexed commands; 0x40 with scene 2
        // sends 0x42.
        sendConfigCommand(addr, NumberUtils.intToUnsignedByte(0x40 | (0xF & scene)));
    }

    /**
     * Remove from scene
     */
    public void cmdRemoveFromScene(DaliAddress addr, int scene)
            throws IOException {
        sendConfigCommand(addr, NumberUtils.intToUnsignedByte(0x50 | (0xF & scene)));
    }

    /**
     * Add to group
     */
    public void cmdAddToGroup(DaliAddress addr, int group) throws IOException {
        // Group 20 is masked to 4 and sends 0x64; no range check rejects it.
        sendConfigCommand(addr, NumberUtils.intToUnsignedByte(0x60 | (0xF & group)));
    }

    /**
     * Remove from group
     */
    public void cmdRemoveFromGroup(DaliAddress addr, int group)
            throws IOException {
        sendConfigCommand(addr, NumberUtils.intToUnsignedByte(0x70 | (0xF & group)));
    }

    /**
     * Store DTR as short address
     */
    public void cmdStoreDtrAsShortAddress(DaliAddress addr) throws IOException {
        sendConfigCommand(addr, NumberUtils.intToUnsignedByte(0x80));
    }


    // Queries
    
    /**
     * Query: status information
     */
    public byte queryStatus(DaliAddress addr) throws IOException {
        return query(addr, NumberUtils.intToUnsignedByte(0x90));
    }
    
    

    /**
     * Query: ballast
     * 
     */
    public boolean queryBallast(DaliAddress addr) throws IOException {
        // Unlike query, this does not check the first byte of the reply; a null or one-byte reply
        // throws an IOException.
        byte response[] = sendQuery(addr, NumberUtils.intToUnsignedByte(0x91));
        if (response == null || response.length <= 1)
            throw new IOException("Invalid response from DALI (addr:" + addr
                    + " cmd:0x91 > data:0x"
                    + NumberUtils.byteArrayToHexString(response) + ")");
        // A "yes" answer is the byte 0xFF, which is -1 as a signed Java byte.
        return response[1] == RESPONSE_YES;
    }


    /**
     * Query: lamp failure
     */
    public boolean queryLampFailure(DaliAddress addr) throws IOException {
        return query(addr, NumberUtils.intToUnsignedByte(0x92)) == RESPONSE_YES;
    }

    /**
     * Query: lamp power on
     */
    public boolean queryLampPowerOn(DaliAddress addr) throws IOException {
        return query(addr, NumberUtils.intToUnsignedByte(0x93)) == RESPONSE_YES;
    }

    /**
     * Query: limit error
     */
    public boolean queryLimitError(DaliAddress addr) throws IOException {
        return query(addr, NumberUtils.intToUnsignedByte(0x94)) == RESPONSE_YES;
    }

    /**
     * Query: reset state
     */
    public boolean queryResetState(DaliAddress addr) throws IOException {
        return query(addr, NumberUtils.intToUnsignedByte(0x95)) == RESPONSE_YES;
    }

    /**
     * Query: missing short address
     */
    public boolean queryMissingShortAddress(DaliAddress addr)
            throws IOException {
        return query(addr, NumberUtils.intToUnsignedByte(0x96)) == RESPONSE_YES;
    }

    /**
     * Query: version number
     */
    public byte queryVersionNumber(DaliAddress addr) throws IOException {
        return query(addr, NumberUtils.intToUnsignedByte(0x97));
    }

    /**
     * Query: content of DTR
     */
    public byte queryContentDtr(DaliAddress addr) throws IOException {
        return query(addr, NumberUtils.intToUnsignedByte(0x98));
    }

    /**
     * Query: device type
     */
    public byte queryDeviceType(DaliAddress addr) throws IOException {
        return query(addr, NumberUtils.intToUnsignedByte(0x99));
    }

    /**
     * Query: physical minimum level
     */
    public byte queryPhysicalMinimumLevel(DaliAddress addr) throws IOException {
        return query(addr, NumberUtils.intToUnsignedByte(0x9A));
    }

    /**
     * Query: power failure
     */
    public byte queryPowerFailure(DaliAddress addr) throws IOException {
        return query(addr, NumberUtils.intToUnsignedByte(0x9B));
    }

    /**
     * Query: actual level
     */
    public byte queryActualLevel(DaliAddress addr) throws IOException {
        return query(addr, NumberUtils.intToUnsignedByte(0xA0));
    }

    /**
     * Query: max level
     */
    public byte queryMaxLevel(DaliAddress addr) throws IOException {
        return query(addr, NumberUtils.intToUnsignedByte(0xA1));
    }

    /**
     * Query: min level
     */
    public byte queryMinLevel(DaliAddress addr) throws IOException {
        return query(addr, NumberUtils.intToUnsignedByte(0xA2));
    }

    /**
     * Query: power on level
     */
    public byte queryPowerOnLevel(DaliAddress addr) throws IOException {
        return query(addr, NumberUtils.intToUnsignedByte(0xA3));
    }

    /**
     * Query: system failure level
     */
    public byte querySystemFailureLevel(DaliAddress addr) throws IOException {
        return query(addr, NumberUtils.intToUnsignedByte(0xA4));
    }

    /**
     * Query: fade rate/time
     */
    public byte queryFadeTimeRateLevel(DaliAddress addr) throws IOException {
        return query(addr, NumberUtils.intToUnsignedByte(0xA5));
    }

    /**
     * Query: scene level 0..15
     */
    public byte querySceneLevel(DaliAddress addr, int scene) throws IOException {
        return query(addr, NumberUtils.intToUnsignedByte(0xB0 | (0xF & scene)));
    }

    /**
     * Query: groups 0-7
     */
    public byte queryGroupsLow(DaliAddress addr) throws IOException {
        return query(addr, NumberUtils.intToUnsignedByte(0xC0));
    }

    /**
     * Query: groups 8-15
     */
    public byte queryGroupsHigh(DaliAddress addr) throws IOException {
        return query(addr, NumberUtils.intToUnsignedByte(0xC1));
    }

    /**
     * Query: random address H
     */
    public byte queryRandomAddressH(DaliAddress addr) throws IOException {
        return query(addr, NumberUtils.intToUnsignedByte(0xC2));
    }

    /**
     * Query: random address M
     */
    public byte queryRandomAddressM(DaliAddress addr) throws IOException {
        return query(addr, NumberUtils.intToUnsignedByte(0xC3));
    }

    /**
     * Query: random address L
     */
    public byte queryRandomAddressL(DaliAddress addr) throws IOException {
        return query(addr, NumberUtils.intToUnsignedByte(0xC4));
    }
}
