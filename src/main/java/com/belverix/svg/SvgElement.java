package com.belverix.svg;

import com.belverix.util.NumberUtils;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Baseclass for SVG elements.
 */
public class SvgElement {
    SvgElement parent;
    Element spec;
    SimpleStyle style;
    AffineTransform transform;

    /**
     * Constructor.
     *
     * @param parent Parent of this element (null for the <code>svg</code> element).
     * @param spec DOM Element for this element.
     */
    public SvgElement (SvgElement parent, Element spec) {
        this.parent = parent;
        this.spec = spec;
        // A missing style attribute gives an empty string from the DOM, which parses to an empty
        // style.
        this.style = new SimpleStyle (spec.getAttribute("style"));

        if (spec.hasAttribute ("transform")) {
            // getAttribute is used after the own style is set, so this reads the element's own
            // transform attribute.
            TransformParser tparser = new TransformParser (getAttribute ("transform"));
            transform = tparser.getTransform ();
        }
    }

    /**
     * Constructor.
     *
     * @param spec DOM Element for this element.
     */
    public SvgElement (Element spec) {
        this (null, spec);
    }

    /**
     * Return a string representation.
     */
    public String toString () {
        if (spec != null) {
            return spec.getNodeName();
        }

        return super.toString();
    }

    /**
     * Return if the attributes of this element contain
     * an attribute whose name starts with a specific prefix.
     * <p>
     * As for example, 'sodipodi:'
     *
     * @param prefix Prefix of the attribute to be searched for.
     *
     * @return true when an attribute with the specified prefix has been found.
     */
    public boolean hasAttributeWithPrefix (String prefix) {
        NamedNodeMap map = spec.getAttributes();

        if (map != null) {
            int count = map.getLength();

            for (int i = 0; i < count; i++) {
                Node attr = map.item(i);
                String name = attr.getNodeName();

                if (name != null && name.startsWith (prefix)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Check whether this element has an attribute with a specific attribute value.
     *
     * @param name Name of the attribute to be searched for (such as 'sodipodi:type').
     * @param value Value of the attribute to be searched for (such as 'inkscape:offset').
     *
     * @return true when the attribute exists and has the specified value.
     */
    public boolean hasAttributeWithValue (String name, String value) {
        return spec.hasAttribute (name) && spec.getAttribute(name).equals (value);
    }

    /**
     * Check if the XML element has an attribute.
     */
    public boolean hasAttribute (String name) {
        return spec.hasAttribute(name);
    }

    /**
     * Get the XML attribute of the element, or - when the attribute
     * is not in the element - from the style, or - when the attribute
     * is not in the style, either - it gets the attribute (and style)
     * from the parent (if there is any).
     */
    public String getAttribute (String name) {
        // Lookup order: own attribute, then own style, then the same chain on the parent, so style
        // values are inherited down the tree.
        if (spec.hasAttribute (name)) {
            return spec.getAttribute (name);
        } else {
            String prop = style.getProperty (name);

            // An empty style value is not null, so it stops inheritance and is returned as is.
            if (prop == null && parent != null) {
                return parent.getAttribute (name);
            }

            return prop;
        }
    }

    /**
     * Get the attribute of the element, parse it into a
     * double value.
     */
    public double getDouble (String name) {
        return getDouble (name, 0d);
    }

    /**
     * Get the attribute of the element, parse it into a
     * double value.
     *
     * @param name Name of a numerical attribute.
     * @param defVal Default value to be used when the numerical attribute cannot be found.
     *
     * @return Numerical value (possibly default value).
     */
    public double getDouble (String name, double defVal) {
        // Unit letters are stripped before parsing, so "10mm" parses as 10 and the unit is applied
        // by getLength.
        String digits = SimpleStyle.extractDigits (getAttribute (name));

        if (digits == null) {
            return defVal;
        }

        // An empty digit string, e.g. from "auto", is not null and is left to NumberUtils with the
        // default.
        return NumberUtils.parseDouble (digits, defVal);
    }

    /**
     * Return the unit of a real number attribute specification.
     * <p>
     * The methods usually gets called after the 'getDouble' method.
     * This implies that the method 'getAttribute' is called again.
     *
     * @param name Name of the attribute to get the unit for
     */
    public double getUnit (String name) {
        return SimpleStyle.parseUnit (getAttribute (name));
    }

    /**
     * Return a length attribute specification.
     * <p>
     * The unit is extracted and converted to a scale factor. and
     * multiplied with the result of getDouble().
     * <p>
     * The methods usually gets called after the 'getDouble' method.
     * This implies that the method 'getAttribute' is called again.
     *
     * @param name Name of a real-valued attribute.
     * @param defVal Default value to be used when the attribute cannot be found.
     *
     * @return Dimension datum containing the attribute's value (using the default value when
     *         the value cannot be determined).
     */
    public double getLength (String name, double defVal) {
        // The default is scaled too: a default of 2 on a missing attribute gives 2 * 1.0 = 2,
        // while "2cm" gives 2 * 35.43307 = 70.87.
        return getDouble (name, defVal) * getUnit (name);
    }

    /**
     * Return a length attribute specification.
     * <p>
     * The unit is extracted and converted to a scale factor. and
     * multiplied with the result of getDouble().
     * <p>
     * The methods usually gets called after the 'getDouble' method.
     * This implies that the method 'getAttribute' is called again.
     *
     * @param name Name of a real-valued attribute.
     *
     * @return Dimension datum containing the attribute's value.
     */
    public double getLength (String name) {
        return getDouble (name) * getUnit (name);
    }

    /**
     * Helper function to squeeze all kinds of numbers into a float.
     * <p>
     * Used to avoid variants of setX / setY / setWidth / setHeight / setR / setA / setB ...
     *
     * @param obj Object to be a floating point number.
     *
     * @return number or 0 when the parsing failed.
     */
    public static float parseCoord (Object obj) {
        if (obj == null) {
            return 0f;
        }

        try {
            // Unlike getDouble, a trailing unit makes this fail and return 0.
            return Float.parseFloat (obj.toString());
        } catch (NumberFormatException x) {
        }

        return 0f;
    }

    /**
     * Get the shape for the element.
     * <p>
     * Undefined here...
     */
    public Shape getShape () {
        return null;
    }

    /**
     * Get the transform of this element.
     *
     * @return Current transform
     */
    public AffineTransform getTransform () {
        return transform;
    }

    /**
     * Render on graphics device.
     * <p>
     * Undefined here...
     */
    public void paint2D (Graphics2D g) {
    }
}
