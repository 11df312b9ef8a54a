/*
 * Lays out and draws an SVG text or tspan element as a tree of runs. Building the shape reads
 * position, font and anchor, then walks the child nodes. Element children become nested SvgText
 * objects and non-blank text nodes become strings, both stored in spans in document order; the
 * stored shape is the union of the runs' bounds. Painting walks spans the same way, passing a pen
 * position into each nested span and taking back where it stopped. Each run therefore starts where
 * the previous one ended, unless it has its own x or y.
 */
package com.belverix.svg;

import com.belverix.util.Debug;
import com.belverix.util.StringUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * All fields here are set by buildShape while the superclass constructor runs, so they must stay
 * without initializers; an initializer would run afterwards and overwrite them.
 */
public class SvgText extends SvgShape
	{
	/*
	<text x="206.2" y="305.48" style="font-family:PMingLiU; writing-mode:tb; glyph-orientation-vertical:0; font-size:24;fill-rule:evenodd">
	<tspan style="font-family:Tahoma;font-size:15.2399998">
		<tspan y="208" style="font-family:Arial">A</tspan>
	</tspan>
	</text>
	*/
	int alignment;
	/**
	 * Set only when x or y is present; it then replaces the position passed in from the parent.
	 */
	Point2D absCoords;
	/**
	 * dx/dy offset, added to whichever position is in force.
	 */
	Point2D relCoords;
	Font font;
	Vector spans;	// either String (Text.getNodeValue) or SvgText

	public SvgText(Element spec) { this(null,spec); }
	public SvgText(SvgElement parent, Element spec) { super(parent,spec); }

	public Shape getShape()		{ return shape; }

	/**
	 * create text element
	 */
	public static SvgText createText(float x, float y, float fontSize, String fontFamily, String text)
		{
		// Wraps a detached DOM element, e.g. (10, 20, 12, "Serif", "Hi") gives x="10.0", y="20.0"
		// and style "font-family:Serif; font-size:12.0"; returns null only if no DocumentBuilder
		// can be made.
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document tempDoc = builder.newDocument();
			Element spec = tempDoc.createElement("text");
			spec.setAttribute("x",""+x);
			spec.setAttribute("y",""+y);
			spec.setAttribute("style","font-family:"+fontFamily+"; font-size:"+fontSize);
			Text child = tempDoc.createTextNode(text);
			spec.appendChild(child);
			return new SvgText(spec);
			}
		 catch (ParserConfigurationException e) 
		 	{ return null; }
		}

	// shape:

	public String toString()
		{
		// Joins the runs with '+', nested spans printing their own runs, e.g. text "A" followed by
		// a tspan "B" prints A+B.
		if (spans == null)
			return getClass().getName();
		StringBuffer buf = new StringBuffer();
		Iterator i = spans.iterator();
		while ( i.hasNext())
			{
			Object item = i.next();
			buf.append(item);
			if (i.hasNext())
				buf.append('+');
			}
		return buf.toString();
		}

	protected Shape buildShape()
		{
		// text and tspan share the same builder; any other name gets no shape and no spans.
		String name = spec.getNodeName();
		if ( name.equals("text"))	return buildText();
		if ( name.equals("tspan"))	return buildTSpan();

		Debug.message(this, "Text not implemented for: "+name);
		return null;
		}
	protected Rectangle2D buildText()
		{
		buildTextAttributes();
		spans = new Vector();
		for ( Node item=spec.getFirstChild(); item!=null; item=item.getNextSibling())
			{
			if (item instanceof Element)
				{
				// A child is kept only if it ended up with at least one run, so blank tspans and
				// elements that are not text or tspan (whose spans stays null) are dropped.
				SvgText child = new SvgText(this,(Element)item);
				if (child.spans != null && child.spans.size() > 0)
					spans.add(child);
				}
			else if (item instanceof Text)
				{
				try	{
					String text = item.getNodeValue();
					if (text != null && text.trim().length() > 0)
						{
						// Whitespace-only nodes are skipped; for the rest, tabs and line breaks
						// are removed while spaces stay.
						text = StringUtils.omitChars( text, "\t\n\r");
						spans.add(text);
						}
					}
				catch ( DOMException ex ) { Debug.error(ex); }
				}
			}
		// The layout starts from absCoords, which is null when the element has no x or y.
		return computeBounds(absCoords);
		}
	protected Rectangle2D buildTSpan()
		{
		return buildText();
		}

	// members...

	public boolean shouldAlign()
		{
		// True when at least one run is plain text; a span holding only nested spans leaves
		// anchoring to them.
		boolean should = false;
		Iterator i = spans.iterator();
		while ( i.hasNext())
			{
			Object item = i.next();
			should |= !(item instanceof SvgText);
			}
		return should;
		}
	public boolean isSimple()
		{
		if (spans.size() == 1)
			return !(spans.get(0) instanceof SvgText);
		else
			return false;
		}
	protected void buildTextAttributes()
		{
		if ( hasAttribute("x") || hasAttribute("y"))		absCoords = new Point2D.Double(getLength("x"),getLength("y"));
		if ( hasAttribute("dx") || hasAttribute("dy"))	relCoords = new Point2D.Double(getLength("dx"),getLength("dy"));
	
		String fontFamily = getAttribute("font-family");
		int    fontStyle  = SimpleStyle.parseFontStyle(getAttribute("font-style")) | SimpleStyle.parseFontWeight(getAttribute("font-weight"));
		float  fontSize   = (float)getLength("font-size");
		// Created at size 1 and then derived with the float size, because the Font constructor
		// takes an int size; 15.24 keeps its fraction this way.
		font = new Font( fontFamily, fontStyle, 1);
		font = font.deriveFont(fontSize);
		// Anchor codes as used below: 0 start, 1 middle, 2 end.
		alignment = SimpleStyle.parseTextAnchor(getAttribute("text-anchor"));
	
		if ( fillPaint == null)
			fillPaint = Color.black;
		}

	protected Rectangle2D computeBounds(Point2D currentPosition)
		{
		// code is quite equal with paint2D

		FontRenderContext context = new FontRenderContext(null,true,true);
		// Same position rule as paint2D: the element's own x/y replaces the incoming position,
		// dx/dy is added, and (0,0) is used when nothing is set; e.g. incoming (50,20) with dx=5
		// gives (55,20).
		if (absCoords != null)	currentPosition = absCoords;
		currentPosition = sum(currentPosition,relCoords);
		if (currentPosition == null)
			currentPosition = new Point2D.Double(0,0);
		Rectangle2D bounds = null;
	
		Iterator i = spans.iterator();
		while ( i.hasNext())
			{
			Object item = i.next();
			Rectangle2D textBounds;
			if (item instanceof SvgText)
				textBounds = ((SvgText)item).computeBounds(currentPosition);
			else
				{
				String text = item.toString();
				GlyphVector gv = font.createGlyphVector(context,text);
				textBounds = gv.getLogicalBounds();
				// The logical box is placed with its top one font size above the baseline, e.g. at
				// (10,30) with size 12 the box starts at y=18.
				textBounds = new Rectangle2D.Double(currentPosition.getX(),currentPosition.getY()-font.getSize2D(),textBounds.getWidth(),textBounds.getHeight());
				}
			bounds = union(bounds,textBounds);
			// The next run starts from this box's bottom-right corner.
			currentPosition = new Point2D.Double(textBounds.getMaxX(),textBounds.getMaxY());
			}
		// bounds is null only when spans is empty, and shouldAlign is then false, so the shift
		// never touches a null; middle moves the union left by half its width, end by all of it.
		if (shouldAlign())
			{
			switch (alignment)
				{
				case 1:	/* middle */	bounds.setRect(bounds.getX()-bounds.getWidth()/2,bounds.getY(),bounds.getWidth(),bounds.getHeight());	break;
				case 2:	/* end */		bounds.setRect(bounds.getX()-bounds.getWidth(),bounds.getY(),bounds.getWidth(),bounds.getHeight());		break;
				default:	/* nothing */	break;
				}
			}

		return bounds;
		}
	protected Rectangle2D union(Rectangle2D base, Rectangle2D part)
		{
		// Mutates and returns base; the first part itself becomes the base, so later calls grow
		// that rectangle.
		if (base == null)	return part;
		base.add(part);
		return base;
		}
	protected Point2D sum(Point2D base, Point2D diff)
		{
		// null means no value; when one side is missing, a copy of the other is returned.
		if (base == null && diff == null)	return null;
		if (base == null)					return new Point2D.Double(diff.getX(),diff.getY());
		if (diff == null)					return new Point2D.Double(base.getX(),base.getY());
		return new Point2D.Double(base.getX()+diff.getX(),base.getY()+diff.getY());
		}
	protected Point2D sum(Point2D base, Rectangle2D dimm)
		{
		if (base == null && dimm == null)	return null;
		// Adds the rectangle's width and height, not its position.
		if (base == null)					return new Point2D.Double(dimm.getWidth(),dimm.getHeight());
		if (dimm == null)					return new Point2D.Double(base.getX(),base.getY());
		return new Point2D.Double(base.getX()+dimm.getWidth(),base.getY()+dimm.getHeight());
		}

	public void paint2D(Graphics2D g)
		{
		// A top-level element has no incoming position, so it starts from its own x/y.
		paint2D(g,absCoords);
		}
	protected Point2D paint2D(Graphics2D g, Point2D currentPosition)
		{
		// Graphics state is captured once and restored before each run, so a nested span's paint,
		// stroke or transform does not carry over to the next run.
		Paint  defaultPaint     = g.getPaint();
		Stroke defaultStroke    = g.getStroke();
		AffineTransform defaultTransform = g.getTransform();
		// getTransform returns a copy, so concatenating this element's transform changes only the
		// saved value, which is then set before each run.
		if (transform != null && defaultTransform != null)
			defaultTransform.concatenate(transform);

		if (absCoords != null)	currentPosition = absCoords;
		currentPosition = sum(currentPosition,relCoords);
		if (currentPosition == null)
			currentPosition = new Point2D.Double(0,0);

		Iterator i = spans.iterator();
		while ( i.hasNext())
			{
			// make sure paints, etc. are set as before writing any new text:
			g.setPaint( defaultPaint);
			g.setStroke(defaultStroke);
			g.setTransform(defaultTransform);	// nested <g> can't alter this!

			Object item = i.next();
			if (item instanceof SvgText)
				{
				// A nested span draws from the current pen position and returns where it stopped.
				currentPosition = ((SvgText)item).paint2D(g,currentPosition);
				continue;
				}

			// particularly for derived tspans we have to move current position
			// by every text, so first calculate text bounds using logic bounds:
			String text = item.toString();
			GlyphVector gv = font.createGlyphVector(g.getFontRenderContext(),text);
			Rectangle2D textBounds = gv.getLogicalBounds();

			// tspan in middle or end: we have a current position and just don't need to align
			// tspan in the beginning: we have new current position and do the alignment
			Point2D origin = currentPosition;
			// Only a span whose sole run is text applies its anchor, e.g. middle with width 40 and
			// pen at (100,50) draws from x=80 and moves the pen to 120; end draws left of the pen
			// and leaves it in place.
			if (isSimple())	switch (alignment)
				{
				case 0:	// start
				origin 		   = currentPosition;
				currentPosition = new Point2D.Double(currentPosition.getX()+textBounds.getWidth(),currentPosition.getY()); 								break;

				case 1:	// middle
				origin 		   = new Point2D.Double(currentPosition.getX()-textBounds.getWidth()/2,currentPosition.getY());
				currentPosition = new Point2D.Double(currentPosition.getX()+textBounds.getWidth()/2,currentPosition.getY()); 							break;

				case 2:	// end
				origin = new Point2D.Double(currentPosition.getX()-textBounds.getWidth(),currentPosition.getY()); 														break;

				// An unknown anchor draws at the pen and does not advance it.
				default:
				break;
				}
			else	currentPosition = new Point2D.Double(currentPosition.getX()+textBounds.getWidth(),currentPosition.getY());

			g.setFont(font);

			if (fillPaint != null) 
				{
				if (fillPaint != currentColor)	{}
				g.setPaint(fillPaint);
				// The origin is the baseline start of the glyphs.
				g.drawGlyphVector(gv,(float)origin.getX(),(float)origin.getY());
				}
			if (strokeStroke != null) 
				{
				if (strokePaint != currentColor)
					g.setPaint(strokePaint);
				g.setStroke(strokeStroke);
				// The outline is built at the same origin so the stroke lines up with the fill.
				g.draw(gv.getOutline((float) origin.getX(), (float) origin.getY()));
				}
			}
		// The returned position lets the parent's loop continue the next sibling from here.
		return currentPosition;
		}
	}
