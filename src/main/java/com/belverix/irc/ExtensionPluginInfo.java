/*
 * Describes one plugin defined in XML: its name, description, command pattern, implementing class
 * name, and device and object reference entries. The match methods test applicability with regular
 * expressions. Devices are matched on their template reference, objects on their parent's template
 * reference and lmtype, and commands on the command pattern. getInstanceFor finds the matching
 * reference element and loads and instantiates the named class. It then sets the database and the
 * device or object as client properties, followed by that element's param entries. Any failure
 * during instantiation is reported as ClassNotFoundException.
 */
package com.belverix.irc;

import com.belverix.util.Debug;
import com.belverix.xml.ElementAdapter;
import com.belverix.xml.Walker;

import java.lang.reflect.Constructor;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Element;

public class ExtensionPluginInfo
	implements PluginInfoInterface
{

	XmlDatabase database;

	ElementAdapter template;

	public ExtensionPluginInfo (XmlDatabase parentDb, Element spec) {
		this.database = parentDb;
		this.template = new ElementAdapter(spec);
	}

	public String toString () {
		return new StringBuffer().append(getName()).append(" (").append(template.getText("class")).append(")").toString();
	}

	public String getName () {
		return template.getText("name");
	}

	public String getDescription () {
		return template.getText("description");
	}

	public String getCommand () {
		return template.getText("command");
	}

	public boolean match (DeviceInterface device) {
		return findDeviceRef(device) != null;
	}

	public boolean match (ObjectInterface obj) {
		return findObjectRef(obj) != null;
	}

	/**
	 * Pattern.matches requires the whole command to match. For example, "show.*" matches "show
	 * all" but "show" does not match "show all".
	 */
	public boolean match (PluginCommand command) {
		String pattern = getCommand();
		return Pattern.matches(pattern, command.getCommand());
	}

	public PluginViewInterface getInstanceFor (DeviceInterface device)
		throws ClassNotFoundException
	{
		
		Element spec = findDeviceRef(device);
		// The class is resolved through the class loader that loaded ExtensionPluginInfo.
		Class type = getClass().getClassLoader().loadClass(template.getText("class"));

		try {
			// The plugin class needs a public no-argument constructor.
			Constructor ctr = type.getConstructor(null);
			Object obj = ctr.newInstance(null);
			// Uses the lazily cached Class object only to build the error message.
			if (!(obj instanceof PluginViewInterface))
				throw new ClassNotFoundException(new StringBuffer().append("Class ").append(obj.getClass()).append(" does not implement ").append((pluginViewInterfaceClass == null) ? (pluginViewInterfaceClass = classForName("com.belverix.irc.PluginViewInterface")) : pluginViewInterfaceClass).toString());
			PluginViewInterface plugin = (PluginViewInterface)obj;
			// These properties are set before putParams, so params are added afterwards.
			plugin.putClientProperty("database", database);
			plugin.putClientProperty("device", device);

			putParams(plugin, spec);
			return plugin;
		}
		catch (Exception ex) {
			// Every exception inside the try block, including the type-check failure above, is
			// rethrown as ClassNotFoundException carrying the original class name and message.
			throw new ClassNotFoundException(new StringBuffer().append(ex.getClass().getName()).append(": ").append(ex.getMessage()).toString());
		}
	}


	public PluginViewInterface getInstanceFor (ObjectInterface objInst)
		throws ClassNotFoundException
	{

		Element spec = findObjectRef(objInst);
		Class type = getClass().getClassLoader().loadClass(template.getText("class"));

		try {
			Constructor ctr = type.getConstructor(null);
			Object obj = ctr.newInstance(null);
			if (!(obj instanceof PluginViewInterface))
				throw new ClassNotFoundException(new StringBuffer().append("Class ").append(obj.getClass()).append(" does not implement ").append((pluginViewInterfaceClass == null) ? (pluginViewInterfaceClass = classForName("com.belverix.irc.PluginViewInterface")) : pluginViewInterfaceClass).toString());
			PluginViewInterface plugin = (PluginViewInterface)obj;
			plugin.putClientProperty("database", database);
			plugin.putClientProperty("object", objInst);

			putParams(plugin, spec);
			return plugin;
		}
		catch (Exception ex) {
			// Unlike the device variant, only the original message is kept.
			throw new ClassNotFoundException(ex.getMessage());
		}
	}


	/**
	 * Each param child turns its name and value attributes into one client property.
	 */
	protected void putParams (PluginViewInterface plugin, Element spec) {
		for (Element item = Walker.getSubElement(spec, "param"); item != null; item = Walker.getNextNamesake(item))
			plugin.putClientProperty(item.getAttribute("name"), item.getAttribute("value"));
	}


	/**
	 * Each device element's ref attribute is a regex tested against the whole template reference,
	 * and the first match wins. A malformed ref is logged and skipped rather than ending the
	 * search.
	 */
	protected Element findDeviceRef (DeviceInterface dev) {
		String tpl = dev.getTemplateRef();
		for (Element item = Walker.getSubElement(template.element, "device"); item != null; item = Walker.getNextNamesake(item)) {
			String ref = item.getAttribute("ref");
			try {
				if (Pattern.matches(ref, tpl))
					return item;
			} catch (PatternSyntaxException ex) { Debug.error(ex); }
		}
		return null;
	}

	protected Element findObjectRef (ObjectInterface obj) {
		String tpl = obj.getParent().getTemplateRef();
		// lmtype is turned into a decimal string so it can be matched by regex. For example, 3
		// becomes "3", which matches an lmtype pattern of "3|4".
		String type = ""+obj.getLmType();
		for (Element item = Walker.getSubElement(template.element, "object"); item != null; item = Walker.getNextNamesake(item)) {
			String ref = item.getAttribute("ref");
			String lmt = item.getAttribute("lmtype");
			try {
				if (Pattern.matches(ref, tpl) && Pattern.matches(lmt, type))
					return item;
			} catch (PatternSyntaxException ex) { Debug.error(ex); }
		}
		return null;
	}




	/**
	 * Static cache, filled on first use in the not-implemented error path.
	 */
	static Class pluginViewInterfaceClass;

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError.
	 */
	static Class classForName (String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException nc) {
			throw new NoClassDefFoundError(nc.getMessage());
		}
	}


}
