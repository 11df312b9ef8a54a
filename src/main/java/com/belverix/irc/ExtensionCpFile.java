/*
 * Holds the bytes of a device's configuration-property file and reads or writes the slices that
 * belong to single CP data points. The bytes come from hex text in a spec element, or as a copy of
 * a template file. Every successful write turns them back into hex text in the spec and reports
 * the edit to the parent device's database when that database is an EditListener. A CP's slice
 * begins at the offset extracted from its handle and spans the CP's size.
 */
package com.belverix.irc;

import com.belverix.event.EditListener;
import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;
import com.belverix.xml.Walker;

import org.w3c.dom.Element;

public class ExtensionCpFile
implements CpFileInterface
{
	Element spec;
	ExtensionDevice parent;
	ExtensionCpFile template;
	byte[] data;
	
	public ExtensionCpFile(ExtensionDevice parent, Element spec)
	{
		this.parent = parent;
		this.spec = spec;
		load();
	}
	
	/**
	 * A copy gets an array of the template's size, filled from the template's data when it has
	 * any, and has no spec until save asks the parent for one.
	 */
	public ExtensionCpFile(ExtensionDevice parent, ExtensionCpFile template)
	{
		this.parent = parent;
		this.template = template;
		data = new byte[template.getSize()];
		if (template.data != null) System.arraycopy(template.data, 0, data, 0, data.length);
	}
	
	/** Returns the declared size of the CP file.
	 * Prefered is use of set size, then template CP size, then size of data array.
	 */
	protected int getDeclaredSize()
	{
		int size = 0;
		// A size attribute of 0 or one that does not parse counts as absent.
		if (spec != null) size = NumberUtils.parseInt(spec.getAttribute("size"), 0);
		if (size == 0 && template != null) size = template.getSize();
		if (size == 0 && data != null) size = data.length;
		return size;
	}
	
	protected void load()
	{
		String textData = Walker.getText(spec);
		if (textData != null && textData.length() > 0)
		{
			// Without text, data stays null and getSize reports the declared size.
			data = NumberUtils.parseHexBytes(textData);
		}
	}
	
	protected void save()
	{
		if (data != null)
		{
			// A file copied from a template gets its spec from the parent on first save.
			if (spec == null && parent != null) spec = parent.getCpFileSpec();
			if (spec != null) Walker.setText(spec, NumberUtils.byteArrayToHexString(data));
			
			if (parent != null)
			{
				DatabaseInterface db = parent.getDatabase();
				if (db instanceof EditListener)
				{
					((EditListener)db).editPerformed(this);
				}
			}
		}
	}
	
	protected boolean inspectParents(DataPointInterface cp)
	{
		// Missing links in the CP's object-to-device chain are accepted; only a known, different
		// device is refused.
		if (parent==null) return true;
		ObjectInterface obj = cp.getParent();
		if (obj==null) return true;
		DeviceInterface dev = obj.getParent();
		if (dev==null) return true;
		return parent.equals(dev);
	}
	
	protected static int extractOffset(DataPointInterface cp)
	{
		String handle = cp.getHandle();
		if (handle == null) return -1;
		handle = StringUtils.extractExtension(handle, '-');
		// -1 when no number can be parsed, which callers then reject as out of range.
		return NumberUtils.parseInt(handle, -1);
	}
	
	public DeviceInterface getParent()
	{
		return parent;
	}

	public byte[] getRawData()
	{
		if (data == null) return null;
		// Returns a copy, so callers can only change the file bytes through setRawData.
		byte[] buf = new byte[data.length];
		System.arraycopy(data, 0, buf, 0, data.length);
		return buf;
	}

	public byte[] getRawData(DataPointInterface cp)
	throws IllegalArgumentException
	{
		if (data==null) return null;
		if (cp==null || cp.getDirection() != DataPointDirection.CP) throw new IllegalArgumentException("Illegal CP: "+cp);
		if (!inspectParents(cp)) throw new IllegalArgumentException("Parent devices does not match!");
		int offset = extractOffset(cp);
		int size = cp.getSize();
		byte[] result = new byte[size];
		// Example: offset 4 and size 2 in 8 bytes copy bytes 4 and 5, while offset 7 with size 2
		// is out of range.
		if (0 <= offset && offset+size <= data.length)
		{
			System.arraycopy(data,offset,result,0,size);
			return result;
		}
		throw new IllegalArgumentException("Offset out of range: " + offset + " in " + cp);
	}

	public void setRawData(byte[] buf) throws IllegalArgumentException
	{
		int declaredSize = getDeclaredSize();
		// The data is replaced, saved and the edit event sent only when the size matches the
		// declared size.
		if (buf.length != declaredSize) throw new IllegalArgumentException("Given buffer size (" + buf.length + ") does not match CP file size (" + declaredSize + ")");
		data = new byte[declaredSize];
		System.arraycopy(buf, 0, data, 0, declaredSize);
		save();
	}

	public void setRawData(DataPointInterface cp, byte[] buf) throws IllegalArgumentException
	{
		// A file that has no data yet starts from zeros of its declared size, as a copy of a
		// template without data does.
		if (data==null) data = new byte[getDeclaredSize()];
		if (cp==null || cp.getDirection() != DataPointDirection.CP) throw new IllegalArgumentException("Illegal CP: " + cp);
		if (!inspectParents(cp)) throw new IllegalArgumentException("Parent devices does not match!");
		int offset = extractOffset(cp);
		// A shorter buffer writes only its own length, and a longer one is cut to the CP size.
		int size = Math.min(cp.getSize(), buf.length);
		if (0 <= offset && offset+size <= data.length)
		{
			System.arraycopy(buf,0,data,offset,size);
			
			save();
		}
		else throw new IllegalArgumentException("Offset out of range: "+offset+" in "+cp);
	}
	
	public int getSize()
	{ 
		// Until data exists, the size is the declared one.
		if (data==null) return getDeclaredSize();
		return data.length;
	}
}
