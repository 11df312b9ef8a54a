/*
 * Keeps a device-and-binding configuration as an XML document held in a StorageInterface, and
 * exposes it as device, binding, user, plugin, IRC and GUI objects. The config document is read
 * lazily by checkConfig, and device and binding lists are built from its device_list and
 * binding_list elements on first use, with the templates they reference loaded once per name and
 * cached. Edits change both the in-memory lists and the DOM elements behind them, then go through
 * editPerformed, which sets the modified flag and notifies the listeners registered through
 * EditSupport. saveAll writes the document back and clears the flag. Devices should be loaded
 * before bindings, because binding specs are resolved to objects and data points through the
 * object handle index that device loading builds.
 */
package com.belverix.irc;

import com.belverix.event.EditListener;
import com.belverix.event.EditProducer;
import com.belverix.event.EditSupport;
import com.belverix.hex.IntelHexFile;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;
import com.belverix.xml.Walker;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * DatabaseInterface implementation.
 */
public class XmlDatabase
	implements DatabaseInterface, EditListener, EditProducer
{
	public static final String DEFAULT_CONFIG_NAME = "IRC Controller REG IP-1111";

	public XmlDatabase(StorageInterface storage)
	{
		this.storage = storage;
	}

	public XmlDatabase(StorageInterface storage, String configName)
	{
		this.configName = configName;
		this.storage = storage;
	}
	/**
	 * Reads the document only once; later calls keep the in-memory copy, and a fresh load starts
	 * unmodified.
	 */
	private void checkConfig()
		throws IOException
	{
		if (config == null)
		{
			config = storage.loadDocument(configName);
			modified = false;
		}
	}
	/**
	 * Null until something has triggered checkConfig.
	 */
	public Document getDocument()
	{
		return config;
	}
	public String getConfigName()
	{
		return configName;
	}
	public StorageInterface getStorage()
	{
		return storage;
	}
	/**
	 * Pending edits are saved first so the new instance, which reads the config again from
	 * storage, sees them; if saving fails the copy still reflects the last stored state.
	 */
	public DatabaseInterface createCopy()
	{
		if (isModified())
		{
			try
			{
				saveAll();
			}
			catch (IOException ioe)
			{
				Debug.message(this, "IOE creating DB copy: " + ioe);
			}
		}
		return new XmlDatabase(storage, configName);
	}
	/**
	 * Listeners are notified even when source is null, but only a non-null source marks the
	 * database modified.
	 */
	public void editPerformed(Object source)
	{ if (source != null) modified = true; fireEdit(); }
	public void savePerformed(Object source)
	{ if (source != null) modified = false; fireSave(); }
	public boolean isModified() { return modified; }

	EditSupport editSupport = new EditSupport(this);
	public void addEditListener(EditListener listener)
	{ editSupport.addEditListener(listener); }
	public void removeEditListener(EditListener listener)
	{ editSupport.removeEditListener(listener); }
	public void fireEdit() { editSupport.fireEdit(); }
	public void fireSave() { editSupport.fireSave(); }

	/**
	 * Every call discards the previous lists and template cache and rebuilds them in document
	 * order. The maps are created before checkConfig, so a failed read leaves them empty rather
	 * than null.
	 */
	public void loadDevices()
		throws IOException
	{
		deviceList = new Vector();
		objectIndex = new Hashtable();
		usedDeviceTemplates = new Hashtable();
		checkConfig();
		Walker walker = new Walker(config);
		Element list = walker.findElement("device_list");
		Element item = Walker.getSubElement(list, "device");
		while (item != null)
		{
			loadDevice(item, item.getAttribute("ref"));
			item = Walker.getNextNamesake(item);
		}
		Debug.memoryInfo();
	}
	/**
	 * Devices that share a ref share one template object, loaded from storage the first time that
	 * name is seen.
	 */
	protected void loadDevice(Element spec, String name)
		throws IOException
	{
		ExtensionDeviceTemplate template =
			(ExtensionDeviceTemplate)usedDeviceTemplates.get(name);
		if (template == null)
		{
			Debug.message(this, "Loading device template: " + name);
			Document temp = storage.loadDocument(name);
			template = new ExtensionDeviceTemplate(temp.getDocumentElement(),
				name);
			usedDeviceTemplates.put(name, template);
		}
		ExtensionDevice device = new ExtensionDevice(this, spec, template);
		deviceList.add(device);
		indexObjectList(device.getObjectList());
	}
	/**
	 * Handles act as keys, so a later object with the same handle replaces the earlier one in the
	 * index.
	 */
	protected void indexObjectList(List list)
	{
		Iterator i = list.iterator();
		while (i.hasNext())
		{
			ObjectInterface obj = (ObjectInterface)i.next();
			objectIndex.put(obj.getHandle(), obj);
		}
	}
	protected void deindexObjectList(List list)
	{
		Iterator i = list.iterator();
		while (i.hasNext())
		{
			ObjectInterface obj = (ObjectInterface)i.next();
			objectIndex.remove(obj.getHandle());
		}
	}
	/**
	 * Scans every storage entry, reuses cached templates, and keeps only documents whose root
	 * element is "device". Templates loaded here are not added to the cache. Entries that fail to
	 * load are logged and skipped, and sorting needs the templates to be mutually Comparable.
	 */
	public List getDeviceTemplateList()
	{
		String[] list = storage.list();
		Vector result = new Vector();
		for (int i = 0; i < list.length; i++)
		{
			try
			{
				String name = list[i];
				ExtensionDeviceTemplate tpl = null;
				if (usedDeviceTemplates != null)
					tpl = (ExtensionDeviceTemplate)usedDeviceTemplates.get(name);
				if (tpl == null)
				{
					Document doc = storage.loadDocument(name);
					Element root = doc.getDocumentElement();
					if (root.getNodeName().equals("device"))
						tpl = new ExtensionDeviceTemplate(root, name);
				}
				if (tpl != null)
					result.add(tpl);
			}
			catch (IOException ioe)
			{
				Debug.message(this, "Parsing template: " + list[i]);
				Debug.error(ioe);
			}
		}
		Collections.sort(result);
		return result;
	}
	/**
	 * The new spec gets its handle before the device joins deviceList, so the numbering does not
	 * count the device itself. Templates of any other type are routed through the name-based
	 * overload, which loads or reuses an ExtensionDeviceTemplate.
	 */
	public DeviceInterface addDevice(DeviceTemplateInterface tmp)
		throws IOException
	{
		if (tmp instanceof ExtensionDeviceTemplate)
		{
			checkConfig();
			Walker walker = new Walker(config);
			Element list = walker.findElement("device_list");
			Element spec = list.getOwnerDocument().createElement("device");
			spec.setAttribute("ref", tmp.getFilename());
			ExtensionDevice device = new ExtensionDevice(this, spec,
				(ExtensionDeviceTemplate)tmp);
			spec.setAttribute("handle", generateDeviceHandle(device.getCategory()));
			list.appendChild(spec);
			deviceList.add(device);
			indexObjectList(device.getObjectList());
			editPerformed(this);
			return device;
		}
		return addDevice(tmp.getFilename());
	}
	protected DeviceInterface addDevice(String name)
		throws IOException
	{
		ExtensionDeviceTemplate tpl = null;
		// The cache is null until devices have been loaded, so the devices are loaded first.
		if (usedDeviceTemplates == null)
			loadDevices();
		tpl = (ExtensionDeviceTemplate)usedDeviceTemplates.get(name);
		if (tpl == null)
		{
			Debug.message(this, "Loading device template: " + name);
			Document tempdoc = storage.loadDocument(name);
			tpl = new ExtensionDeviceTemplate(tempdoc.getDocumentElement(), name);
			usedDeviceTemplates.put(name, tpl);
		}
		return addDevice(tpl);
	}
	/**
	 * Category needs at least three characters. For category "Input" the prefix is "Inp-"; with
	 * existing handles "Inp-1" and "Inp-4" the maximum is 4 and the result is "Inp-5". Suffixes
	 * are parsed with 0 as the default value.
	 */
	protected String generateDeviceHandle(String category)
	{
		String pre = category.substring(0, 3) + "-";
		int num = 0;
		Iterator i = deviceList.iterator();
		while (i.hasNext())
		{
			DeviceInterface dev = (DeviceInterface)i.next();
			String handle = dev.getHandle();
			if (handle.startsWith(pre))
			{
				int x = NumberUtils.parseInt(handle.substring(pre.length()), 0);
				num = Math.max(num, x);
			}
		}
		return pre + (num + 1);
	}
	/**
	 * The device's objects are also dropped from the index and from every binding. Its DOM spec is
	 * detached even when the device list was never loaded.
	 */
	public void removeDevice(DeviceInterface device)
	{
		if (deviceList != null)
		{
			deviceList.remove(device);
			deindexObjectList(device.getObjectList());
			removeFromBindings(device);
			editPerformed(this);
		}
		if (device instanceof ExtensionDevice)
		{
			ExtensionDevice xdevice = (ExtensionDevice)device;
			xdevice.spec.remove();
		}
	}
	/**
	 * Objects are collected first and removed afterwards, so a binding's object list is not
	 * changed while it is being iterated. Multi-binds also lose any data point whose source or
	 * destination belongs to the device.
	 */
	protected void removeFromBindings(DeviceInterface device)
	{
		List list = getBindingList();
		Iterator b = list.iterator();
		while (b.hasNext())
		{
			BindingInterface bind = (BindingInterface)b.next();
			Vector toRemove = new Vector();
			Iterator o = bind.getObjectList().iterator();
			while (o.hasNext())
			{
				ObjectInterface obj = (ObjectInterface)o.next();
				if (memberOf(device, obj))
					toRemove.add(obj);
			}
			Iterator i = toRemove.iterator();
			while (i.hasNext())
				bind.removeObject((ObjectInterface)i.next());
			if (bind instanceof NvMultiBindInterface)
			{
				NvMultiBindInterface multiBind = (NvMultiBindInterface)bind;
				Iterator n = bind.resolveNvBindList().iterator();
				while (n.hasNext())
				{
					NvBindInterface nvBind = (NvBindInterface)n.next();
					if (memberOf(device, nvBind.getSource()))
						multiBind.removeDataPoint(nvBind.getSource());
					if (memberOf(device, nvBind.getDestination()))
						multiBind.removeDataPoint(nvBind.getDestination());
				}
			}
		}
	}
	/**
	 * An object belongs to a device when its parent equals it; a data point belongs through its
	 * parent object.
	 */
	protected boolean memberOf(DeviceInterface device, ObjectInterface obj)
	{
		return (obj != null && device.equals(obj.getParent()));
	}
	protected boolean memberOf(DeviceInterface device, DataPointInterface dp)
	{
		return (dp != null && memberOf(device, dp.getParent()));
	}
	/**
	 * Swaps with the previous entry. At index 0 or for an unknown device the list stays the same,
	 * but the edit event still fires. The DOM spec is moved separately, so list and document stay
	 * in the same order.
	 */
	public void moveDeviceUp(DeviceInterface device)
	{
		if (deviceList != null)
		{
			int index = deviceList.indexOf(device);
			if (index > 0)
			{
				deviceList.set(index, deviceList.get(index - 1));
				deviceList.set(index - 1, device);
			}
			editPerformed(this);
		}
		if (device instanceof ExtensionDevice)
		{
			ExtensionDevice xdevice = (ExtensionDevice)device;
			xdevice.spec.moveUp();
		}
	}
	/**
	 * Mirror of moveDeviceUp: the last entry or an unknown device leaves the list as it is.
	 */
	public void moveDeviceDown(DeviceInterface device)
	{
		if (deviceList != null)
		{
			int index = deviceList.indexOf(device);
			if (index >= 0 && (index + 1) < deviceList.size())
			{
				deviceList.set(index, deviceList.get(index + 1));
				deviceList.set(index + 1, device);
			}
			editPerformed(this);
		}
		if (device instanceof ExtensionDevice)
		{
			ExtensionDevice xdevice = (ExtensionDevice)device;
			xdevice.spec.moveDown();
		}
	}

	/**
	 * Looking up a handle loads the devices if needed, so a load failure is logged and the lookup
	 * then runs against the empty index.
	 */
	public ObjectInterface findObjectHandle(String handle)
	{
		if (objectIndex == null)
		{
			try
			{
				loadDevices();
			}
			catch (IOException ioe)
			{
				Debug.error(ioe);
			}
		}
		return (ObjectInterface)objectIndex.get(handle);
	}
	/**
	 * The data point handle is whatever extractExtension returns for '.'; when it is shorter than
	 * the whole handle, the rest minus the separator is the object handle. For example, if
	 * "Inp-1.obj.val" yields "val", the object handle is "Inp-1.obj".
	 */
	public DataPointInterface findDataPointHandle(String handle)
	{
		if (handle != null)
		{
			String dpHandle = StringUtils.extractExtension(handle, '.');
			String objHandle = handle;
			if (objHandle.length() > dpHandle.length())
				objHandle = handle.substring(0, handle.length() - dpHandle.length() - 1);

			ObjectInterface obj = findObjectHandle(objHandle);
			if (obj != null)
				return obj.findDataPointHandle(dpHandle);
		}
		return null;
	}
	/**
	 * Tries the template ref with ".nxe" and, if opening that throws, with ".NXE"; an IOException
	 * from the second attempt propagates. The stream is always closed, and errors on closing are
	 * ignored.
	 */
	public IntelHexFile findDeviceApplication(DeviceInterface dev)
		throws IOException
	{
		IntelHexFile hex = null;
		InputStream is = null;
		String name = dev.getTemplateRef();
		try
		{
			try
			{
				is = storage.getInputStream(name + appExtension);
			}
			catch (IOException e)
			{
			is = storage.getInputStream(name + appExtension.toUpperCase());
			}
			if (is != null)
				hex = new IntelHexFile(is);
		}
		finally
		{
			try
			{
				if (is != null)
					is.close();
			}
			catch (IOException e)
			{
				// ignore close failure
			}
		}
		return hex;
	}
	public void loadBindings()
		throws IOException
	{
		bindingList = new Vector();
		usedBindingTemplates = new Hashtable();
		checkConfig();
		Walker walker = new Walker(config);
		Element list = walker.findElement("binding_list");
		Element item = Walker.getSubElement(list, "binding");
		while (item != null)
		{
			loadBinding(item);
			item = Walker.getNextNamesake(item);
		}
	}
	/**
	 * Binding templates are cached by function name, just as device templates are cached by ref.
	 */
	protected void loadBinding(Element spec)
		throws IOException
	{
		final String function = spec.getAttribute("function");
		ExtensionBindingTemplate template =
			(ExtensionBindingTemplate)usedBindingTemplates.get(function);
		if (template == null)
		{
			Debug.message(this, "Loading binding template: " + function);
			Document tempdoc = storage.loadDocument(function);
			template = new ExtensionBindingTemplate(tempdoc.getDocumentElement(), function);
			usedBindingTemplates.put(function, template);
		}
		BindingInterface binding = createBindingInstance(spec, template);
		bindingList.add(binding);

		if (binding instanceof ExtensionBinding)
		{
			// Each object element is bound to the template slot named by its handle attribute.
			// Refs that resolve to no object, unknown slots and rejected holders are logged and
			// skipped rather than aborting the load.
			Element obj = Walker.getSubElement(spec, "object");
			while (obj != null)
			{
				final String ref = obj.getAttribute("ref");
				Debug.message(this, "addObject: " + ref);
				ObjectInterface instance = findObjectHandle(ref);
				if (instance != null)
				{
					try
					{
						final String handle = obj.getAttribute("handle");
						BindingObjectInterface temp = ((ExtensionBinding)binding).findTemplate(handle);
						if (temp != null)
							temp.setHolder(instance);
						else
							Debug.message(this, "Warning - binding template object not found:" + handle);
					}
					catch (IllegalArgumentException ex)
					{
						Debug.message(this, "Warning: " + ex.getMessage());
					}
				}
				else
					Debug.message("Object handle not found: " + ref);
				obj = Walker.getNextNamesake(obj);
			}
		}
		else if (binding instanceof SimpleBinding)
		{
			// Simple bindings instead hold data points, looked up by their full dotted handle.
			Element point = Walker.getSubElement(spec, "point");
			while (point != null)
			{
				final DataPointInterface dp = findDataPointHandle(
					point.getAttribute("ref"));
				if (dp != null)
					((SimpleBinding)binding).addDataPoint(dp);
				else
					Debug.message(this, "Warning data point not found: " +
						point.getAttribute("ref"));
				point = Walker.getNextNamesake(point);
			}
		}
	}
	/**
	 * May return null if loading failed before the list was created; loadDevices creates the list
	 * before reading, so normally an empty list results.
	 */
	public List getDeviceList()
	{
		if (deviceList == null)
		{
			try
			{
				loadDevices();
			}
			catch (IOException ioe)
			{
				Debug.error(ioe);
			}
		}
		return deviceList;
	}
	/**
	 * Category matches by prefix, so "Inp" selects both "Input" and "Inp2" devices.
	 */
	public List getDeviceList(String category)
	{
		getDeviceList();
		Vector result = new Vector();
		Iterator i = deviceList.iterator();
		while (i.hasNext())
		{
			DeviceInterface dev = (DeviceInterface)i.next();
			if (dev.getCategory().startsWith(category))
				result.add(dev);
		}
		return result;
	}
	public List getBindingList()
	{
		if (bindingList == null)
		{
			try
			{
				loadBindings();
			}
			catch (IOException ioe)
			{
				Debug.error(ioe);
			}
		}
		return bindingList;
	}
	/**
	 * Only the main config is written; the users document is saved through saveUserIdentity.
	 */
	public void saveAll()
		throws IOException
	{
		Debug.message(this, "Saving database");
		storage.saveDocument(configName, config);
		savePerformed(this);
	}
	/**
	 * Unlike the device variant this uses no cache and parses every storage entry each time,
	 * keeping those whose root is "binding".
	 */
	public List getBindingTemplateList()
	{
		String[] list = storage.list();
		Vector result = new Vector();
		for (int i = 0; i < list.length; i++)
		{
			try
			{
				Document doc = storage.loadDocument(list[i]);
				Element root = doc.getDocumentElement();
				if (root.getNodeName().equals("binding"))
					result.add(new ExtensionBindingTemplate(root, list[i]));
			}
			catch (IOException ioe)
			{
				Debug.message(this, "Expecting template: " + list[i]);
				Debug.error(ioe);
			}
		}
		Collections.sort(result);
		return result;
	}
	/**
	 * The binding list is loaded before the spec is attached, so a first load does not read the new
	 * spec as well.
	 */
	public BindingInterface createBinding(BindingTemplateInterface tmp)
		throws IOException
	{
		if (tmp instanceof ExtensionBindingTemplate)
		{
			checkConfig();
			Walker walker = new Walker(config);
			Element list = walker.findElement("binding_list");
			Element spec = list.getOwnerDocument().createElement("binding");
			spec.setAttribute("function", tmp.getFunction());
			if (bindingList == null)
			{
				loadBindings();
			}
			list.appendChild(spec);
			BindingInterface binding = createBindingInstance(spec, tmp);
			bindingList.add(binding);
			editPerformed(this);
			return binding;
		}
		return createBinding(tmp.getFunction());
	}
	/**
	 * If the template cache is null, loadBindings runs before the new spec is appended, so the
	 * spec is not read as an existing binding as well.
	 */
	protected BindingInterface createBinding(String function)
		throws IOException
	{
		checkConfig();
		Walker walker = new Walker(config);
		Element list = walker.findElement("binding_list");
		Element spec = list.getOwnerDocument().createElement("binding");
		spec.setAttribute("function", function);
		ExtensionBindingTemplate xtemp = null;
		if (usedBindingTemplates == null)
			loadBindings();
		xtemp = (ExtensionBindingTemplate)usedBindingTemplates.get(function);
		if (xtemp == null)
		{
			Debug.message(this, "Loading binding template: " + function);
			Document template = storage.loadDocument(function);
			xtemp = new ExtensionBindingTemplate(template.getDocumentElement(), function);
			usedBindingTemplates.put(function, xtemp);
		}
		BindingInterface binding = createBindingInstance(spec, xtemp);
		list.appendChild(spec);
		if (bindingList == null)
		{
			loadBindings();
		}
		bindingList.add(binding);
		editPerformed(this);
		return binding;
	}
	/**
	 * The category "nv bind", in any case, selects SimpleBinding; any other category requires tmp
	 * to be an ExtensionBindingTemplate, or the cast throws ClassCastException.
	 */
	protected BindingInterface createBindingInstance(Element spec,
		BindingTemplateInterface tmp)
	{
		BindingInterface binding;
		if (tmp.getCategory().equalsIgnoreCase("nv bind"))
			binding = new SimpleBinding(this, spec, tmp);
		else
			binding = new ExtensionBinding(this, spec,
				(ExtensionBindingTemplate)tmp);
		return binding;
	}
	/**
	 * The DOM spec is detached even when the binding list was never loaded.
	 */
	public void removeBinding(BindingInterface bind)
	{
		if (bindingList != null)
		{
			bindingList.remove(bind);
			editPerformed(this);
		}
		if (bind instanceof ExtensionBinding)
		{
			ExtensionBinding xbind = (ExtensionBinding)bind;
			xbind.spec.remove();
		}
		else if (bind instanceof SimpleBinding)
		{
			SimpleBinding sbind = (SimpleBinding)bind;
			sbind.spec.remove();
		}
	}
	/**
	 * On a load failure the field stays null, so the next call tries again.
	 */
	public UserIdentityInterface getUserIdentity()
	{
		if (userIdentity == null)
		{
			try
			{
				Document doc = storage.loadDocument("users");
				userIdentity = new XmlUserIdentity(this, doc.getDocumentElement());
			}
			catch (IOException ioe)
			{
				Debug.error(ioe);
			}
		}
		return userIdentity;
	}
	protected void saveUserIdentity()
		throws IOException
	{
		if (userIdentity != null)
			storage.saveDocument("users",
				userIdentity.spec.element.getOwnerDocument());
	}
	/**
	 * The list is assigned before loading, so after an IOException the partly filled list is kept
	 * and the document is not read again.
	 */
	public List getPluginInfoList()
	{
		if (pluginInfoList == null)
		{
			try
			{
				pluginInfoList = new Vector();
				Document doc = storage.loadDocument("plugins");
				Element root = doc.getDocumentElement();
				Element item = Walker.getSubElement(root, "plugin");
				while (item != null)
				{
					pluginInfoList.add(new ExtensionPluginInfo(this, item));
					item = Walker.getNextNamesake(item);
				}
			}
			catch (IOException ioe)
			{
				Debug.error(ioe);
			}
		}
		return pluginInfoList;
	}
	/**
	 * With the serial port enabled, the serial connector is wrapped in a TCP/IP connector. A
	 * missing serial class or any other failure falls through to a plain TCP/IP connection on the
	 * configured host and port. The result is null only when the config has no irc element.
	 */
	public CommandConnectorInterface getCommandConnector()
	{
		getIrcConfig();
		if (ircConfig == null) {
			return null;
		}
		if (ircConfig.isSerialPortEnabled())
		{
			try
			{
				SerialMultiConnector serial = new SerialMultiConnector(
						ircConfig.getSerialPortName());
				return new TcpipCommandConnector(serial);
			}
			catch (NoClassDefFoundError err)
			{
				Debug.message(this, err + "\n" +
					"Missing Java Communication extension?");
			}
			catch (Exception ex) {
				Debug.error(ex);
			}
		}
		return new TcpipCommandConnector(ircConfig.getAddressHost(),
				ircConfig.getAddressPort());
	}
	public boolean isOnline()
	{
		return getOnlineMonitor().isOnline();
	}
	/**
	 * A new monitor is started on its own thread when none exists or the previous one has stopped.
	 */
	public OnlineMonitor getOnlineMonitor()
	{
		if (onlineMonitor == null || !onlineMonitor.isRunning())
		{
			onlineMonitor = new OnlineMonitor(this);
			new Thread(onlineMonitor).start();
		}
		return onlineMonitor;
	}
	/**
	 * Null while the config has no irc element; the lookup is then retried on every call.
	 * getGuiConfig behaves the same way for the gui element.
	 */
	public IrcConfigInterface getIrcConfig()
	{
		if (ircConfig == null)
		{
			try
			{
				checkConfig();
				Element root = config.getDocumentElement();
				Element irc = Walker.getSubElement(root, "irc");
				if (irc != null)
					ircConfig = new XmlIrcConfig(this, irc);
			}
			catch (IOException ioe)
			{
				Debug.error(ioe);
			}
		}
		return ircConfig;
	}
	public GuiConfigInterface getGuiConfig()
	{
		if (guiConfig == null)
		{
			try
			{
				checkConfig();
				Element root = config.getDocumentElement();
				Element gui = Walker.getSubElement(root, "gui");
				if (gui != null)
					guiConfig = new XmlGuiConfig(this, gui);
			}
			catch (IOException ioe)
			{
				Debug.error(ioe);
			}
		}
		return guiConfig;
	}

	/**
	 * Source is changed in place: matched items are removed from it, and what remains is appended
	 * in its original order. For source [A,B,C] and order [C,X,A] the result is [C,A,B]; X and
	 * repeated entries in order are ignored.
	 */
	protected static Vector synchronizeOrder(final Vector source,
		final List order)
	{
		final Vector result = new Vector(source.size());
		Iterator i = order.iterator();
		while (i.hasNext())
		{
			final Object item = i.next();
			if (source.contains(item))
			{
				source.remove(item);
				result.add(item);
			}
		}
		// Append items not named in the order
		result.addAll(source);
		return result;
	}
	/**
	 * After the list is reordered, every device spec is detached and then appended again in the
	 * new order, so the document's device_list matches deviceList. Only ExtensionDevice entries
	 * have specs to move.
	 */
	public void synchronizeDeviceOrder(List order)
	{
		getDeviceList();
		if (deviceList.size() != order.size())
			Debug.message(this, "Warning: order size (" + order.size() +
				") differs from device list size (" + deviceList.size() + ")!");
		deviceList = synchronizeOrder(deviceList, order);
		Walker walker = new Walker(config);
		final Element list = walker.findElement("device_list");
		list.getChildNodes();
		Iterator i = deviceList.iterator();
		while (i.hasNext())
		{
			final Object item = i.next();
			if (item instanceof ExtensionDevice)
			{
				final ExtensionDevice dev = (ExtensionDevice)item;
				list.removeChild(dev.getDeviceSpec());
			}
		}
		i = deviceList.iterator();
		while (i.hasNext())
		{
			final Object item = i.next();
			if (item instanceof ExtensionDevice)
			{
				final ExtensionDevice dev = (ExtensionDevice)item;
				list.appendChild(dev.getDeviceSpec());
			}
		}
		editPerformed(this);
	}

	StorageInterface storage;
	Document config;
	/**
	 * Replaced when the two-argument constructor is used.
	 */
	String configName = DEFAULT_CONFIG_NAME;
	/**
	 * Extension of the application image looked up next to a device template; an upper-case form
	 * is tried as a fallback.
	 */
	String appExtension = ".nxe";
	boolean modified = false;
	OnlineMonitor onlineMonitor;
	/**
	 * Both template caches are null until the first load of devices or bindings; code paths that
	 * need them check for null and load first.
	 */
	Hashtable usedDeviceTemplates;
	Hashtable usedBindingTemplates;
	Vector deviceList;
	Vector bindingList;
	/**
	 * Maps object handles to objects for every loaded device; it is kept in step with deviceList
	 * on add and remove.
	 */
	Hashtable objectIndex;
	XmlUserIdentity userIdentity;
	XmlIrcConfig ircConfig;
	XmlGuiConfig guiConfig;
	Vector pluginInfoList;
}
