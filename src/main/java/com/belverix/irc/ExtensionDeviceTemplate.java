/*
 * Gives read-only access to a device template element: name, category, description, program ID and
 * maximum count. Any cpfile element is parsed once at construction. Templates are ordered and
 * compared by their category text followed by their name text.
 */
package com.belverix.irc;

import com.belverix.util.NumberUtils;
import com.belverix.xml.ElementAdapter;
import com.belverix.xml.Walker;

import org.w3c.dom.Element;

public class ExtensionDeviceTemplate
	implements DeviceTemplateInterface, Comparable
{

	ElementAdapter template;

	ExtensionCpFile cpFile;

	String filename;

	public ExtensionDeviceTemplate (Element template, String filename) {
		this.template = new ElementAdapter(template);
		this.filename = filename;

		Element cpspec = Walker.getSubElement(template, "cpfile");
		// The template's cp file is built with no device, since every device made from this
		// template can share it.
		if (cpspec != null) 
			cpFile = new ExtensionCpFile(null, cpspec);
	}

	public String toString () {
		return new StringBuffer().append(getName()).append(" (").append(getCategory()).append(")").toString();
	}

	public String getDescription () {
		return template.getText("description");
	}

	public String getFilename () {
		return filename;
	}

	public String getName () {
		return template.getText("name");
	}

	public String getCategory () {
		return template.getText("category");
	}

	public String getProgramID () {
		return template.getText("program_id");
	}

	/**
	 * No separator is added, so category "io" and name "dim" give "iodim".
	 */
	public String getCompareString () {
		return new StringBuffer().append(getCategory()).append(getName()).toString();
	}

	public int compareTo (Object o) {
		if (o instanceof ExtensionDeviceTemplate)
			return getCompareString().compareTo(((ExtensionDeviceTemplate)o).getCompareString());
		return 0;
	}

	public boolean equals (Object o) {
		return (o instanceof ExtensionDeviceTemplate) && compareTo(o) == 0;
	}

	public CpFileInterface getCpFile () {
		return cpFile;
	}


	/**
	 * Reads the value through getAttribute("count", "max") and passes 1 as the parse default.
	 */
	public int getMaxCount () {
		return NumberUtils.parseInt(template.getAttribute("count", "max"), 1);
	}

}
