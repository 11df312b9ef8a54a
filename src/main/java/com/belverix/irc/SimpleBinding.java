/*
 * Keeps two lists of data points, sources in NVO direction and destinations in NVI direction, and
 * binds each source to each destination. A point is admitted only if it is not already in its list
 * and shares a type string with the first point admitted, held in typeRef. Each point added or
 * removed is mirrored as a "point" child element with a "ref" handle under the binding's XML
 * element. Name, function and category come from the template; the description comes from the spec
 * and falls back to the template.
 */
package com.belverix.irc;

import com.belverix.util.Debug;
import com.belverix.xml.ElementAdapter;
import com.belverix.xml.Walker;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * The class <CODE>SimpleBinding</CODE> binds every source data point
 * to every destination data point of a compatible type.
 */
public class SimpleBinding implements BindingInterface, NvMultiBindInterface {

	XmlDatabase database;
	ElementAdapter spec;
	BindingTemplateInterface template;
	/**
	 * First data point accepted; every later point must match one of its type strings. Reset to
	 * null only when both lists are empty.
	 */
	DataPointInterface typeRef;
	Vector sources = new Vector();
	Vector destins = new Vector();
	
	/**
	 * Constructor.
	 * 
	 * @param database the database this binding belongs to
	 * @param spec the binding specification
	 * @param template the template, this binding is created from.
	 */
	public SimpleBinding(XmlDatabase database, Element spec, BindingTemplateInterface template) {
		this.database = database;
		this.spec = new ElementAdapter(spec);
		this.template = template;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return new StringBuffer().append(getName()).append(" (").append(getFunction()).append(")").toString();
	}
	
	/* (non-Javadoc)
	 * @see com.belverix.irc.BindingInterface#accepts(com.belverix.irc.ObjectInterface)
	 */
	public boolean accepts(ObjectInterface obj) {
		// Object membership is not used by this binding: nothing is accepted, addObject always
		// throws and removeObject does nothing.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.belverix.irc.BindingInterface#addObject(com.belverix.irc.ObjectInterface)
	 */
	public void addObject(ObjectInterface obj) throws IllegalArgumentException {
		throw new IllegalArgumentException("No ObjectInterface is accepted");
	}

	/* (non-Javadoc)
	 * @see com.belverix.irc.BindingInterface#getCategory()
	 */
	public String getCategory() {
		return template.getCategory();
	}

	/* (non-Javadoc)
	 * @see com.belverix.irc.BindingInterface#getDescription()
	 */
	public String getDescription() {
		/* try to read description from binding def. */
		String buf = spec.getText("description");
		// An empty description element in the spec falls back to the template's description.
		if (buf.length() == 0) {
			/* try to read description from template */
			buf = template.getDescription();
		}
		return buf;
	}
	
	/* (non-Javadoc)
	 * @see com.belverix.irc.BindingInterface#getFunction()
	 */
	public String getFunction() {
		return template.getFunction();
	}
	
	/* (non-Javadoc)
	 * @see com.belverix.irc.BindingInterface#getMaximumObjectCount()
	 */
	public int getMaximumObjectCount() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.belverix.irc.BindingInterface#getName()
	 */
	public String getName() {
		return template.getName();
	}
	
	/* (non-Javadoc)
	 * @see com.belverix.irc.BindingInterface#getObjectList()
	 */
	public List getObjectList() {
		return new Vector();
	}
	
	/* (non-Javadoc)
	 * @see com.belverix.irc.BindingInterface#getObjectTemplateList()
	 */
	public List getObjectTemplateList() {
		return new Vector();
	}

	/**
	 * Get the template, this binding uses as a templete.
	 * 
	 * @return a binding template
	 */
	public BindingTemplateInterface getTemplate() {
		return template;
	}
	
	/* (non-Javadoc)
	 * @see com.belverix.irc.BindingInterface#removeObject(com.belverix.irc.ObjectInterface)
	 */
	public void removeObject(ObjectInterface obj) {
	}
	
	/**
	 * Builds the cross product in source-major order, e.g. sources S1,S2 and destinations D1,D2,D3
	 * give six pairs S1-D1, S1-D2, S1-D3, S2-D1 and so on. If either list is empty the result is
	 * empty.
	 */
	public List resolveNvBindList() {
		Vector list = new Vector();
		Iterator src = sources.iterator();
		while (src.hasNext()) {
			DataPointInterface dpSrc = (DataPointInterface)src.next();
			Iterator dst = destins.iterator();
			while (dst.hasNext()) {
				DataPointInterface dpDst = (DataPointInterface)dst.next();
				list.add(new NvBind(dpSrc, dpDst));
			}
		}
		return list;
	}
	
	/**
	 * Set the binding's description.
	 * 
	 * @param desc a description text.
	 */
	public void setDescription(String desc) {
		spec.setText("description", desc);
	}
	
	public void addDataPoint(DataPointInterface point) {
		// The source test runs first, so a point that passes it is never also put in destins.
		if (acceptSource(point)) {
			sources.add(point);
			createPointElement(point);
			// The first accepted point fixes the type that all later points must match.
			if (typeRef == null) typeRef = point;
		}
		else if (acceptDestination(point)) {
			destins.add(point);
			createPointElement(point);
			if (typeRef == null) typeRef = point;
		}
		else {
			Debug.message(this, "addDataPoint failed for: " + point);
		}
	}
	
	public void removeDataPoint(DataPointInterface point) {
		sources.remove(point);
		destins.remove(point);
		removePointElement(point);
		// typeRef is kept while any point remains, even if the removed point was the reference
		// itself, so later points are still checked against the type of that point.
		if ((sources.size() == 0) && (destins.size() == 0)){
			typeRef = null;		// forget the type
		}
	}
	
	public boolean acceptDataPoint(DataPointInterface point) {
		return acceptSource(point) || acceptDestination(point);
	}
	
	public boolean acceptType(DataPointInterface point) {
		return (typeRef == null) || match(typeRef, point);
	}
	
	public boolean acceptSource(DataPointInterface src) {
		// indexOf relies on equals, so a point already in the list is rejected rather than added
		// twice.
		return 	(src.getDirection() == DataPointDirection.NVO) && 
				(sources.indexOf(src) < 0) && acceptType(src);
	}
	
	public boolean acceptDestination(DataPointInterface dst) {
		return 	(dst.getDirection() == DataPointDirection.NVI) && 
				(destins.indexOf(dst) < 0) && acceptType(dst);
	}
	
	/**
	 * Returns the live Vector; changing it directly skips the XML mirroring and the type check.
	 */
	public List getSourceList() {
		return sources;
	}
	
	public List getDestinationList() {
		return destins;
	}
	
	public DataPointInterface getTypeReference() {
		return typeRef;
	}
	
	public DatabaseInterface getDatabase() {
		return database;
	}
	
	/**
	 * True for an empty list; false as soon as any element is not a DataPointInterface or does not
	 * match patt.
	 */
	public static boolean match(DataPointInterface patt, Vector list) {
		boolean matches = true;
		Iterator i = list.iterator();
		while (i.hasNext()) {
			Object obj = i.next();
			matches &= ((obj instanceof DataPointInterface) && match(patt, (DataPointInterface)obj));
		}
		return matches;
	}
	
	public static boolean match(DataPointInterface patt, DataPointInterface point) {
		// Two points are compatible if any one of the four type strings is equal in both, e.g.
		// equal SNVT types match even when their UNVT types differ.
		return 	match(patt.getSnvtType(), point.getSnvtType()) ||
				match(patt.getUnvtType(), point.getUnvtType()) ||
				match(patt.getScptType(), point.getScptType()) ||
				match(patt.getUcptType(), point.getUcptType());
	}
	private static boolean match(String patt, String buf) {
		// A null or empty type string never matches, so two points without any type strings are
		// not compatible.
		if ((patt == null) || (buf == null)) return false;
		if ((patt.length() == 0) || (buf.length() == 0)) return false;
		return patt.equals(buf);
	}

	private void createPointElement(DataPointInterface point) {
		// An existing element with the same ref is reused, so adding a point again does not create
		// a duplicate element.
		Element elem = Walker.getSubElement(spec.element, "point", "ref", point.getHandle());
		if (elem == null) {
			/* point reference does not exist. Create a new element. */
			elem = spec.element.getOwnerDocument().createElement("point");
			spec.element.appendChild(elem);
		}
		/* anyway, set point handle attribute */
		elem.setAttribute("ref", point.getHandle());
	}
	
	private void removePointElement(DataPointInterface point) {
		// Only the element that getSubElement finds for this handle is removed; if none is found
		// the XML is left as it is.
		Element elem = Walker.getSubElement(spec.element, "point", "ref", point.getHandle());
		if (elem != null) {
			spec.element.removeChild(elem);
		}
	}

	/**
	 * Fixed source and destination pair produced by resolveNvBindList; its setters do nothing and
	 * both accept methods return false, so a pair cannot be changed after it is created.
	 */
	private class NvBind implements NvBindInterface {
		
		DataPointInterface source;
		DataPointInterface destination;
		
		public NvBind(DataPointInterface src, DataPointInterface dst) {
			this.source = src;
			this.destination = dst;
		}
		/* (non-Javadoc)
		 * @see com.belverix.irc.NvBindInterface#getDestination()
		 */
		public DataPointInterface getDestination() {
			return destination;
		}

		/* (non-Javadoc)
		 * @see com.belverix.irc.NvBindInterface#getSource()
		 */
		public DataPointInterface getSource() {
			return source;
		}

		/* (non-Javadoc)
		 * @see com.belverix.irc.NvBindInterface#setDestination(com.belverix.irc.DataPointInterface)
		 */
		public void setDestination(DataPointInterface destination) {
		}

		/* (non-Javadoc)
		 * @see com.belverix.irc.NvBindInterface#setSource(com.belverix.irc.DataPointInterface)
		 */
		public void setSource(DataPointInterface source) {
		}

		public boolean isValid() {
			return (source != null) && (destination != null);
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			// A missing endpoint appears as "null" in the text, because StringBuffer appends a
			// null String as that word.
			String src = null, dst = null;
			if (source != null) src = source.getHandle();
			if (destination != null) dst = destination.getHandle();
			return new StringBuffer().append("Bind ").append(src).append(" --> ").append(dst).toString();
		}

		public boolean acceptSource(DataPointInterface src) {
			return false;
		}

		public boolean acceptDestination(DataPointInterface dst) {
			return false;
		}
	}
	
}   // class SimpleBinding
