/*
 * Represents one data point of an extension object. Its name, handle, direction and type names are
 * read from a template element, and per-point state (the dirty flag and the IRC index) is kept in
 * the parent object's point spec element. For CP points, values are read from and written to the
 * parent device's CP file. Reads fall back to the device's template CP file and then to zeros,
 * while other points keep their value only in memory. getValue caches a 0x-prefixed hex string of
 * the raw value.
 */
package com.belverix.irc;

import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;
import com.belverix.util.SyncFlag;
import com.belverix.xml.ElementAdapter;

import java.util.StringTokenizer;

import org.w3c.dom.Element;

public class ExtensionDataPoint
implements DataPointInterface
{
	ExtensionObject parent;
	String handle;
	ElementAdapter template;
	DataPointDirection direction;
	
	
	public ExtensionDataPoint(ExtensionObject parent, Element template)
	{
		this.parent = parent;
		this.template = new ElementAdapter(template);
		this.handle = this.template.getAttribute("handle");
		if (handle==null || handle.trim().length() == 0) this.handle = this.template.getText("name"); // fallback on name
		this.direction = DataPointDirection.getDirection(this.template.getAttribute("type"));
		// Field initializers, including dirty, run before this body, so the flag already exists
		// here.
		initDirty();
	}
	
	public ObjectInterface getParent()
	{
		return parent;
	}
	
	public String toString()
	{
		return getName() + " (" + direction + " " + getTypeSpec() + ")";
	}

	public int hashCode()
	{
		return getHandle().hashCode();
	}

	public DataPointDirection getDirection()
	{
		return direction;
	}
	
	public String getName()
	{
		return template.getText("name");
	}
	
	public String getDescription()
	{
		return template.getText("description");
	}
	
	public String getHandle()
	{
		// With parent "obj" and handle "cp-4" the result is "obj.cp-4".
		if (parent != null) return parent.getHandle() + "." + handle;
		return handle;
	}
	
	public String getNvIndexString()
	{
		StringTokenizer lex = new StringTokenizer(handle, "-");
		// Skips the part before the first '-': "nv-12" gives "12", "a-b-c" gives "b", and a handle
		// without '-' is returned whole.
		if (lex.countTokens() > 1) lex.nextToken();
		if (lex.hasMoreTokens()) return lex.nextToken();
		return "";
	}
	public int getNvIndex()
	{
		// A missing or non-numeric index gives 0.
		return NumberUtils.parseInt(getNvIndexString(), 0);
	}
	
	public String getMemberSpec()
	{
		return template.getAttribute("member");
	}
	
	public String getScptType()
	{
		return template.getText("scpt");
	}
	
	public String getSnvtType()
	{
		return template.getText("snvt");
	}
	
	public String getUcptType()
	{
		return template.getText("ucpt");
	}
	
	public String getUnvtType()
	{
		return template.getText("unvt");
	}
	
	public int getSnvtIndex()
	{
		return NumberUtils.parseInt(template.getAttribute("snvt", "index"), 0);
	}
	
	public String getBaseType()
	{
		return template.getText("bt");
	}
	
	public int getSize()
	{
		return NumberUtils.parseInt(template.getAttribute("bt", "size"), 0);
	}
	
	public String getTypeSpec()
	{
		// User types win over standard ones; UCPT "X" with SNVT "Y" gives "X (Y)", and without a
		// CP type only the NV type is returned.
		String cpt = getUcptType(); if (cpt.length() == 0) cpt = getScptType();
		String nvt = getUnvtType(); if (nvt.length() == 0) nvt = getSnvtType();
		// determine type string
		if (cpt.length() > 0) return cpt + ((nvt.length() > 0) ? " (" + nvt + ")" : "");
		else return nvt;
	}
	
	// XML spec access
	
	private void initDirty()
	{
		if (parent != null)
		{
			Element spec = parent.findPointSpec(handle);
			if (spec != null && spec.hasAttribute("dirty"))
			{
				String buf = spec.getAttribute("dirty");
				// Only "1" or "true" set the flag; any other value clears it.
				dirty.set(buf.equals("1") || buf.equals("true"));
			}
		}
	}
	
	/** Set when data point data has been edited. */
	private SyncFlag dirty = new SyncFlag(false);
	public boolean isDirty() { return dirty.isSet(); }
	public void setDirty(boolean set)
	{
		// The flag and its spec attribute change together under the flag's lock.
		synchronized(dirty)
		{
			dirty.set(set);
			if (parent != null)
			{
				Element spec = parent.getPointSpec(handle);
				// Dirty is stored as "1" and removed rather than written as false.
				if (set) spec.setAttribute("dirty","1");
				else spec.removeAttribute("dirty");
			}
		}
	}

	// Intelligence accessors
	
	private byte[] rawValue = null;
	public byte[] getRawValue()
	{
		// Only CP points re-read the file on each call; other points return the last value set.
		if (direction == DataPointDirection.CP)
		{
			CpFileInterface cpFile = getCpFile();
			if (cpFile != null)
			{
				try { rawValue = cpFile.getRawData(this); }
				catch (IllegalArgumentException ex) { Debug.error(ex); }
			}
		}
		// Falls back to defaults when nothing was read or set.
		if (rawValue == null) rawValue = getDefaultRawValue();
		return rawValue;
	}
	public byte[] getDefaultRawValue()
	{
		if (direction == DataPointDirection.CP)
		{
			DeviceInterface dev = getParentDevice();
			if (dev != null)
			{
				CpFileInterface cpFile = dev.getTemplateCpFile();
				if (cpFile != null)
				{
					try { return cpFile.getRawData(this); }
					catch (IllegalArgumentException ex) { Debug.error(ex); }
				}
			}
		}
		// Non-CP points and failed reads default to zeros of the base-type size.
		return new byte[getSize()];
	}
	public void setRawValue(byte[] value)
	{
		rawValue = value;
		if (direction == DataPointDirection.CP)
		{
			CpFileInterface cpFile = getCpFile();
			if (cpFile != null)
			{
				try
				{
					cpFile.setRawData(this, value);
					// Reading back leaves the cache at exactly the CP size, since the write copies
					// at most that many bytes.
					rawValue = cpFile.getRawData(this);
				}
				catch (IllegalArgumentException iae) { Debug.error(iae); }
			}
		}
		
		// Marks the point dirty even when the CP write failed.
		setDirty(true);
	}

	private String value = null;
	/** Returns a string representation of this data point, using HEX-notation with 0x-prefix. */
	public String getValue()
	{
		// The string is built once and then returned as is until setValue replaces it.
		if (value == null)
		{
			getRawValue();
			value = "0x" + NumberUtils.byteArrayToHexString(rawValue);
		}
		return value;
	}
	
	public void setValue(String value)
	{
		this.value = value;
		
		// Only text with an "x" or "0x" prefix updates the raw value; other strings are kept as
		// text only.
		if (value.startsWith("x") || value.startsWith("0x"))
		{
			// Digits are filled with '0' to two per byte of the size, so size 2 gives four hex
			// digits.
			String hex = StringUtils.fill(value.substring(value.indexOf('x')+1), getSize()*2, '0');
			setRawValue(NumberUtils.parseHexBytes(hex));
		}
	}
	
	/** Returns the datapoint index for IR communication.
	Will not change index in XML template.
	@return IR communication index. Will return -1 if not found in XML template.
	 */
	private static int DEFAULT_IRC_IDX = -1;
	public int getIrcIndex()
	{
		Element spec = parent.findPointSpec(handle);
		if (spec == null) return DEFAULT_IRC_IDX; // default -> not found any
		// An ircidx that does not parse also yields -1.
		return NumberUtils.parseInt(spec.getAttribute("ircidx"), DEFAULT_IRC_IDX);
	}
	
	public void setIrcIndex(int index)
	{
		Element spec = parent.getPointSpec(handle);
		spec.setAttribute("ircidx", "" + index);
	}
	
	protected CommandConnectorInterface getConnector()
	{
		DeviceInterface dev = getParentDevice();
		if (dev == null) return null;
		DatabaseInterface db = dev.getDatabase();
		// Null while the database is offline or missing.
		if (db != null && db.isOnline()) return db.getCommandConnector();
		else return null;
	}
	
	protected CpFileInterface getCpFile()
	{
		DeviceInterface dev = getParentDevice();
		if (dev == null) return null;
		return dev.getCpFile();
	}
	
	protected DeviceInterface getParentDevice()
	{
		// The device is the parent object's parent; null when either link is missing.
		ObjectInterface obj = getParent();
		if (obj == null) return null;
		return obj.getParent();
	}
}
