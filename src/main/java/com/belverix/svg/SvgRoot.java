package com.belverix.svg;

import org.w3c.dom.Element;

/**
 * Container for the root element of a SVG file.
 */
public class SvgRoot extends SvgGroup {
    /**
     * Constructor.
     *
     * @param parent Parent of this element (null for the <code>svg</code> element).
     * @param spec DOM Element for this element.
     */
    public SvgRoot (SvgElement parent, Element spec) {
        super (parent, spec);
    }

    /**
     * Constructor.
     *
     * @param spec DOM Element for this element.
     */
    public SvgRoot (Element spec) {
        this (null, spec);
    }

    /**
     * Get the width of the image.
     *
     * @return Width of this element.
     */
    public int getWidth () {
        // Rounded to whole pixels after unit scaling: width "10cm" gives 354; a missing width
        // gives 0.
        return (int) Math.round (getLength ("width"));
    }

    /**
     * Get the height of the image.
     *
     * @return Height of this element.
     */
    public int getHeight () {
        return (int) Math.round (getLength ("height"));
    }
}
