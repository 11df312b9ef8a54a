/*
 * Exposes an occupancy-button object as an index-addressed list of command datapoints, fetched
 * once at construction under the name UCPTbuttonRslOccCmd, whose first raw byte holds the
 * occupancy code. The getters and setters address buttons by index and ignore any index outside
 * the list. Static helpers translate codes to and from their OC_ names.
 */
package com.belverix.ircplugin;

import com.belverix.irc.DataPointInterface;
import com.belverix.irc.ObjectInterface;

import java.util.Vector;

public class OccupancyObjectItem extends AbstractObjectItem {
	
	public OccupancyObjectItem(ObjectInterface item) {
		super(item);
		occCommands = getCpArray("UCPTbuttonRslOccCmd");
	}

	Vector occCommands = new Vector();
	
	public int getButtonCount() {
		return occCommands.size();
	}

	/**
	 * returns one of the OC_xxx values from this class.
	 */
	public int getButtonOccupancy(int index) {
		if (0 <= index && index < occCommands.size()) {
			DataPointInterface cp = (DataPointInterface) occCommands.get(index);
			byte[] data = cp.getRawValue();
			if (data != null && data.length > 0) {
				// The byte is signed, so a stored 0xFF comes back as -1, which is the same as
				// OC_NUL.
				return data[0];
			}
		}
		
		return OC_NUL;
	}
	
	public void setButtonOccupancy(int index, int occ) {
		if (0 <= index && index < occCommands.size()) {
			DataPointInterface cp = (DataPointInterface) occCommands.get(index);
			byte[] data = cp.getRawValue();
			if (data != null && data.length > 0) {
				// Only the first byte is replaced; any further bytes of the raw value are written
				// back unchanged.
				data[0] = (byte) occ;
			} 
			cp.setRawValue(data);
		}
	}
	
	public static final int OC_NUL = -1;
	public static final int OC_NO_MESSAGE = -2;
	public static final int OC_OCCUPIED = 0;
	public static final int OC_UNOCCUPIED = 1;
	public static final int OC_BYPASS = 2;
	public static final int OC_STANDBY = 3;
	
	public static final String[] OC_TABLE = new String[] {
		"OC_OCCUPIED",
		"OC_UNOCCUPIED",
		"OC_BYPASS",
		"OC_STANDBY"
	};

	public static String getName(int occupancy) {
		if (0 <= occupancy && occupancy < OC_TABLE.length) {
			return OC_TABLE[occupancy];
		} else {
			return "OC_NUL";
		}
	}
	
	public static int getValue(String name) {
		if ("OC_NUL".equals(name)) {
			return OC_NUL;
		} else {
			for (int i = 0; i < OC_TABLE.length; i++) {
				if (OC_TABLE[i].equals(name)) {
					return i;
				}
			}
		}
		// Unknown or null names give OC_NO_MESSAGE, a code that getName never maps to; for
		// example, getValue("OC_STANDBY") returns 3.
		return OC_NO_MESSAGE;
	}
}
