package com.belverix.svg;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Element containing shapes and groups.
 */
public class SvgGroup extends SvgElement {
    Vector children;

    // Strings which denote elements to be skipped when building a svg tree
    static String[] SKIP_ELEMENTS = {
        "defs",
        "metadata",
        "sodipodi:",
    };

    /**
     * Constructor.
     *
     * @param parent Parent of this element (null for the <code>svg</code> element).
     * @param spec DOM Element for this element.
     */
    public SvgGroup (SvgElement parent, Element spec) {
        super (parent, spec);

        children = new Vector();
        buildChildren ();
    }

    /**
     * Constructor.
     *
     * @param spec DOM Element for this element.
     */
    public SvgGroup (Element spec) {
        this (null, spec);
    }

    /**
     * Build all drawable children elements.
     */
    protected void buildChildren () {
        // Search all children with nodetype = Element...
        for (Node item = spec.getFirstChild(); item != null; item = item.getNextSibling()) {
            if (item instanceof Element) {
                String nodeName = item.getNodeName();

                if (nodeName.equals ("g")) {
                    // Only "g" and "text" get special classes; every other element not skipped
                    // becomes a shape.
                    children.add (new SvgGroup (this, (Element) item));

                } else if (nodeName.equals("text")) {
                    children.add (new SvgText (this, (Element) item));

                } else if (!isSkippedElement (nodeName)) {
                    children.add (new SvgShape (this, (Element) item));
                }
            }
        }
    }

    /**
     * Check whether an image element is listed in the <code>SKIP_ELEMENTS</code>.
     *
     * @param name Name of the element (like, i.e. 'samples', 'metadata' ...)
     *
     * @return true when the element is to be skipped
     */
    public boolean isSkippedElement (String name) {
        // Check if the current node should be avoided when building the tree
        for (int i = 0; i < SKIP_ELEMENTS.length; i++) {
            String skip = SKIP_ELEMENTS[i];

            // Entries ending in ':' match a namespace prefix, so every "sodipodi:..." element is
            // skipped.
            if (skip.endsWith (":")) {
                // Only check for a prefix
                if (name.startsWith (skip)) {
                    return true;
                }

            } else {
                if (name.equals (skip)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Find the elements with an attribute whose name starts with a specific prefix.
     *
     * @param prefix Prefix of the attribute to be searched for (such as 'font-')
     *
     * @return Vector containing all elements with the search specification.
     */
    public Vector searchAttributePrefix (String prefix) {
        Vector result = new Vector();
        searchAttributePrefix (prefix, result);

        return result;
    }

    /**
     * Find the elements with an attribute with a specific attribute value.
     * <p>
     * All descendants are searched, including those below a matching element.
     *
     * @param name Name of the attribute to be searched for (such as 'sodipodi:type').
     * @param value Value of the attribute to be searched for (such as 'inkscape:offset').
     *
     * @return Vector containing all elements with the search specification.
     */
    public Vector searchAttributeValue (String name, String value) {
        Vector result = new Vector();
        searchAttributeValue (name, value, result);

        return result;
    }

    protected void searchAttributePrefix (String prefix, Vector result) {
        // Collect matching children and descend into all child groups
        for (Iterator i = children.iterator(); i.hasNext(); ) {
            SvgElement child = (SvgElement) i.next();

            if (child.hasAttributeWithPrefix (prefix)) {
                result.add (child);
            }

            // Descends regardless of whether the group itself matched, so nested matches are also
            // collected.
            if (child instanceof SvgGroup) {
                ((SvgGroup) child).searchAttributePrefix (prefix, result);
            }
        }
    }

    protected void searchAttributeValue (String name, String value, Vector result) {
        // Collect matching children and descend into all child groups
        for (Iterator i = children.iterator(); i.hasNext(); ) {
            SvgElement child = (SvgElement) i.next();

            if (child.hasAttributeWithValue (name, value)) {
                result.add (child);
            }

            if (child instanceof SvgGroup) {
                ((SvgGroup) child).searchAttributeValue (name, value, result);
            }
        }
    }

    /**
     * Get the graphics 'shape' of the element.
     * <p>
     * It will generate a group shape by adding the children's shapes.
     *
     * @return Graphics shape for rendering
     */
    public Shape getShape () {
        Area result = null;

        // An empty group gives null, not an empty area, so callers must handle null.
        if (children.size() > 0) {
            result = new Area();

            // Combine all child areas
            for (Iterator i = children.iterator(); i.hasNext(); ) {
                SvgElement child = (SvgElement) i.next();
                Shape childShape = child.getShape();

                if (childShape != null) {
                    // Children without a shape are ignored; the union discards stroke and paint
                    // information.
                    result.add (new Area (childShape));
                }
            }
        }

        if (result != null && transform != null) {
            result = result.createTransformedArea (transform);
        }

        return result;
    }

    /**
     * Render the specification onto the graphics device.
     * <p>
     * The method will be down-forwarded to all children elements.
     */
    public void paint2D (Graphics2D g) {
        if (children.size() == 0) {
            return;
        }

        // Remember the default paint, stroke and transform
        Paint defaultPaint    = g.getPaint ();
        Stroke defaultStroke  = g.getStroke ();
        AffineTransform defaultTransform  = g.getTransform ();

        // getTransform returns a copy, so concatenating changes only the local value, not the
        // graphics state.
        if (transform != null && defaultTransform != null) {
            defaultTransform.concatenate (transform);
        }

        // Paint all child elements of this group.
        for (Iterator i = children.iterator(); i.hasNext(); ) {
            SvgElement child = (SvgElement) i.next();

            // Paint, stroke and transform are reset before every child so one child's settings
            // never leak into the next.
            g.setPaint (defaultPaint);
            g.setStroke (defaultStroke);
            g.setTransform (defaultTransform);

            // State is not restored after the last child, so the caller sees what the last child
            // left.
            child.paint2D (g);
        }
    }
}
