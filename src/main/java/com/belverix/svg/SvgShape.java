/*
 * Turns an SVG shape element (path, rect, circle, ellipse, line, polyline or polygon) into a
 * Java2D Shape with paint settings, and draws it. The constructor calls buildShape, which picks a
 * builder by node name. It then applies the inherited transform to the result, and only afterwards
 * reads fill and stroke into fillPaint, strokePaint and strokeStroke. For path data, PathTokenizer
 * tokens are grouped so each group starts with a command letter. processPathSequence appends each
 * group to one GeneralPath, whose current point carries relative commands from group to group.
 * paint2D fills first, then strokes.
 */
package com.belverix.svg;

import com.belverix.util.Debug;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.w3c.dom.Element;

public class SvgShape extends SvgElement 
	{
	/**
	 * Holds coordinates after the element transform has been applied; null when buildShape does
	 * not handle the element name.
	 */
	Shape shape;
	Paint fillPaint;
	Paint strokePaint;
	Stroke strokeStroke;

	public SvgShape(Element finfo) { this(null, finfo); }
	public SvgShape(SvgElement parent, Element finfo)
		{
		super(parent, finfo);
		// buildShape is overridable, so a subclass's version runs here, during construction,
		// before its own field initializers would.
		shape = buildShape();
		if (shape != null && transform != null)
			shape = transform.createTransformedShape(shape);
		buildPaintAttributes();
		}
	public Shape getShape() { return shape; }

	/**
	 * Matches the exact, case-sensitive node name; any other name is reported and yields null.
	 */
	protected Shape buildShape()
		{
		String name = spec.getNodeName();
		if ( name.equals("path"))		return buildPath();
		if ( name.equals("rect"))		return buildRect();
		if ( name.equals("circle"))		return buildCircle();
		if ( name.equals("ellipse"))	return buildEllipse();
		if ( name.equals("line"))		return buildLine();
		if ( name.equals("polyline"))	return buildPolyline();
		if ( name.equals("polygon"))	return buildPolygon();

		Debug.message(this, "Shape not implemented for: "+name);
		return null;
		}

	// path

	protected GeneralPath buildPath()
		{
		GeneralPath path = new GeneralPath();
		PathTokenizer plex = new PathTokenizer(getAttribute("d"));
		// Tokens are collected until the next command letter arrives, so d="M 0 0 L 10 0 10 10"
		// becomes the groups [M,0,0] and [L,10,0,10,10].
		Vector sequence = new Vector();
		while (plex.hasMoreTokens()) 
			{
			String token = plex.nextToken();
			if ( plex.isCommand(token)) 
				{
				// Before the first command the group is empty, which processPathSequence ignores.
				processPathSequence(path,sequence);
				sequence = new Vector();
				}
			sequence.add(token); 
			}
		// The last group has no following command to flush it, so it is handled once more after
		// the loop.
		processPathSequence(path,sequence);
		return path;
		}

	// TODO not all!

	protected void processPathSequence(GeneralPath path, Vector sequence)
		{
		if ( sequence.size() <= 0)
			return;
		// If the numbers run out in the middle of a segment, i.next() throws
		// NoSuchElementException; the catch stops there and keeps the segments already appended.
		try	{
			// Read once, before this group adds anything; it is null until a moveTo has been made,
			// and the relative cases then advance their own copy.
			Point2D current = path.getCurrentPoint();
			Iterator i = sequence.iterator();
			// The first token gives the command letter; the remaining numbers are used in
			// fixed-size runs, and each repeated run continues the same command.
			char cmd = i.next().toString().charAt(0);
			switch (cmd) 
				{

				case 'A':

				processSequenceA(path,i,false);
				while ( i.hasNext())
					processSequenceA(path,i,false);
				return;

				case 'a':

				processSequenceA(path,i,true);
				while (i.hasNext())
					processSequenceA(path,i,true);
				return;

				case 'C':

				// Six absolute numbers per segment: first control point, second control point, end
				// point.
				path.curveTo(parseCoord(i.next()),parseCoord(i.next()),
							 parseCoord(i.next()),parseCoord(i.next()),
							 parseCoord(i.next()),parseCoord(i.next()));
				while ( i.hasNext())
					path.curveTo(parseCoord(i.next()),parseCoord(i.next()),
								 parseCoord(i.next()),parseCoord(i.next()),
								 parseCoord(i.next()),parseCoord(i.next()));
				return;

				case 'c':

				{
				// Each point of a segment is taken relative to the segment start. For example, from
				// current point (0,0) the tokens 1 1 2 2 3 3 give control points (1,1), (2,2) and
				// end point (3,3).
				Point2D p0,p1,p2;
				// first segment:
				if (current == null)			// no current point yet: coordinates are absolute
					current = new Point2D.Float(0,0);
				p0 = new Point2D.Double(current.getX()+parseCoord(i.next()),current.getY()+parseCoord(i.next()));
				p1 = new Point2D.Double(current.getX()+parseCoord(i.next()),current.getY()+parseCoord(i.next()));
				p2 = new Point2D.Double(current.getX()+parseCoord(i.next()),current.getY()+parseCoord(i.next()));
				path.curveTo((float)p0.getX(),(float)p0.getY(),(float)p1.getX(),(float)p1.getY(),(float)p2.getX(),(float)p2.getY());
				// The end point becomes the base for the next segment.
				current = p2;

				// following segments:
				while ( i.hasNext())
					{
					p0      = new Point2D.Double(current.getX() +parseCoord(i.next()),current.getY() +parseCoord(i.next()));
					p1      = new Point2D.Double(current.getX() +parseCoord(i.next()),current.getY() +parseCoord(i.next()));
					p2      = new Point2D.Double(current.getX() +parseCoord(i.next()),current.getY() +parseCoord(i.next()));
					path.curveTo((float)p0.getX(),(float)p0.getY(),(float)p1.getX(),(float)p1.getY(),(float)p2.getX(),(float)p2.getY());
					current = p2;
					}
				return;
				}
	
				case 'Q':
				// Four absolute numbers per segment: control point, then end point.
				path.quadTo(parseCoord(i.next()),parseCoord(i.next()),parseCoord(i.next()),parseCoord(i.next()));
				while ( i.hasNext())
					path.quadTo(parseCoord(i.next()),parseCoord(i.next()),parseCoord(i.next()),parseCoord(i.next()));
				return;

				case 'q':
				{
				Point2D p0,p1;
				// first segment:
				if (current == null)			// no current point yet: coordinates are absolute
					current = new Point2D.Float(0,0);
				p0 = new Point2D.Double(current.getX()+parseCoord(i.next()),current.getY()+parseCoord(i.next()));
				p1 = new Point2D.Double(current.getX()+parseCoord(i.next()),current.getY()+parseCoord(i.next()));
				path.quadTo((float)p0.getX(),(float)p0.getY(),(float)p1.getX(),(float)p1.getY());

				// following segments:
				current = p1;
				while ( i.hasNext())
					{
					p0      = new Point2D.Double(current.getX() +parseCoord(i.next()),current.getY() +parseCoord(i.next()));
					p1      = new Point2D.Double(current.getX() +parseCoord(i.next()),current.getY() +parseCoord(i.next()));
					path.quadTo((float)p0.getX(),(float)p0.getY(),(float)p1.getX(),(float)p1.getY());
					current = p1;
					}
				return;
				}

				// Without a current point the first pair is used as absolute; otherwise each pair
				// adds to the previous end point, e.g. from (5,5) the tokens 1 0 0 2 draw to (6,5)
				// and then (6,7).
				case 'l':
				if (current == null)			// no current point yet: coordinates are absolute
					current = new Point2D.Float(parseCoord(i.next()),parseCoord(i.next()));
				else
					current = new Point2D.Double(current.getX()+parseCoord(i.next()),current.getY()+parseCoord(i.next()));
				path.lineTo((float)current.getX(),(float)current.getY());
				while ( i.hasNext())
					{
					current = new Point2D.Double(current.getX()+parseCoord(i.next()),current.getY()+parseCoord(i.next()));
					path.lineTo((float)current.getX(),(float)current.getY());
					}
				return;

				case 'L':
				path.lineTo(parseCoord(i.next()),parseCoord(i.next()));
				while ( i.hasNext())
					path.lineTo(parseCoord(i.next()),parseCoord(i.next()));
				return;

				// After the moved-to point, each further pair becomes a relative line segment, as
				// with 'l'.
				case 'm':
				if (current == null)			// no current point yet: coordinates are absolute
					current = new Point2D.Float(parseCoord(i.next()),parseCoord(i.next()));
				else
					current = new Point2D.Double(current.getX()+parseCoord(i.next()),current.getY()+parseCoord(i.next()));
				path.moveTo((float)current.getX(),(float)current.getY());
				while ( i.hasNext())
					{
					current = new Point2D.Double(current.getX()+parseCoord(i.next()),current.getY()+parseCoord(i.next()));
					path.lineTo((float)current.getX(),(float)current.getY());
					}
				return;

				// Any pairs after the first become absolute lines from the moved-to point.
				case 'M':
				path.moveTo(parseCoord(i.next()),parseCoord(i.next()));
				while ( i.hasNext())
					path.lineTo(parseCoord(i.next()),parseCoord(i.next()));
				return;

				case 'z':
				case 'Z':
				path.closePath();
				return;

				// Letters without a case here (e.g. H, V, S, T) are reported together with their
				// numbers; the group is skipped and later groups continue from the path's current
				// point.
				default:
				{
				String seq = "";
				while (i.hasNext())
					seq += (" "+i.next());
				Debug.message(this, "Command '"+cmd+" is not supported. Skipping sequence: "+cmd+seq);
				return;
				}
				}
			}
		catch (NoSuchElementException e) 
			{
			// incomplete sequences are ignored
			}
		}

	/**
	 * Approximates an elliptical arc by a cubic curve.
	 */
	protected void processSequenceA(GeneralPath path, Iterator i, boolean relative)
		{
		// Uses seven numbers per arc: rx, ry, rotation in degrees, two flags and the end point,
		// which is added to the current point when relative.
		Point2D current  = path.getCurrentPoint();
		double rx        = parseCoord(i.next());
		double ry        = parseCoord(i.next());
		double angle     = parseCoord(i.next());
		parseCoord(i.next());	// large-arc flag is ignored
		double sweepFlag = parseCoord(i.next());
		Point2D next;
		if (relative)	next = new Point2D.Double(current.getX() +parseCoord(i.next()),current.getY() +parseCoord(i.next()));
		else			next = new Point2D.Double(parseCoord(i.next()),parseCoord(i.next()));

		// Both control points get the same sideways offset of 0.7*(rx+ry), e.g. rx=ry=10 gives 14;
		// a positive sweep flag flips its side, and so does an end point not to the right of the
		// start (d<=0).
		double offset = 0.70 * (rx+ry);
		if (sweepFlag > 0)
			offset = -offset;

		double d = next.getX()-current.getX();
		Point2D offs = new Point2D.Double(0,(d>0)?offset:-offset);
		// The offset (0,±offset) is rotated by the arc angle, e.g. at 90 degrees (0,14) becomes
		// about (-14,0).
		AffineTransform a = AffineTransform.getRotateInstance(Math.PI*angle/180d);
		a.transform(offs, offs);

		// One control point is offset from the start and one from the end, giving a symmetric
		// bulge ending at next.
		path.curveTo((float)(current.getX()+offs.getX()),(float)(current.getY()+offs.getY()),
					 (float)(next.getX()   +offs.getX()),(float)(next.getY()   +offs.getY()),
					 (float)next.getX(),(float)next.getY());
		}

	// rect, circle, ellipse, line, polygon, polyline

	protected RectangularShape buildRect()
		{
		// A single given radius is used for both axes; RoundRectangle2D takes arc diameters, so
		// rx=3 alone gives an arc width and height of 6.
		if ( spec.hasAttribute("rx") || spec.hasAttribute("ry")) 
			{
			double rx,ry;
			if (spec.hasAttribute("rx"))	rx = getLength("rx");
			else							rx = getLength("ry");
			if (spec.hasAttribute("ry"))	ry = getLength("ry");
			else							ry = getLength("rx");
			return new RoundRectangle2D.Double(getLength("x"),getLength("y"),getLength("width"),getLength("height"),2*rx,2*ry);
			}
		return new Rectangle2D.Double(getLength("x"),getLength("y"),getLength("width"),getLength("height"));
		}

	protected Ellipse2D buildCircle()
		{
		// Ellipse2D takes a bounding box: cx=10, cy=10, r=4 gives x=6, y=6, 8 by 8.
		double cx = getLength("cx");
		double cy = getLength("cy");
		double r  = getLength("r");
		return new Ellipse2D.Double(cx-r,cy-r,2*r,2*r);
		}

	protected Ellipse2D buildEllipse()
		{
		// Same bounding-box conversion as buildCircle, using separate radii per axis.
		double cx = getLength("cx");
		double cy = getLength("cy");
		double rx = getLength("rx");
		double ry = getLength("ry");
		return new Ellipse2D.Double(cx-rx,cy-ry,2*rx,2*ry);
		}

	protected Line2D buildLine()
		{
		double x1 = getLength("x1");
		double x2 = getLength("x2");
		double y1 = getLength("y1");
		double y2 = getLength("y2");
		return new Line2D.Double(x1,y1,x2,y2);
		}

	protected GeneralPath buildPolyline() 
		{
		// The points list is read as x,y pairs: the first pair moves, each later pair draws a
		// line; an empty list gives an empty path.
		GeneralPath path = new GeneralPath();
		PathTokenizer plex = new PathTokenizer(getAttribute("points"));
		if (plex.hasMoreTokens()) 
			path.moveTo(parseCoord(plex.nextToken()),parseCoord(plex.nextToken()));
		while (plex.hasMoreTokens()) 
			path.lineTo(parseCoord(plex.nextToken()),parseCoord(plex.nextToken()));
		return path;
		}

	protected GeneralPath buildPolygon() 
		{
		// The same points as a polyline, with a final segment back to the first point.
		GeneralPath path = buildPolyline();
		path.closePath();
		return path;
		}

	// paint attributes

	Color currentColor = new Color(0);

	/**
	 * "none" leaves the paint null, so paint2D skips that part; an absent fill is black and an
	 * absent stroke leaves the paint null.
	 */
	protected void buildPaintAttributes()
		{
		String fill = getAttribute("fill");
		if (fill == null)
			fillPaint = Color.black;
		if (fill != null && !fill.equals("none")) 
			{
			// The keyword maps to the shared currentColor object, which paint2D checks by
			// identity.
			if (fill.equals("currentColor"))	fillPaint = currentColor;
			else								fillPaint = SimpleStyle.parseColor(fill);
			}

		String stroke = getAttribute("stroke");
		if (stroke != null && !stroke.equals("none")) 
			{
			if (stroke.equals("currentColor"))	strokePaint = currentColor;
			else								strokePaint = SimpleStyle.parseColor(stroke);

			// stroke, stroke width and style:
			float width	 = (float)getLength("stroke-width",1);
			// Stroke width defaults to 1 and miter limit to 4 when absent; cap and join come from
			// SimpleStyle parsing of the raw attribute text.
			int   cap	 = SimpleStyle.parseLineCap(getAttribute("stroke-linecap"));
			int   join	 = SimpleStyle.parseLineJoin(getAttribute("stroke-linejoin"));
			float miter	 = (float)getDouble("stroke-miterlimit",4);
			String dashA = getAttribute("stroke-dasharray");
			// A missing, empty or "none" dash array gives a solid stroke.
			if ((dashA == null) || (dashA.length() <= 0) || dashA.equals("none")) 
				{
				// straight
				try 	{ strokeStroke = new BasicStroke(width,cap,join,miter); }
				catch ( IllegalArgumentException ex ) 
					{ 
					// BasicStroke throws IllegalArgumentException for values such as a negative
					// width or a miter limit below 1; the error is logged and BasicStroke(width)
					// is used instead.
					Debug.error(ex);
					strokeStroke = new BasicStroke(width); 
					}
				} 
			else 
				{
				// dashed
				float[] dash = SimpleStyle.parseDashArray(dashA);
				// BasicStroke also rejects an empty, negative or all-zero dash array and a
				// negative offset; those cases drop to BasicStroke(width).
				float dashOffset = (float)getLength("stroke-dashoffset");
				try 	{ strokeStroke = new BasicStroke(width,cap,join,miter,dash,dashOffset); }
				catch ( IllegalArgumentException ex ) 
					{ 
					Debug.error(ex);
					strokeStroke = new BasicStroke(width); 
					}
				}
			}
		}

	public void paint2D(Graphics2D g)
		{
		// An element whose name produced no shape draws nothing.
		if (shape == null) 
			return;
		// The fill is drawn before the stroke so the outline lies on top.
		if (fillPaint != null) 
			{
			if (fillPaint != currentColor)	{}
			g.setPaint(fillPaint);
			g.fill(shape);
			}
		if (strokeStroke != null) 
			{
			// A currentColor stroke leaves the paint unchanged, so the outline uses the fill paint
			// just set, or the Graphics2D's existing paint when there is no fill.
			if (strokePaint != currentColor)
				g.setPaint(strokePaint);
			g.setStroke(strokeStroke);
			g.draw(shape);
			}
		}
	}
