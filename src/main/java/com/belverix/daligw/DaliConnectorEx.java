/*
 * Extends the two-byte DALI framing of the base connector to three-byte frames with a leading
 * frame type byte, and adds API commands written as (cmd, data1, data2) to the poll data point.
 * Results are read back by polling the feedback data point, where the first byte is a status and
 * the second carries data. Synchronized methods share this object's monitor, so multi-step device
 * operations run as a unit: send CT_NULL and wait for its echo, optionally load the 16-bit
 * register with CT_SET_REG16, then send the command and poll until it finishes.
 */
package com.belverix.daligw;

import com.belverix.irc.DataPointInterface;
import com.belverix.irc.DataServerInterface;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;

import java.io.IOException;
import java.util.Date;

/**
	Device connector extension for DALI/API 
*/

public class DaliConnectorEx extends DaliConnector {
	
	// DALI/API common codes
	
	public static final byte EOK = 0x00;
	public static final byte ERR_COM = 0x0F;
	
	// DALI/API commands
	
	public static final byte CT_DEV_FAILURE = 0x19;
	public static final byte CT_DEV_DEL = 0x08;
	public static final byte CT_DEV_CFG_GET = 0x09;
	public static final byte CT_DEV_CFG_SET = 0x0A;
	public static final byte CT_DATA = 0x10;
	public static final byte CT_RUNNING = 0x11;
	public static final byte CT_SET_REG16 = 0x1c;
        public static final byte CT_DEV_TYPE_GET = 0x1d;

	/**
	 * Stored as a byte, 0xFF equals -1, the same value that getErrorMessage reports as no
	 * response.
	 */
	public static final byte CT_NULL = NumberUtils.intToUnsignedByte(0xFF);
	
	// Operation status
	
	public static final byte OPERATION_FINISHED = CT_DATA;
	public static final byte OPERATION_RUNNING = CT_RUNNING;
	
	// Delays
	
	public int QUERY_REPEATS = 20;
 	
	
	/**
		Construct device connector
		
		@param dataServer IZOT data server
		@param nviDali Poll NV
		@param nvoDali Feedback NV
	  */ 
	
	public DaliConnectorEx(DataServerInterface dataServer, 
				DataPointInterface nviDali, DataPointInterface nvoDali) {
		super(dataServer, nviDali, nvoDali);
		// With QUERY_REPEATS at 20, this gives 20 polls of 100 ms in queryApi, a 2000 ms wait in
		// daliNullAndWait, and 8000 ms in the 4x waits used by the setters.
		QUERY_DELAY = 100;
	}

	// DALI arc power control commands
	
	/**
		Arc power control
		@param addr Device address
		@param level Arc power control level (0..254)
	  */
	  
	public void arcControl(DaliAddress addr, int level) throws IOException {
		if (level < 0)
			level = 0;
		if (level > 0xFE)
			level = 0xFE;
		// Clamping happens before encoding, so a level of 300 is sent as 254 and -5 as 0; the
		// address byte has the selector bit clear.
		byte data[] = new byte[3];
		data[0] = DaliFrameType.DALI.getValue();
		data[1] = addr.getRaw(false);
		data[2] = NumberUtils.intToUnsignedByte(level);
		dataServer.updateRawData(nviDali, data);
	}
	
	
	// Device specific commands
	
	public void sendCommand(DaliAddress addr, byte cmd) throws IOException {
		// Because this overrides the base method, inherited calls such as sendConfigCommand,
		// sendQuery and query also go out as three-byte DALI frames.
		sendCommandEx(DaliFrameType.DALI.getValue(), addr, cmd);
	}

	
	/**
	 * The selector bit is always set here, so this path carries command codes rather than arc
	 * power levels.
	 */
	public void sendCommandEx(byte frameType, DaliAddress addr, 
							byte cmd) throws IOException {
		byte data[] = new byte[3];
		data[0] = frameType;
		data[1] = addr.getRaw(true);
		data[2] = cmd;
		dataServer.updateRawData(nviDali, data);
	}
	
	public byte[] sendQueryEx(byte frameType, DaliAddress addr, 
									byte cmd) throws IOException {
		sendCommandEx(frameType, addr, cmd);
		try {
			Thread.sleep(QUERY_DELAY);
		} catch (InterruptedException e) {}
		return readResponse();
	}
	
	/**
	 * Like the base query, this accepts only a reply whose first byte is DALI_DATA and returns its
	 * second byte.
	 */
	public byte queryEx(byte frameType, DaliAddress addr, 
							byte cmd) throws IOException {
		byte data[] = sendQueryEx(frameType, addr, cmd);
		if (data == null || data.length <= 1 || data[0] != DALI_DATA)
			throw new IOException(
						"Invalid response from DALI (addr:" + addr + 
						" data:0x" + 
						NumberUtils.byteArrayToHexString(data) + ")");
		return data[1];
	}
	
	
	/**
		Get error message
	 */
	
	public static String getErrorMessage(byte code) {
		// EOK and unknown codes both yield an empty string, which checkResponse replaces with a
		// generic message.
		switch (code) {
			case ERR_COM:
				return "Communication error";
			
			case OPERATION_RUNNING:
				return "Operation still running (timeout)";
			
			case -1: // adaptor specific
				return "No response";
			
			case EOK: 
				return "";
			default: 	// unknown code
				return "";
		}
	}
	
	
	// API commands

	public synchronized void sendApiCommand(byte cmd, byte data1, byte data2)
			throws IOException {
		byte data[] = new byte[3];
		data[0] = cmd;
		data[1] = data1;
		data[2] = data2;
		dataServer.updateRawData(nviDali, data);
	}
	
	/**
	 * Reads once after a single delay and returns the raw reply without checking its status.
	 */
	public synchronized byte[] sendApiQuery(byte cmd, byte data1, byte data2) 
						throws IOException {
		sendApiCommand(cmd, data1, data2);
		try {
			Thread.sleep(QUERY_DELAY);
		} catch (InterruptedException e) {}
		return readResponse();
	}
	
	/*
		Wait for response from device
		@return If the response status is OPERATION_FINISHED, returns data byte,
			otherwise throws an IOException indicating
			error code 
	 */
	
	public synchronized byte queryApi(byte cmd, byte data1, byte data2) throws IOException {
		// The empty initial array makes checkResponse throw if the loop never runs because
		// QUERY_REPEATS is 0.
		sendApiCommand(cmd, data1, data2);
		byte data[] = new byte[0];
		for (int i=0; i<QUERY_REPEATS; i++) {
			try {
				Thread.sleep(QUERY_DELAY);
			} catch (InterruptedException e) {}
			data = readResponse();
			if (data != null && data.length > 1) {
				// Any other status, such as OPERATION_RUNNING, keeps the loop polling until the
				// repeats run out.
				if (data[0] == OPERATION_FINISHED)
					return data[1];
				// A communication error ends the wait at once; checkResponse throws because the
				// status is not OPERATION_FINISHED.
				if (data[0] == ERR_COM)
					checkResponse(cmd, data1, data2, data);
			}
		}
		// Reaching this line means no finished reply arrived, so checkResponse always throws here.
		checkResponse(cmd, data1, data2, data);
		return 0; // never reachable...
	}
	
	
	protected void checkResponse(byte cmd, byte par1, byte par2,
			byte[] data) throws IOException {
		
		// Only a reply of exactly two bytes that starts with OPERATION_FINISHED passes; otherwise
		// the first byte picks the message, so a timed-out running status reads as a timeout.
		if (data == null || data.length != 2 || data[0] != OPERATION_FINISHED) {
			String message = (data == null || data.length == 0) ? "" : getErrorMessage(data[0]);
			if (message == null || message.length() == 0)
				message="Invalid response from DALI API";
			throw new IOException(message 
					+ " (cmd:" + cmd +
					" data:0x" + NumberUtils.byteToHexString(par1) + 
					NumberUtils.byteToHexString(par2) 
					+ " > data:0x" + 
					NumberUtils.byteArrayToHexString(data) + ")");
		}
	}


	/**
		Wait for response
		@param timeout Time out in milliseconds
		@param response Response to wait for.
		@throws IOException Throws IO exception if given time
			elapsed timeout
	 */
	
	public void waitForResponse(long timeout, 
						byte[] response) throws IOException {
		long t0 = new Date().getTime();
		// A timeout of 0 waits without limit. The sleep happens outside the lock, so other
		// synchronized calls can use the connector between polls.
		while (timeout == 0 || new Date().getTime() - t0 < timeout) {
			try {
				Thread.sleep(QUERY_DELAY);
			} catch (InterruptedException ex) {
			}
			synchronized(this) {
				final byte data[] = readResponse();
				if (data.length == 2 && response.length > 0) {
					if (data[0] == response[0]) {
						// A one-byte pattern matches on the status byte alone; a longer one must
						// also match the second byte.
						if (response.length <= 1 || data[1] == response[1])
							return; 
					}
				}
			}
		}
		throw new IOException("Timeout expired when waiting for 0x" + 
				NumberUtils.byteArrayToHexString(response));
	}

	public byte waitForResponse(long timeout, 
			byte response) throws IOException {
		long t0 = new Date().getTime();
		while (timeout == 0 || new Date().getTime() - t0 < timeout) {
			try {
				Thread.sleep(QUERY_DELAY);
			} catch (InterruptedException ex) {
			}
			synchronized(this) {
				final byte data[] = readResponse();
				// Returns the data byte of the first two-byte reply whose status matches.
				if (data.length == 2 && data[0] == response) {
					return data[1];
				}
			}
		}
		throw new IOException("Timeout expired when waiting for 0x" + 
				NumberUtils.byteToHexString(response));
	}
	
	/**
		Wait until operation is finished
		@param timeout Time out in milliseconds
	 */
	
	public byte[] waitForOperationFinished(long timeout) throws IOException {
		byte data[] = new byte[2];
		long t0 = new Date().getTime();
		while (timeout == 0 || new Date().getTime() - t0 < timeout) {
			try {
				Thread.sleep(QUERY_DELAY);
			} catch (InterruptedException ex) {
			}
			synchronized(this) {
				data = readResponse();
				// Running and CT_NULL statuses are treated as not yet finished; any other two-byte
				// reply, including an error, ends the wait.
				if (data.length == 2 && 
					data[0] != OPERATION_RUNNING &&
					data[0] != CT_NULL) {
					return data;
				}
			}
		}
		Debug.message(this, "Warning: operation timeout elapsed!");
		// On timeout this returns the last reply instead of throwing, so callers pass it to
		// checkResponse to raise the error.
		return data;
	} 
	
	
	/*
		DALI Null - Nop command
	 */
	
	public synchronized void daliNull() throws IOException {
		sendApiCommand(CT_NULL, (byte)0, (byte)0);
	}
	
	public synchronized void daliNullAndWait() throws IOException {
		daliNull();
		// Because waitForOperationFinished skips CT_NULL, clearing the feedback this way keeps the
		// next command's result apart from the previous one.
		waitForResponse(QUERY_REPEATS*QUERY_DELAY, CT_NULL);
	}
	
	public synchronized void daliNetReset() throws IOException {
		sendApiCommand((byte)0x03, (byte)0, (byte)0);
	}

	/*
		Scan network
	  */

	public synchronized void daliNetScan() throws IOException {
		sendApiCommand((byte)0x04, (byte)0, (byte)0);
	}
	
	public synchronized void daliNetRecover() throws IOException {
		sendApiCommand((byte)0x05, (byte)0, (byte)0);
	}
	
	public synchronized byte[] daliDevGroupsGet(DaliAddress addr) 
							throws IOException {
		byte mask[] = new byte[2];
		daliNullAndWait();
		// Selector 0 fills mask[1] and selector 1 fills mask[0], matching the order
		// daliDevGroupSet loads through daliSetReg16, so a mask read here can be written back
		// unchanged.
		mask[1] = queryApi(CT_DEV_CFG_GET, 
					(byte)addr.getShortAddress(), (byte)0);
		daliNullAndWait();
		mask[0] = queryApi(CT_DEV_CFG_GET, 
					(byte)addr.getShortAddress(), (byte)1);
		return mask;
	}



	public synchronized void daliDevGroupSet(DaliAddress addr, 
					byte[] mask) throws IOException {
		daliNullAndWait();
		daliSetReg16(mask);
		daliNullAndWait();
		// The register must already hold the value before CT_DEV_CFG_SET; the selector in data2
		// picks the setting, which is 0 for groups and 2 for the minimum level.
		sendApiCommand(CT_DEV_CFG_SET, (byte)addr.getShortAddress(), (byte)0);
		checkResponse(CT_DEV_CFG_SET, (byte)addr.getShortAddress(), (byte)0, 
						waitForOperationFinished(4*QUERY_REPEATS*QUERY_DELAY));
	}

	public synchronized byte daliDevMinLevelGet(DaliAddress addr) 
							throws IOException {
		daliNullAndWait();
		return queryApi(CT_DEV_CFG_GET, 
					(byte)addr.getShortAddress(), (byte)2);
	}

	public synchronized void daliDevMinLevelSet(DaliAddress addr, 
					byte level) 
						throws IOException {
		daliNullAndWait();
		// Only the second register byte carries the level; the first is set to zero.
		daliSetReg16(new byte[] { (byte)0, level });
		daliNullAndWait();
		sendApiCommand(CT_DEV_CFG_SET, (byte)addr.getShortAddress(), (byte)2);
		checkResponse(CT_DEV_CFG_SET, (byte)addr.getShortAddress(), (byte)2, 
						waitForOperationFinished(4*QUERY_REPEATS*QUERY_DELAY));
	}

	public synchronized byte daliDevPhysicalMinLevelGet(DaliAddress addr) 
							throws IOException {
		daliNullAndWait();
		return queryApi(CT_DEV_CFG_GET, 
					(byte)addr.getShortAddress(), (byte)3);
	}


	public synchronized void daliDevDel(DaliAddress addr) 
							throws IOException {
		daliNullAndWait();
		// The returned data byte is ignored; only the error check in queryApi matters here.
		queryApi(CT_DEV_DEL, (byte)addr.getShortAddress(), (byte)0);
	}


	




	public synchronized void daliDevReplace(DaliAddress addr) 
							throws IOException {
		daliNullAndWait();
		sendApiCommand(CT_DEV_FAILURE, (byte)addr.getShortAddress(), (byte)0);
		// The reply is logged before checking, so a failed replace still leaves its raw status in
		// the debug output.
		byte data[] = waitForOperationFinished(4*QUERY_REPEATS*QUERY_DELAY);
		Debug.message(this, "Replace response: 0x" + NumberUtils.byteArrayToHexString(data));
		checkResponse(CT_DEV_FAILURE, (byte)addr.getShortAddress(), (byte)0, data);
	}
	
	public synchronized byte daliDevStatusGet(DaliAddress addr) 
							throws IOException {
		daliNullAndWait();
		return queryApi((byte)0x0B, (byte)addr.getShortAddress(), (byte)0);
	}

	public synchronized void daliDevWink(DaliAddress addr) 
							throws IOException {
		// Uses the TIMER wink type by default.
		daliDevWink(addr, DaliWinkType.TIMER);
	}

	public synchronized void daliDevWink(DaliAddress addr,
					DaliWinkType type) 
							throws IOException {
		daliNullAndWait();
		queryApi((byte)0x0D, (byte)addr.getShortAddress(), type.getValue());
	}

	public synchronized void daliSetReg16(byte[] dt16) throws IOException {
		// Missing bytes default to zero, so {5} sends data1 5 and data2 0; bytes past the second
		// are ignored.
		byte data1 = 0, data2 = 0;
		if (dt16.length > 0)
			data1 = dt16[0];
		if (dt16.length > 1)
			data2 = dt16[1];
		queryApi(CT_SET_REG16, data1, data2);
	}
	
	public synchronized byte daliDevTypeGet(DaliAddress addr) 
							throws IOException {
		daliNullAndWait();
		return queryApi(CT_DEV_TYPE_GET, 
					(byte)addr.getShortAddress(), (byte)0);
	}
	
}
