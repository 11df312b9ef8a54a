/*
 * Stand-in for the i.LON binary log library (com.cln.graphlog), written from its only caller,
 * com.belverix.irc.project.LoggerOutputBin100. Not the original library.
 */
package com.cln.graphlog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps the binary logs of one data directory in persistent archives: the log
 * {@code <dir>/log<n>.dat} is archived by appending it to {@code <dir>/log<n>.arc}.
 */
public class iLonDataStorage {

	private final File dir;

	public iLonDataStorage(String dir) {
		this.dir = new File(dir);
	}

	/**
	 * Appends all bytes of {@code <dir>/log<n>.dat} to {@code <dir>/log<n>.arc}, creating the
	 * archive if needed; a missing log file does nothing. The log file is not changed.
	 */
	public void updateLogArchive(String n) throws IOException {
		File log = new File(dir, "log" + n + ".dat");
		if (!log.isFile()) {
			return;
		}
		InputStream in = new FileInputStream(log);
		try {
			OutputStream out = new FileOutputStream(new File(dir, "log" + n + ".arc"), true);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
