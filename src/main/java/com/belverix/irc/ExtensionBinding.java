/*
 * Binds concrete objects into slots described by an XML binding template and keeps an XML spec
 * element in step with those assignments. At construction, each template "object" element becomes
 * one or more TemplateObject slots, one per unit of its count attribute, and objects can only be
 * placed in these slots. addObject gives an object to the first empty slot whose lmtype and ref
 * patterns match. That slot's setHolder then updates both the shared objectList and the spec's
 * object tags. resolveNvBindList turns each template nvbind element into a source and a
 * destination data point by looking up slot handles and then the holders' data points.
 */
package com.belverix.irc;

import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;
import com.belverix.xml.ElementAdapter;
import com.belverix.xml.Walker;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class ExtensionBinding
implements BindingInterface
{
	XmlDatabase database;
	ElementAdapter spec;
	ElementAdapter template;
	/**
	 * Kept so getTemplate can return the template object itself, while template holds that
	 * template's element adapter.
	 */
	ExtensionBindingTemplate xBindingTemplate;
	/**
	 * Objects currently held by slots, in the order they were assigned; only
	 * TemplateObject.setHolder changes it, and getObjectList returns it directly.
	 */
	Vector objectList;
	/**
	 * Slots expanded from the template, built by loadTemplateList; its size is the maximum object
	 * count.
	 */
	Vector templateList;
	
	public ExtensionBinding(XmlDatabase database, Element spec, ExtensionBindingTemplate ebTemplate)
	{
		this.database = database;
		this.spec = new ElementAdapter(spec);
		xBindingTemplate = ebTemplate;
		this.template = ebTemplate.template;
		this.objectList = new Vector();
		// Must run after template is set, since slots are built from its object elements.
		loadTemplateList();
	}
	
	public String toString()
	{
		return getName() + " (" + getFunction() + ")";
	}
	
	public boolean accepts(ObjectInterface obj)
	{
		// Objects without a data point list are refused before any matching.
		if (obj==null || obj.getDataPointList()==null) return false;
		// Only still-empty slots count, so an object that fits only occupied slots is refused.
		return (findFittingTemplate(obj) != null);
	}
	
	public void addObject(ObjectInterface obj)
	throws IllegalArgumentException
	{
		// Takes the first empty matching slot in template order; with count 3, slots h[0], h[1]
		// and h[2] fill in that order.
		TemplateObject temp = findFittingTemplate(obj);
		if (temp != null)
		{
			temp.setHolder(obj);
		}
		else
		{
			// Also thrown when every matching slot is already held.
			throw new IllegalArgumentException(obj + " does not match template " + getFunction());
		}
	}
	
	protected TemplateObject findTemplate(String handle)
	{
		Iterator i = templateList.iterator();
		while (i.hasNext())
		{
			TemplateObject temp = (TemplateObject) i.next();
			// Counted slots carry an index suffix, so a lookup needs "h[1]" rather than "h".
			if (handle.equals(temp.getHandle())) return temp;
		}
		return null;
	}
	
	protected TemplateObject findFittingTemplate(ObjectInterface obj)
	{
		Iterator i = templateList.iterator();
		while (i.hasNext())
		{
			TemplateObject temp = (TemplateObject) i.next();
			if (temp.getHolder() == null && temp.match(obj)) return temp;
		}
		return null;
	}
	
	public void removeObject(ObjectInterface obj)
	{
		unhold(obj); // releases the TemplateObject holding obj
		// Removes any spec object tag whose handle equals the object's own handle.
		Element tag = Walker.getSubElement(spec.element, "object", "handle", obj.getHandle());
		if (tag != null) spec.element.removeChild(tag);
	}
	
	protected void unhold(ObjectInterface obj)
	{
		Iterator i = templateList.iterator();
		while (i.hasNext())
		{
			TemplateObject temp = (TemplateObject) i.next();
			// Compares by identity and clears every slot holding obj; setHolder(null) also drops
			// it from objectList and removes that slot's spec tag.
			if (temp.getHolder() == obj) temp.setHolder(null);
		}
	}
	
	// handle := OBJECT-HANDLE '.' DATAPOINT-HANDLE
	protected DataPointInterface resolveDataPoint(String handle)
	{
		// For "pump[1].temp" the parts are "pump[1]" (slot handle) and "temp" (data point handle);
		// any further parts are ignored.
		String[] part = StringUtils.split(handle, ".");
		if (part.length < 2) return null;
		TemplateObject tmp = findTemplate(part[0]);
		if (tmp == null) return null;
		// The slot's own data point gives the expected name, direction and types; the holder's
		// point with that name is returned only if it matches them.
		DataPointInterface dpPatt = tmp.findDataPointHandle(part[1]);
		if (dpPatt == null) Debug.message(this, "Invalid nvbind handle: " + handle);
		else
		{
			ObjectInterface holder = tmp.getHolder();
			if (holder != null)
			{
				DataPointInterface dpRes = holder.getDataPoint(dpPatt.getName());
				if (dpRes == null) Debug.message(this, "Invalid holder of " + tmp);
				else
				{
					if (tmp.match(dpPatt, dpRes)) return dpRes;
					else Debug.message(this, "NV " + dpRes.getName() + " does not match");
				}
			}
		}
		// Null for a short handle, an unknown or empty slot, or a mismatch.
		return null;
	}
	
	public List resolveNvBindList()
	{
		Vector nvBindList = new Vector();
		// Every nvbind element yields one NvBind even when an end fails to resolve, so callers
		// must check isValid.
		Element nvItem = Walker.getSubElement(template.element, "nvbind");
		while (nvItem != null)
		{
			NvBind nvBind = new NvBind();
			nvBind.setSource(resolveDataPoint(nvItem.getAttribute("src")));
			nvBind.setDestination(resolveDataPoint(nvItem.getAttribute("dst")));
			nvBindList.add(nvBind);
			nvItem = Walker.getNextNamesake(nvItem);
		}
		return nvBindList;
	}
	
	public String getDescription()
	{
		String buf = spec.getText("description");
		// Falls back to the template's description when the spec has none.
		if (buf.length() == 0) buf = template.getText("description");
		return buf;
	}
	
	public String getCategory()
	{
		return template.getText("category");
	}
	
	public String getFunction()
	{
		// Function comes from the spec element, while name and category come from the template.
		return spec.getAttribute("function");
	}
	
	public BindingTemplateInterface getTemplate()
	{
		return xBindingTemplate;
	}
	
	public String getName()
	{
		return template.getText("name");
	}
	
	public List getObjectList()
	{
		return objectList;
	}
	
	public void setDescription(String desc)
	{
		spec.setText("description", desc);
	}
	
	public List getObjectTemplateList()
	{
		return this.templateList;
	}
	
	public DatabaseInterface getDatabase()
	{
		return database;
	}
	
	protected void loadTemplateList()
	{
		templateList = new Vector();
		Element item = Walker.getSubElement(template.element, "object");
		while (item != null)
		{
			// A missing or unparsable count means one slot; a count of 0 or less adds none.
			int count = NumberUtils.parseInt(item.getAttribute("count"), 1);
			for (int i=0; i < count; i++)
			{
				TemplateObject tmp = new TemplateObject(this, item);
				// Only counted objects get an index, so count 1 keeps the plain handle and count 2
				// yields h[0] and h[1].
				if (count > 1) tmp.setArrayIndex(i);
				templateList.add(tmp);
			}
			item = Walker.getNextNamesake(item);
		}
	}
	
	public int getMaximumObjectCount()
	{
		return templateList.size();
	}
	
	/**
	 * Slot for one object in the binding: it tests candidate objects against its element's lmtype
	 * and ref regexes and records which object holds it.
	 */
	static class TemplateObject
	extends ExtensionObject
	implements BindingObjectInterface
	{
		ObjectInterface holder;
		int arrayIndex;
		private final ExtensionBinding binding;
		
		public TemplateObject(ExtensionBinding binding, Element spec)
		{
			// Built without a parent; binding gives access to the owning binding's objectList and
			// spec.
			super(null, spec);
			this.binding = binding;
			// -1 marks a slot without an array index.
			this.arrayIndex = -1;
		}
		
		public String toString()
		{
			return getName() + " (H:" + getHandle() + ")";
		}
		
		public void setArrayIndex(int index)
		{
			this.arrayIndex = index;
		}
		
		public String getHandle()
		{
			if (arrayIndex < 0) return super.getHandle();
			return super.getHandle() + "[" + arrayIndex + "]";
		}
		
		public boolean match(ObjectInterface obj)
		{
			boolean result = true;
			if (obj == null) result = false;
			else
			{
				// Pattern.matches must match the whole lm type text, not just a part of it.
				if (template.hasAttribute("lmtype"))
				{
					String regex = template.getAttribute("lmtype");
					result &= Pattern.matches(regex, "" + obj.getLmType());
				}
				
				// A ref pattern requires the object to have a parent; objects without one fail.
				if (template.hasAttribute("ref"))
				{
					if (obj.getParent() != null)
					{
						String regex = template.getAttribute("ref");
						result &= Pattern.matches(regex, obj.getParent().getTemplateRef());
					}
					else result = false;
				}
			}
			return result;
		}
		
		/**
		 * Directions must be equal, and at least one of the SNVT, UNVT, SCPT or UCPT type strings
		 * must be equal.
		 */
		public boolean match(DataPointInterface patt, DataPointInterface point)
		{
			return match(patt.getDirection().toString(), point.getDirection().toString())
				&&	(	match(patt.getSnvtType(), point.getSnvtType())
					||	match(patt.getUnvtType(), point.getUnvtType())
					||	match(patt.getScptType(), point.getScptType())
					||	match(patt.getUcptType(), point.getUcptType())
					);
		}
		
		private boolean match(String patt, String buf)
		{
			if (patt==null || buf==null) return false;
			// Empty strings never match, so two points that both lack a type do not match on it.
			if (patt.length() == 0 || buf.length() == 0) return false;
			return patt.equals(buf);
		}
		
		public void setHolder(ObjectInterface obj)
		{
			// A slot can take a holder only when empty; to change holders, clear it with null
			// first.
			if (holder != null && obj != null)
			{
				throw new IllegalStateException("TemplateDataPoint already has holder");
			}
			// remove old value
			if (holder != null) binding.objectList.remove(holder);
			// add new value
			if (obj != null) binding.objectList.add(obj);
			// set new value
			holder = obj;

			// Update binding spec
			Element tag = Walker.getSubElement(binding.spec.element, "object", "handle", getHandle());
			// Spec tags are keyed by slot handle and store the holder's handle in ref.
			if (tag == null && holder != null) // new tag
			{
				tag = binding.spec.element.getOwnerDocument().createElement("object");
				tag.setAttribute("handle", getHandle());
				tag.setAttribute("ref", holder.getHandle());
				binding.spec.element.appendChild(tag);
			}
			else if (tag != null && holder != null) // update existing tag
			{
				tag.setAttribute("ref", holder.getHandle());
			}
			else if (tag != null && holder == null) // delete existing tag
			{
				binding.spec.element.removeChild(tag);
			}
		}
		
		public ObjectInterface getHolder()
		{
			return holder;
		}
		
		public int indexOfDataPoint(String handle)
		{
			DataPointInterface dp = findDataPointHandle(handle);
			return dataPointList.indexOf(dp);
		}
	}
	
	/**
	 * Pairs a source and a destination data point; either is null when its handle did not resolve.
	 */
	private class NvBind
	implements NvBindInterface
	{
		DataPointInterface source;
		DataPointInterface destination;
		
		public DataPointInterface getDestination()
		{
			return destination;
		}
		
		public void setDestination(DataPointInterface destination)
		{
			this.destination = destination;
		}
		
		public DataPointInterface getSource()
		{
			return source;
		}
		
		public void setSource(DataPointInterface source)
		{
			this.source = source;
		}
		
		public boolean isValid()
		{
			return source != null && destination != null;
		}
		
		public String toString()
		{
			String src = null;
			String dst = null;
			if (source != null) src = source.getHandle();
			if (destination != null) dst = destination.getHandle();
			// Unresolved ends print as null.
			return "Bind " + src + " --> " + dst;
		}
		
		public boolean acceptSource(DataPointInterface src)
		{
			return true;
		}
		
		public boolean acceptDestination(DataPointInterface dst)
		{
			return true;
		}
	}
}
