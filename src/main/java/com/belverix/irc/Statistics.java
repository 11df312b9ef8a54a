package com.belverix.irc;

import com.belverix.lon.ProgramID;
import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The class <CODE>Statistics</CODE> holds the key/value lines of a
 * device statistics report, e.g.
 * 
 * <pre>
 * Http port: 80
 * CPU: 19/170280.9
 * </pre>
 */
public class Statistics {

	public static String PREFIX_DLL = "DLL";
	public static String PREFIX_SD = "SD string";
	public static String PREFIX_SUBBUS = "Subbus";
	public static String PREFIX_ORION = "Orion";
	
	Vector keyOrder = new Vector();
	Properties table = new Properties();
	
	/**
	 * Create a statistics object by parsing the given source.
	 * Use {@link #toString()} to revert to the given source.
	 * 
	 * @param src the source
	 */
	public Statistics(String src) {
		parse(src);
	}

	public Statistics() {
	}
	/**
	 * Parse text.
	 * 
	 * @param src the text to be parsed
	 * @see #toString()
	 */
	public void parse(String src) {
		// Empty lines are skipped because the tokenizer merges consecutive newlines.
		StringTokenizer lines = new StringTokenizer(src, "\n");
		while (lines.hasMoreTokens()) {
			// raw token
			String line = lines.nextToken();
			String key = null, val = null;
			// handle CPU key first
			if (line.startsWith("CPU")) {
				StringTokenizer lex = new StringTokenizer(line, " \t"+":");
				// A trailing token without a partner is dropped.
				while(lex.countTokens() >= 2) {
					key = lex.nextToken();
					val = lex.nextToken();
					keyOrder.add(key);
					table.setProperty(key, val);
				}
				continue;
			}
			else {
				int ddot = line.indexOf(':');
				if (ddot >= 0) {
					key = line.substring(0, ddot);
					val = line.substring(ddot+1).trim();
				}
				else {
					val = line;
					key = line;
				}
			}
			// A repeated key is listed twice in the order but the table keeps only the last value,
			// so toString prints that value twice.
			keyOrder.add(key);
			table.setProperty(key, val);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		Iterator i = keyOrder.iterator();
		while (i.hasNext()) {
			String key = i.next().toString();
			String val = table.getProperty(key);
			// Entries come out in input order, joined by newlines with no trailing newline.
			buf.append(key).append(": ").append(val);
			if (i.hasNext()) buf.append("\n");
		}
		return buf.toString();
	}

	/**
	 * Get the order of properties.
	 * 
	 * @return an iterator over all keys
	 */
	public Iterator getKeyOrder() {
		return keyOrder.iterator();
	}
	
	public int getKeyCount() {
		return keyOrder.size();
	}
	
	/**
	 * Get the property for a key.
	 * 
	 * @param key the property key
	 * @return the property value
	 */
	public String getProperty(String key) {
		return table.getProperty(key);
	}
	
	/**
	 * Get the cpu load from actual statistics.
	 * 
	 * @return cpu load quotient
	 * 
	 * <pre>
	 * CPU: 3/13
	 * </pre>
	 * 
	 * calculates to 3.0 / 13.0
	 */
	public double getCpuLoad() {
		double result = 0.0;
		String prop = getProperty("CPU");
		if (prop != null) {
			StringTokenizer lex = new StringTokenizer(prop, "/");
			if (lex.countTokens() >= 2) {
				// A malformed numerator gives 0.0 and a malformed divisor gives 1.0; "CPU:
				// 19/170280.9" yields about 0.000112.
				double mul = NumberUtils.parseDouble(lex.nextToken(), result);
				double div = NumberUtils.parseDouble(lex.nextToken(), 1.0);
				result = mul/div;
			}
		}
		return result;
	}
	
	/**
	 * Get the supported DLL's as array.
	 * 
	 * @return an array of program IDs
	 */
	public String[] getDllArray() {
		String dlls = getProperty(PREFIX_DLL);
		if (dlls != null) {
			return StringUtils.split(dlls);
		}
		return new String[]{};
	}
	
	/**
	 * Get the DLL array as a dll support object.
	 * 
	 * @return a new dll support object
	 */
	public DllSupport getDllSupport() {
		return new DllSupport(getProperty(PREFIX_DLL));
	}
	
	/** 
	 * Get a subbus support object.
	 * 
	 * @return new subbus support object.
	 */
	public SubbusSupport getSubbusSuppport() {
		return new SubbusSupport(getProperty("Subbus support"));
	}

	public ProgramID getCnipPid() {
		String pid = getProperty("PID CNIP");
		if (pid != null) {
			return new ProgramID(pid);
		}
		return null;
	}
	
	public ProgramID getFtt10Pid() {
		String pid = getProperty("PID FTT10");
		if (pid != null) {
			return new ProgramID(pid);
		}
		return null;
	}
	
	/**
	 * DllSupport holds knownledge about implemented DLL's.
	 */
	public class DllSupport {
		HashSet pids = new HashSet();
		/**
		 * Constructor.
		 * 
		 * @param spec dll specification string
		 */
		public DllSupport(String spec) {
			if (spec != null) {
				String[] dlls = StringUtils.split(spec);
				for (int i = 0; i < dlls.length; i++) {
					pids.add(new ProgramID(dlls[i]));
				}
			}
		}
		
		/**
		 * Check whether the given <CODE>PID</CODE> is supported.
		 * 
		 * @param pid a <CODE>PID</CODE> to be checked
		 * @return <CODE>true</CODE> if <CODE>PID</CODE> is supported
		 * 		otherwise <CODE>false</CODE>.
		 */
		public boolean isSupported(String pid) {
			return pids.contains(new ProgramID(pid));
		}
	}
	
}   // class Statistics
