/*
 * Stand-in for the i.LON binary log library (com.cln.binlog), written from its only caller,
 * com.belverix.irc.project.LoggerOutputBin100. Not the original library.
 */
package com.cln.binlog;

/**
 * One data-point log record, as written by {@link BinLogWriter}.
 */
public interface BinRecord {

	/** @return link to the next record (0 when unused) */
	int getAddrNext();

	/** @return log time in seconds since 1970-01-01 UTC; written as uint32 */
	long getTimeSec();

	/** @return sub-second part of the log time in microseconds */
	int getPadding();

	/** @return point status, 0 meaning no alarm condition */
	short getPointStatus();

	/** @return index of the data point */
	short getPointIndex();

	/** @return source subnet; written as uint8 */
	short getSubnet();

	/** @return source node; written as uint8 */
	short getNode();

	/** @return number of data bytes in the record; it may differ from getData().length */
	short getDataSize();

	/** @return the raw value bytes; null counts as no bytes */
	byte[] getData();
}
