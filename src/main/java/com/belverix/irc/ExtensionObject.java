/*
 * Models one object of a device, built from an object element of the device template. Its data
 * points come from the point children of the template's interface element. Per-instance values do
 * not live in the template. Location and point overrides are kept in the parent device's instance
 * element, under object, interface and point elements matched by handle. The find methods only
 * read these elements, while the get/set paths create missing ones.
 */
package com.belverix.irc;

import com.belverix.util.NumberUtils;
import com.belverix.xml.ElementAdapter;
import com.belverix.xml.Walker;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;

public class ExtensionObject
	implements ObjectInterface
{

	ExtensionDevice parent;

	/**
	 * Local handle taken from the template's handle attribute. getHandle prefixes it with the
	 * device handle.
	 */
	String handle;

	ElementAdapter template;

	Vector dataPointList;

	protected ExtensionObject (ExtensionDevice parent, Element objTemplate) {
		this.parent = parent;
		this.template = new ElementAdapter(objTemplate);
		this.handle = template.getAttribute("handle");

		loadDataPoints();
	}

	public String toString () {
		return new StringBuffer().append(getName()).append(" (H:").append(getHandle()).append(")").toString();
	}

	public int hashCode () {
		return getHandle().hashCode();
	}

	public String getHandle () {
		// For example, device handle "d1" and object handle "lamp" give "d1.lamp".
		if (parent != null)
			return new StringBuffer().append(parent.getHandle()).append(".").append(handle).toString();
		return handle;
	}

	public String getName () {
		return template.getText("name");
	}

	public String getDescription () {
		return template.getText("description");
	}

	/**
	 * -1 is the parse default when the lmtype attribute is absent or not a number.
	 */
	public int getLmType () {
		return NumberUtils.parseInt(template.getAttribute("lmtype"), -1);
	}

	/**
	 * Reading never adds elements. It returns null when there is no parent or no override element.
	 */
	public String getLocation () {
		if (parent == null)
			return null;

		Element elem = parent.findObjectSpec(handle);
		if (elem == null) 
			return null;

		ElementAdapter spec = new ElementAdapter(elem);
		return spec.getText("location");
	}

	/**
	 * Goes through getObjectSpec, so setting a location adds the object element to the device
	 * instance if it is not already there.
	 */
	public void setLocation (String loc) {
		if (parent == null)
			return;

		Element elem = parent.getObjectSpec(handle);
		ElementAdapter spec = new ElementAdapter(elem);
		spec.setText("location", loc);
	}


	protected void loadDataPoints() {
		dataPointList = new Vector();

		// An object template without an interface element leaves the data point list empty.
		Element list = Walker.getSubElement(template.element, "interface");
		if (list != null) {
			for (Element item = Walker.getSubElement(list, "point"); item != null; item = Walker.getNextNamesake(item))
				dataPointList.add(new ExtensionDataPoint(this, item));
		}
	}


	public List getInputVariableList () {
		return getDataPointList(DataPointDirection.NVI);
	}

	public List getOutputVariableList () {
		return getDataPointList(DataPointDirection.NVO);
	}

	public List getConfigPropertyList () {
		return getDataPointList(DataPointDirection.CP);
	}

	public List getDataPointList () {
		return dataPointList;
	}

	/**
	 * Builds a new Vector on each call, so changing the result does not touch dataPointList.
	 */
	public List getDataPointList (DataPointDirection dir) {
		Vector result = new Vector();

		Iterator i = dataPointList.iterator();
		while (i.hasNext()) {
			DataPointInterface obj = (DataPointInterface)i.next();
			if (dir.equals(obj.getDirection()))
				result.add(obj);
		}
		return result;
	}


	/**
	 * Returns the first point whose name equals the argument, or null. name must not be null.
	 */
	public DataPointInterface getDataPoint (String name) {
		Iterator i = dataPointList.iterator();
		while (i.hasNext()) {
			DataPointInterface obj = (DataPointInterface)i.next();
			if (name.equals(obj.getName()))
				return obj;
		}
		return null;
	}

	/**
	 * Keeps only the text after the last dot, then picks the first point whose handle ends with
	 * "." plus that text. For example, "x.lamp.nvoValue" is reduced to "nvoValue". A handle
	 * without a dot is used whole.
	 */
	public DataPointInterface findDataPointHandle (String handle) {
		int idx = handle.lastIndexOf('.');
		if (idx >= 0)
			handle = handle.substring(idx+1);

		Iterator i = dataPointList.iterator();
		while (i.hasNext()) {
			DataPointInterface obj = (DataPointInterface)i.next();
			if (obj.getHandle().endsWith(new StringBuffer().append(".").append(handle).toString()))
				return obj;
		}
		return null;
	}

	public DeviceInterface getParent () {
		return parent;
	}


	/**
	 * Read-only path: returns null at the first missing level (parent, object, interface or
	 * point).
	 */
	protected Element findPointSpec (String handle) {
		if (parent == null)
			return null;
		Element objSpec = parent.findObjectSpec(this.handle);
		if (objSpec == null)
			return null;
		Element iface = Walker.getSubElement(objSpec, "interface");
		if (iface == null)
			return null;
		return Walker.getSubElement(iface, "point", "handle", handle);
	}

	/**
	 * Creates any missing interface and point elements and gives each new point the requested
	 * handle. Requires a parent device.
	 */
	protected Element getPointSpec (String handle) {
		Element objSpec = parent.getObjectSpec(this.handle);
		Element iface = Walker.getSubElement(objSpec, "interface");
		if (iface == null) {
			iface = objSpec.getOwnerDocument().createElement("interface");
			objSpec.appendChild(iface);
		}

		Element point = Walker.getSubElement(iface, "point", "handle", handle);
		if (point == null) {
			point = iface.getOwnerDocument().createElement("point");
			point.setAttribute("handle", handle);
			iface.appendChild(point);
		}
		return point;
	}


}
