/*
 * Wraps a switch object's datapoints. It summarises their current settings as a fingerprint,
 * overwrites them from a SwitchFunctionItem definition, and reads or writes 16-bit button maps
 * stored as raw datapoint bytes. Definition values arrive as hex text and are parsed into bytes
 * before being saved through the inherited helpers.
 */
package com.belverix.ircplugin;

import com.belverix.irc.DataPointInterface;
import com.belverix.irc.ObjectInterface;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;

import java.util.BitSet;

public class SwitchObjectItem extends AbstractObjectItem {
	public static int MAP_SIZE = 16;

	public SwitchObjectItem(ObjectInterface item) {super(item);}

	/**
	 * Uses the same nine properties, order and separator as SwitchFunctionItem's fingerprint, but
	 * the result is not upper-cased.
	 */
	public String getFingerPrint() {
		StringBuffer buf = new StringBuffer();

		buf.append(extractRawData("UCPTcmdPushFirstEvent"));
		buf.append(';');
		buf.append(extractRawData("UCPTcmdReleaseFirstEvent"));
		buf.append(';');
		buf.append(extractRawData("UCPTcmdHoldFirstEvent"));
		buf.append(';');
		buf.append(extractRawData("UCPTcmdReleaseLong"));
		buf.append(';');
		buf.append(extractRawData("UCPTcmdPushSecondEvent"));
		buf.append(';');
		buf.append(extractRawData("UCPTcmdReleaseSecondEvent"));
		buf.append(';');
		buf.append(extractRawData("UCPTcmdHoldSecondEvent"));
		buf.append(';');
		buf.append(extractRawData("SCPTmaxSendTime"));
		buf.append(';');
		buf.append(extractRawData("UCPTpressTimeThreshold"));
		
		return buf.toString();
	}
	
	/**
	 * Copies twelve values, three more than the fingerprint covers; a value missing from the
	 * definition leaves its datapoint unchanged.
	 */
	public void applyFunction(SwitchFunctionItem fnItem) {
		applyCpFromFunction(fnItem, "UCPTcmdPushFirstEvent");
		applyCpFromFunction(fnItem, "UCPTcmdReleaseFirstEvent");
		applyCpFromFunction(fnItem, "UCPTcmdHoldFirstEvent");
		applyCpFromFunction(fnItem, "UCPTcmdReleaseLong");
		applyCpFromFunction(fnItem, "UCPTcmdPushSecondEvent");
		applyCpFromFunction(fnItem, "UCPTcmdReleaseSecondEvent");
		applyCpFromFunction(fnItem, "UCPTcmdHoldSecondEvent");
		applyCpFromFunction(fnItem, "UCPTpressTimeThreshold");
		applyCpFromFunction(fnItem, "SCPTminSendTime");
		applyCpFromFunction(fnItem, "SCPTmaxSendTime");
		applyCpFromFunction(fnItem, "SCPTmaxOut");
		applyCpFromFunction(fnItem, "UCPTminOut");
	}
	public void applyCpFromFunction(SwitchFunctionItem function, String cpName) {
		String data = function.extractRawData(cpName);
		
		if (data != null) {
			saveRawBytes(cpName, NumberUtils.parseHexBytes(data));
		}
	}
	
	public BitSet extractMap(String cpName) {
		BitSet result = new BitSet();
		
		byte[] data = extractRawBytes(cpName);
		if (data != null) {
			NumberUtils.scanBits(result, data);
		}
		// Null raw data yields an empty map. The result is passed through reverseBits over
		// MAP_SIZE bits, the same step saveMap applies before export.
		return NumberUtils.reverseBits(result, MAP_SIZE);
	}
	
	public void saveMap(String cpName, BitSet map) {
		DataPointInterface cp = item.getDataPoint(cpName);
		if (cp != null) {
			// The current raw value is reused as the export buffer, so its length decides how many
			// bytes receive the map.
			byte[] data = cp.getRawValue();
			BitSet buf = NumberUtils.reverseBits(map, MAP_SIZE);
			NumberUtils.exportBits(buf, data);
			cp.setRawValue(data);
		} else {
			// When the datapoint is absent, nothing is written and only a debug message is logged.
			Debug.message(this, "CP for saveMap() not found: " + cpName);
		}
	}
}
