/*
 * Represents one device instance as a view over its own XML element, which points to a shared
 * template. Index, description, category, location and neuron ID are read from and written to the
 * instance element, and description and category fall back to the template's values when the
 * instance text is empty. The constructor builds the cp file first and then one ExtensionObject
 * per template object. Objects and cp files later call findObjectSpec, getObjectSpec and
 * getCpFileSpec to read existing override elements or to create them inside the instance element.
 */
package com.belverix.irc;

import com.belverix.util.NumberUtils;
import com.belverix.xml.ElementAdapter;
import com.belverix.xml.Walker;

import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;

public class ExtensionDevice
	implements DeviceInterface
{

	/**
	 * Null when the two-argument constructor is used.
	 */
	XmlDatabase database;

	ElementAdapter spec;

	ExtensionDeviceTemplate template;


	ExtensionCpFile cpFile;

	Vector objectList;


	/**
	 * The template must be set before loadCpFile and loadObjects run, because both read it.
	 */
	public ExtensionDevice (XmlDatabase database, Element spec, ExtensionDeviceTemplate template) {
		this.database = database;
		this.spec = new ElementAdapter(spec);
		this.template = template;

		loadCpFile();
		loadObjects();
	}

	public ExtensionDevice (Element spec, ExtensionDeviceTemplate template) {
		this(null, spec, template);
	}

	public String toString () {
		return new StringBuffer().append(getName()).append(" (H:").append(getHandle()).append(")").toString();
	}

	/**
	 * Hashing depends only on the handle attribute, so two instances with the same handle hash
	 * alike.
	 */
	public int hashCode () {
		return getHandle().hashCode();
	}

	public DatabaseInterface getDatabase () {
		return database;
	}

	public String getHandle () {
		return spec.getAttribute("handle");
	}

	/**
	 * -1 is passed as parseInt's default for an absent or unparsable index attribute.
	 */
	public int getIndex () {
		return NumberUtils.parseInt(spec.getAttribute("index"), -1);
	}

	public void setIndex (int index) {
		// The index is stored as a decimal string, for example 3 becomes "3".
		spec.setAttribute("index", ""+index);
	}

	public String getName () {
		return template.getName();
	}

	public String getDescription () {
		// Empty instance text means the value is not overridden, so the template's value is used.
		String buf = spec.getText("description");
		if (buf.length() == 0)
			buf = template.getDescription();
		return buf;
	}

	public void setDescription (String desc) {
		spec.setText("description", desc);
	}

	public String getCategory () {
		String buf = spec.getText("category");
		if (buf.length() == 0)
			buf = template.getCategory();
		return buf;
	}

	public void setCategory (String cat) {
		spec.setText("category", cat);
	}

	public String getLocation () {
		return spec.getText("location");
	}

	public void setLocation (String loc) {
		spec.setText("location", loc);
	}

	public String getProgramID () {
		return template.getProgramID();
	}

	public String getNeuronID () {
		return spec.getText("neuron_id");
	}

	public void setNeuronID (String nid) {
		spec.setText("neuron_id", nid);
	}

	protected void loadObjects () {
		objectList = new Vector();

		// Walks each "object" element of the template. Objects come from the template, not the
		// instance, so every device made from one template gets the same object set.
		for (Element item = Walker.getSubElement(template.template.element, "object"); item != null; item = Walker.getNextNamesake(item))
			objectList.add(new ExtensionObject(this, item));
	}

	public List getObjectList () {
		return objectList;
	}


	protected void loadCpFile () {
		// A cpfile element in the instance takes precedence. Otherwise the template's cp file is
		// wrapped for this device. With neither, cpFile stays null.
		Element cpSpec = Walker.getSubElement(spec.element, "cpfile");
		if (cpSpec == null) {
			if (template.cpFile != null)
				cpFile = new ExtensionCpFile(this, template.cpFile);
		}
		else
			cpFile = new ExtensionCpFile(this, cpSpec);
	}


	public CpFileInterface getCpFile () {
		return cpFile;
	}


	public CpFileInterface getTemplateCpFile () {
		return template.cpFile;
	}


	/**
	 * Read-only lookup of the instance's object element with a matching handle attribute. Returns
	 * null when there is none and never changes the document.
	 */
	protected Element findObjectSpec (String handle) {
		return Walker.getSubElement(spec.element, "object", "handle", handle);
	}

	/**
	 * Write-side lookup. It creates and appends an empty object element on first use, so later
	 * calls with the same handle return that same element.
	 */
	protected Element getObjectSpec (String handle) {
		Element result = findObjectSpec(handle);
		if (result == null) {
			result = spec.element.getOwnerDocument().createElement("object");
			result.setAttribute("handle", handle);
			spec.element.appendChild(result);
		}
		return result;
	}

	/**
	 * Creates the instance cpfile element on demand, in the same way as getObjectSpec.
	 */
	protected Element getCpFileSpec () {
		Element result = Walker.getSubElement(spec.element, "cpfile");
		if (result == null) {
			result = spec.element.getOwnerDocument().createElement("cpfile");
			spec.element.appendChild(result);
		}
		return result;
	}

	protected Element getDeviceSpec () {
		return spec.element;
	}


	/**
	 * Derived from getCategory, so an instance category override also changes the subbus.
	 */
	public SubbusID getSubbusId () {
		return SubbusID.getID(getCategory());
	}


	/**
	 * The template file name. ExtensionPluginInfo matches its device and object ref patterns
	 * against this string.
	 */
	public String getTemplateRef () {
		return template.getFilename();
	}

}
