/*
 * Holds one function-block definition read from an INI section: a display name, a list of icon
 * names and a fingerprint built from nine properties. The constructor stores the section first
 * because both init steps read it. After construction the section is consulted again only for the
 * name and for raw property data.
 */
package com.belverix.ircplugin;

import com.belverix.util.IniFile;
import com.belverix.util.StringUtils;

import java.util.Vector;

/**
 * Config-Daten eines Funktionsblocks
 */
public class SwitchFunctionItem {
	public SwitchFunctionItem(IniFile.Section section) {
		this.section = section;
		initIconNames();
		initFingerPrint();
	}
	
	String ICON_PREFIX = "SET_";
	IniFile.Section section;
	Vector iconNames = new Vector();
	String fingerPrint = null;

	public String toString() {
		return getName();
	}
	public String getName() {
		// The ENGLISH property is used only when the JVM's user.language is "en" and the property
		// exists; otherwise the section name is returned.
		if ("en".equals(System.getProperty("user.language"))) {
			String name = section.getProperty("ENGLISH");
			if (name != null) return name;
		}
		return section.getName();
	}
	
	private void initIconNames() {
		String input1;
		String input2;
		
		// Index 0 is always SET_ERASE. Non-empty input declarations follow, then a combined icon
		// when both declarations are present; for example, SET_ON and SET_OFF give SET_ONOFF. Two
		// present but empty declarations still add the bare prefix SET_.
		iconNames.add("SET_ERASE");
		input1 = section.getProperty("INPUT1_DECLARATION");
		if (input1 != null && input1.length() > 0) {
			iconNames.add(input1);
		}
		input2 = section.getProperty("INPUT2_DECLARATION");
		if (input2 != null && input2.length() > 0) {
			iconNames.add(input2);
		}
		if (input1 != null && input2 != null) {
			if (input1.startsWith(ICON_PREFIX)) {
				input1 = input1.substring(ICON_PREFIX.length());
			}
			if (input2.startsWith(ICON_PREFIX)) {
				input2 = input2.substring(ICON_PREFIX.length());
			}
			iconNames.add(ICON_PREFIX + input1 + input2);
		}
	}
	public Vector getIconNames() {
		return iconNames;
	}
	public String getIconName(int index) {
		if (0 <= index && index < iconNames.size()) {
			return (String) iconNames.get(index);
		}
		// Out-of-range indexes give an empty string rather than null.
		return "";
	}
	public void initFingerPrint() {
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
		
		// Commas are stripped from each value and the whole string is upper-cased, so upper- and
		// lower-case hex digits yield the same fingerprint.
		fingerPrint = buf.toString().toUpperCase();
	}

	public String getFingerPrint() {
		return fingerPrint; 
	}
	
	public String extractRawData(String propertyName) {
		// Values are hex text; commas separating the bytes are removed here before parsing.
		return StringUtils.omitChars(section.getProperty(propertyName), ",");
	}

}
