/*
 * Stand-in for the i.LON binary log library (com.cln.binlog), written from its only caller,
 * com.belverix.irc.project.LoggerOutputBin100. Not the original library. The record layout below
 * is this stand-in's own choice; it is not known to match a real i.LON 100 file.
 */
package com.cln.binlog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes {@link BinRecord}s to a stream, one after the other with no file header.
 * <p>
 * Each record is big-endian (network byte order), 20 header bytes followed by the data:
 * <pre>
 * offset size field       source
 *   0     4   addrNext    int32   getAddrNext()
 *   4     4   timeSec     uint32  getTimeSec()
 *   8     4   usec        int32   getPadding()
 *  12     2   status      int16   getPointStatus()
 *  14     2   pointIndex  int16   getPointIndex()
 *  16     1   subnet      uint8   getSubnet()
 *  17     1   node        uint8   getNode()
 *  18     2   dataSize    int16   getDataSize()
 *  20     n   data        n = dataSize bytes of getData(): cut when longer, padded with
 *                         zero bytes when shorter (or null)
 * </pre>
 */
public class BinLogWriter {

	private final OutputStream out;

	/** @param out the stream to write to; {@link #close()} closes it */
	public BinLogWriter(OutputStream out) {
		this.out = out;
	}

	/** Appends one record. */
	public void writeRecord(BinRecord rec) throws IOException {
		short dataSize = rec.getDataSize();
		byte[] data = rec.getData();
		int have = (data == null) ? 0 : Math.min(data.length, dataSize);
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(rec.getAddrNext());
		d.writeInt((int) rec.getTimeSec());
		d.writeInt(rec.getPadding());
		d.writeShort(rec.getPointStatus());
		d.writeShort(rec.getPointIndex());
		d.writeByte(rec.getSubnet());
		d.writeByte(rec.getNode());
		d.writeShort(dataSize);
		if (have > 0) {
			d.write(data, 0, have);
		}
		for (int i = have; i < dataSize; i++) {
			d.writeByte(0);
		}
		d.flush();
	}

	/** Closes the writer and its stream. */
	public void close() throws IOException {
		out.close();
	}
}
