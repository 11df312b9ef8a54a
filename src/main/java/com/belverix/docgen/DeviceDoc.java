package com.belverix.docgen;

import com.belverix.irc.DataPointDirection;
import com.belverix.irc.DataPointInterface;
import com.belverix.irc.DataServer;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.ExtensionDevice;
import com.belverix.irc.ExtensionDeviceTemplate;
import com.belverix.irc.FileStorage;
import com.belverix.irc.ObjectInterface;
import com.belverix.util.Debug;
import com.belverix.util.StringUtils;
import com.belverix.xml.Loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A tool which generates documentation fragments out of device templates.
 * 
 * The tool accepts the path to a physical device template which will
 * be loaded using com.belverix.irc.FileStorage. The device object will be
 * instantiated with a dummy configuration. The tool then scans the variables
 * and properties of an object and prints them to standard output.
 */
public class DeviceDoc
{
	DeviceInterface device;		// the device object instance
	DataServer dataServer = new DataServer(null);
	
	/**
	 * Creates a new DeviceDoc tool based on an already
	 * instantiated DeviceInterface device.
	 */
	public DeviceDoc(DeviceInterface device)
	{
		this.device = device;
	}

	/**
	 * Creates a new DeviceDoc tool based on an already
	 * loaded device template handed in as ExtensionDeviceTemplate.
	 */
	public DeviceDoc(ExtensionDeviceTemplate template)
	{
		createDevice(template);		
	}

	/**
	 * Creates a new DeviceDoc tool based on a physical device template 
	 * pointed to by the templatePath. 
	 */
	public DeviceDoc(String templatePath) throws IOException
	{
		// Canonical form makes getParent non-null even for a bare relative file name.
		File path = new File(templatePath).getCanonicalFile();
		FileStorage storage = new FileStorage(path.getParent());
		String name = path.getName();
		// The storage is addressed by name without the .xml suffix.
		if (name.endsWith(".xml"))
			name = name.substring(0, name.length()-".xml".length());
		Document xdoc = storage.loadDocument(name);
		createDevice(new ExtensionDeviceTemplate(xdoc.getDocumentElement(),name));
	}

	// creates a new device instance from the given template
	protected void createDevice(ExtensionDeviceTemplate template)
	{
		Loader loader = new Loader();
		// An empty device element acts as a dummy configuration so the template can be
		// instantiated.
		Document xdoc = loader.createDocument();
		Element spec = xdoc.createElement("device");
		this.device = new ExtensionDevice(spec, template);
	}
	
	public ObjectInterface findObject(String handle)
	{
		// Object handles are qualified by the device handle, so callers pass only the local part.
		handle = device.getHandle()+"."+handle;
		for (Iterator i = device.getObjectList().iterator(); i.hasNext(); ) 
		{
			ObjectInterface obj = (ObjectInterface)i.next();
			if (handle.equals(obj.getHandle()))
				return obj;
		}
		
		return null;
	}
	
	/**
	 * Returns the first non-empty one of the snvt, scpt, unvt and ucpt
	 * types of the given dp.
	 */
	public static String extractRootType(DataPointInterface dp)
	{
		String type = dp.getSnvtType();
		if (type==null || type.length()==0)
			type = dp.getScptType();
		if (type==null || type.length()==0)
			type = dp.getUnvtType();
		if (type==null || type.length()==0)
			type = dp.getUcptType();		

		return type;
	}
	
	/**
	 * Returns the range specification of the given DataPoint with '<' and
	 * '>' escaped. A multi-line range is turned into a simplelist.
	 */
	public String extractRange(DataPointInterface dp)
	{
		// Range text is escaped for XML markup and replaced by "-" when absent.
		String range = dataServer.extractRangeFromResource(dp);
		if (range==null || range.length()==0)
			range = "-";
		else
		{
			range = StringUtils.replace(range, '<', "&lt;");
			range = StringUtils.replace(range, '>', "&gt;");
		}
		if (range.indexOf('\n') >= 0) { // list
			StringBuffer buf = new StringBuffer();
			buf.append(createTagBegin("simplelist", "type", "vert"));
			buf.append('\n');
			// Delimiters are returned as tokens so each line break is kept between the members.
			StringTokenizer lex = new StringTokenizer(range, "\n", true);
			while (lex.hasMoreTokens()) 
			{
				String token = lex.nextToken();
				if (token.equals("\n")) {
					buf.append(token);
				} else {
					buf.append("  "+createTag("member", token));					
				}
			}
			buf.append(createTagEnd("simplelist"));
			range = buf.toString(); 
		}
		return range;		
	}
	
	/**
	 * Creates a summary of all dps with the given direction found in object obj.
	 */
	public void exportObjectSummary(ObjectInterface obj, DataPointDirection dir)
	{
		List list = obj.getDataPointList();
		
		// Manual index because consecutive CP points sharing one type spec are collapsed into a
		// single array row and skipped together.
		int i = 0;
		while (i<list.size())
		{
			DataPointInterface dp = (DataPointInterface)list.get(i);
			if (dp.getDirection() == dir)
			{
				String description = dataServer.extractCommentFromResource(dp);
				String name = dp.getName();
				String type = extractRootType(dp);
				
				// handle array (cp) types
				int count = 1;
				// For N consecutive CPs with an equal type spec the row is named like "name[N]",
				// for example "x[3]".
				if (dp.getDirection() == DataPointDirection.CP)
				{
					String tstr = dp.getTypeSpec();
					for (int c=i+1; c<list.size(); ++c)
					{
						DataPointInterface next = (DataPointInterface)list.get(c);
						if (!tstr.equals(next.getTypeSpec()))
							break;
						++count;
					}
					if (count > 1)
						name = name+"["+count+"]";
					// CP rows show the resource name rather than the comment.
					description = dataServer.extractNameFromResource(dp);
				}
				
				System.out.println(createTagBegin("row"));
				System.out.println("  "+createTag("entry", description));				
				System.out.println("  "+createTag("entry", createTag("varname",name)));				
				System.out.println("  "+createTag("entry", createTag("varname",type)));				
				System.out.println(createTagEnd("row"));
				
				// skip arrays
				i += count;
				continue;
			}
			++i;
		}
	}
	
	/**
	 * Creates a summary of all dps with the given direction found in object
	 * with the given handle within the device.
	 */
	public void exportObjectSummary(String handle, DataPointDirection dir)
	{
		ObjectInterface obj = findObject(handle);
		if (obj != null)
			exportObjectSummary(obj, dir);
		else
			System.err.println("Object not found: "+handle);
	}

	/**
	 * Default template for detail lines; main can replace it from a file named by the
	 * nvDetail.pattern property.
	 */
	String nvDetailPattern = "${name} (no pattern)"; 
	
	/**
	 * Creates details of all dps with the given direction found in object obj.
	 */
	public void exportObjectDetails(ObjectInterface obj, DataPointDirection dir)
	{
		List list = obj.getDataPointList();
		
		int i = 0;
		while (i<list.size())
		{
			DataPointInterface dp = (DataPointInterface)list.get(i);
			if (dp.getDirection() == dir)
			{
				String name = dp.getName();
				String type = extractRootType(dp);
				String description = dp.getDescription();
				if (description == null || description.length()==0)
					description = dataServer.extractCommentFromResource(dp);
				String function = dataServer.extractNameFromResource(dp);
				if (function == null || function.length()==0)
					function = description;				
				String unit = dataServer.extractUnitFromResource(dp);
				if (unit == null)
					unit = "";
				String range = extractRange(dp); 

				// The unit is appended in brackets only when non-empty, for example "5 [s]".
				String defValue = dataServer.format(dp, dp.getDefaultRawValue());
				if (unit != null && unit.length()>0)
					defValue = defValue+" ["+unit+"]";
				
				// handle array (cp) types
				int count = 1;
				if (dp.getDirection() == DataPointDirection.CP)
				{
					String tstr = dp.getTypeSpec();
					for (int c=i+1; c<list.size(); ++c)
					{
						DataPointInterface next = (DataPointInterface)list.get(c);
						if (!tstr.equals(next.getTypeSpec()))
							break;
						++count;
					}
					if (count > 1)
						name = name+"["+count+"]";
					// For CPs the resource comment replaces any description set on the point.
					description = dataServer.extractCommentFromResource(dp);
				}
				
				Properties info = new Properties();
				info.setProperty("name", name);
				info.setProperty("short.description", function);
				info.setProperty("long.description", description);
				info.setProperty("root.type", type);
				info.setProperty("value.unit", unit);
				info.setProperty("value.range", range);
				info.setProperty("default.value", defValue);
				
				// Placeholders such as ${name} are filled from the keys set above.
				String fill = StringUtils.expand(nvDetailPattern, info);
				System.out.println(fill);
				
				// skip arrays
				i += count;
				continue;
			}
			++i;
		}
	}
	
	/**
	 * Creates details of all dps with the given direction found in object
	 * with the given handle within the device.
	 */
	public void exportObjectDetails(String handle, DataPointDirection dir)
	{
		ObjectInterface obj = findObject(handle);
		if (obj != null)
			exportObjectDetails(obj, dir);
		else
			System.err.println("Object not found: "+handle);
	}
	
	/**
	 * Exports an objects details using the given method.
	 * The method must accept an ObjectInterface as the only parameter.
	 */
	public void export(ObjectInterface obj, String method)
	{
		// Reflection allows any public one-argument method on this class, for example
		// listVariables or listPropertyDetails, to be picked by name.
		Class me = getClass();
		try {
			Method exec = me.getMethod(method, new Class []{ObjectInterface.class});
			exec.invoke(this, new Object[]{obj});
		}
		catch (NoSuchMethodException nme) {
			System.err.println("No such method: "+method);			
		}
		catch (InvocationTargetException ite) {
			// The cause is the exception thrown inside the invoked method.
			System.err.println("Invocation exception: "+ite.getCause());			
			if (Debug.active) {
				ite.getCause().printStackTrace(System.err);
			}
		}
		catch (Exception ex) {
			System.err.println("Exception: "+ex);
		}
	}
	
	public void listVariables(ObjectInterface obj)
	{
		exportObjectSummary(obj, DataPointDirection.NVI);
		exportObjectSummary(obj, DataPointDirection.NVO);
	}
	
	public void listProperties(ObjectInterface obj)
	{
		exportObjectSummary(obj, DataPointDirection.CP);
	}
	
	public void listVariableDetails(ObjectInterface obj)
	{
		exportObjectDetails(obj, DataPointDirection.NVI);
		exportObjectDetails(obj, DataPointDirection.NVO);
	}
	
	public void listPropertyDetails(ObjectInterface obj)
	{
		exportObjectDetails(obj, DataPointDirection.CP);
	}
	
	public static String createTag(String tagName, String content, boolean linebreak)
	{
		StringBuffer out = new StringBuffer();
		out.append(createTagBegin(tagName));
		if (linebreak)
			out.append('\n');
		out.append(content);
		if (linebreak)
			out.append('\n');
		out.append(createTagEnd(tagName));
		return out.toString(); 
	}
	
	public static String createTag(String tagName, String content)
	{
		return createTag(tagName, content, false);		
	}
		
	public static String createTagBegin(String tagName)
	{
		StringBuffer out = new StringBuffer();
		out.append('<');
		out.append(tagName);
		out.append('>');
		return out.toString(); 
	}

	public static String createTagBegin(String tagName, String attrName, String attrVal)
	{
		StringBuffer out = new StringBuffer();
		out.append('<');
		out.append(tagName);
		out.append(' ');
		out.append(attrName);
		out.append("=\"");
		out.append(attrVal);
		out.append("\">");
		return out.toString(); 
	}
	
	public static String createTagEnd(String tagName)
	{
		StringBuffer out = new StringBuffer();
		out.append("</");
		out.append(tagName);
		out.append('>');
		return out.toString(); 
	}
	
	/**
	 * Reads the file line by line and joins the lines with '\n', with no trailing newline; the
	 * platform default charset is used.
	 */
	public static String loadPattern(String filename) throws IOException
	{
		StringBuffer buf = new StringBuffer();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filename);
			LineNumberReader reader = new LineNumberReader(new InputStreamReader(fis));
			String line = null;
			while ((line = reader.readLine()) != null) 
			{
				if (buf.length() > 0) buf.append('\n');
				buf.append(line);
			}									
		}
		finally {
			if (fis != null) {
				try { fis.close(); } catch (IOException ign) {}
			}
		}
		return buf.toString();
	}
	
	public static void main(String [] args)
	{
		if (args.length > 0)
		{
			try {
				DeviceDoc gen = new DeviceDoc(args[0]);
				
				String pattern = System.getProperty("nvDetail.pattern");
				if (pattern != null)
					gen.nvDetailPattern = loadPattern(pattern);
				
				// Nothing is exported unless object.handle is set; export.method defaults to
				// listVariables.
				String objHandle = System.getProperty("object.handle");
				if (objHandle != null) {
					ObjectInterface obj = gen.findObject(objHandle);
					if (obj != null) {
						gen.export(obj, System.getProperty("export.method", "listVariables"));
					}
					else
						System.err.println("Object not found: "+objHandle);
				}
			}
			catch (IOException ioe) {
				System.err.println("Problem loading device template: "+args[0]);
				System.err.println(ioe);
				// Exit code 1 for load failure, 2 for a missing argument.
				System.exit(1);
			}
		}
		else {
			System.err.println("Provide path to a device template, please.");
			System.exit(2);
		}
	}
	
}
