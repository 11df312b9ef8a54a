/*
 * Wraps a binding template element together with its function name, reads name, category and
 * description from the element, and orders templates by category text followed by name.
 */
package com.belverix.irc;

import com.belverix.xml.ElementAdapter;

import org.w3c.dom.Element;

public class ExtensionBindingTemplate
implements BindingTemplateInterface, Comparable
{
	ElementAdapter template;
	String function;
	
	public ExtensionBindingTemplate(Element template, String function)
	{
		this.template = new ElementAdapter(template);
		this.function = function;
	}
	
	public String toString()
	{
		return getName() + " (" + getFunction() + ")";
	}
	
	public String getCategory()
	{
		return template.getText("category");
	}
	
	public String getDescription()
	{
		return template.getText("description");
	}
	
	public String getFunction()
	{
		return function;
	}
	
	public String getName()
	{
		return template.getText("name");
	}
	
	public String getCompareString()
	{
		// Category and name are joined without a separator, so category "AB" with name "C" sorts
		// like category "A" with name "BC".
		return template.getText("category") + getName();
	}
	
	public int compareTo(Object o)
	{
		if (o instanceof ExtensionBindingTemplate)
		{
			return getCompareString().compareTo(((ExtensionBindingTemplate)o).getCompareString());
		}
		// Objects of any other kind compare as equal.
		return 0;
	}
}
