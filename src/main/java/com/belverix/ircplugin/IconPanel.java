package com.belverix.ircplugin;

import com.belverix.svg.JSvgPanel;
import com.belverix.svg.SvgElement;
import com.belverix.svg.SvgRoot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.Vector;

/**
 * Selectable icon panel from SVG object.<p>
 *
 * This panel contains a sequence of icons from the underlying SVG graphic.<p>
 *
 * The complete set of icons is available for a specified SVG root element. The
 *    displayed set can be determined as a selectable sequence of icons. Icons
 *    are displayed left to right in sequence.<p>
 *
 * Selected icons are highlighted and corresponding tooltips are shown.<p>
 *
 * No actions are currently performed on selection.<p>
 */
public class IconPanel extends JSvgPanel implements MouseMotionListener
{
    // Icons and their shapes
    Vector icons;
    // Item sequence mapping icons to names
    Vector showNames= new Vector();
    // Scratch list of currently visible items
    Vector showIcons= new Vector();
    /**
     * Entries run parallel to showNames and showIcons, with null where the icon or its shape is
     * missing.
     */
    Vector showBounds= new Vector();
    /**
     * Running x position of the next icon; icons sit edge to edge with no gap.
     */
    double showOffset= 0;

    // Icon selection
    int selectedIndex= -1;

    // Selection colors
    Color selectStrokeColor= new Color( 0xaa0000 );
    /**
     * ARGB value with alpha 0x44 (68), matching the alpha setSelectColor derives.
     */
    Color selectFillColor= new Color( 0x44aa0000, true );


    public IconPanel()
    {
        addMouseMotionListener( this );
    }

    public void setSvgRoot( SvgRoot svgRoot )
    {
        super.setSvgRoot( svgRoot );
        // Replacing the root leaves any shown items in place, and those items still refer to icons
        // from the old root.
        icons= svgRoot.searchAttributeValue( "svea:type", "icon" );
        selectedIndex= -1;
    }

    /**
     * Remove all currently shown items
     */
    public void clearItems()
    {
        showNames.clear();
        showIcons.clear();
        showBounds.clear();
        showOffset= 0;
        selectedIndex= -1;
    }

    /**
     * Display all available icons.
     */
    public void showAllItems()
    {
        clearItems();

        // Fails if setSvgRoot has not been called, since icons is null until then.
        for( Iterator i= icons.iterator(); i.hasNext(); ) {
            SvgElement icon= (SvgElement)i.next();
            addItem( getIconName( icon ) );
        }
    }

    /**
     * Append item with specified name.
     *
     * @param name Icon item name
     */
    public void addItem( String name )
    {
        // The name is kept even when no icon matches, so indices stay aligned across the three
        // lists.
        showNames.add( name );
        // Retrieve icon shape
        SvgElement icon= findIcon( name );
        showIcons.add( icon );
        if( icon != null && icon.getShape() != null ) {
            Shape shape= icon.getShape();
            Rectangle2D bounds= shape.getBounds2D();
            // Each icon gets a slot as wide as its bounds; e.g. widths 16 and 24 give slots at x=0
            // and x=16, and the next offset is 40.
            showBounds.add( new Rectangle2D.Double(
                showOffset, 0, bounds.getWidth(), bounds.getHeight() ) );
            showOffset+= bounds.getWidth();
        }
        else {
            showBounds.add( null );
        }
    }

    /**
     * Select specified icon names for display.
     *
     * @param list Vector of icon names.
     */
    public void setItems( Vector list )
    {
        clearItems();
        if( list != null ) {
            for( Iterator i= list.iterator(); i.hasNext(); ) {
                Object item= i.next();
                // Non-string entries are skipped and take no slot.
                if( item instanceof String ) {
                    addItem( (String)item );
                }
            }
        }
    }

    /**
     * Find matching icon element.
     *
     * @param name Name of icon
     * @return Graphics element;  null if not found
     */
    public SvgElement findIcon( String name )
    {
        if( icons != null ) {
            for( Iterator i= icons.iterator(); i.hasNext(); ) {
                SvgElement icon= (SvgElement)i.next();
                // The first icon with a matching name attribute wins.
                if( icon.hasAttributeWithValue( "svea:name", name ) ) {
                    return icon;
                }
            }
        }
        return null;
    }


    /**
     * Specify new selected area colors.
     * @param csel Custom selection color, fill color is derived from it
     *     with fixed alpha
     */
    public void setSelectColor( Color csel )
    {
        selectStrokeColor= csel;
        selectFillColor= new Color( csel.getRed(), csel.getGreen(), csel.getBlue(), 68 );
    }


    /**
     * Determine currently selected icon index.
     * @return Index of selected icon (0..n) or -1 for none
     */
    public int getSelectedIconIndex()
    {
        return selectedIndex;
    }

    /**
     * Return currently selected icon.
     * @return Graphics object or null
     */
    public SvgElement getSelectedIcon()
    {
        SvgElement icon= null;
        if( showIcons != null && 0 <= selectedIndex && selectedIndex < showIcons.size() ) {
            icon= (SvgElement)showIcons.get( selectedIndex );
        }
        return icon;
    }

    /**
     * Find index of specified icon element in this panels icon set.
     * @param icon Graphics object
     * @return Index or -1 if not found
     */
    public int getIconIndex( SvgElement icon )
    {
        if( showIcons != null ) {
            return showIcons.indexOf( icon );
        }
        return -1;
    }

    /**
     * Determine icon name.
     * @param icon Graphics object
     * @return Name of icon
     */
    public static String getIconName( SvgElement icon )
    {
        // A missing attribute becomes the text "null" rather than a null name.
        return "" + icon.getAttribute( "svea:name" );
    }


    public void paintComponent( Graphics graphics )
    {
        // safety
        if( icons == null || showNames.size() == 0 ) {
            return;
        }

        // Setup new painting
        graphics.setColor( getBackground() );
        // The background is filled by hand here; the superclass painting is not called.
        graphics.fillRect( 0, 0, getWidth(), getHeight() );

        // Setup graphics
        Graphics2D g= setupGraphics( graphics );
        Paint defaultPaint= g.getPaint();
        Stroke defaultStroke= g.getStroke();
        AffineTransform defaultTransform= g.getTransform();

        // Add offset from SVG root element 
        if( svgRoot.getTransform() != null && defaultTransform != null ) {
            // The root transform is applied after the graphics setup, so slot rectangles are in
            // SVG root coordinates.
            defaultTransform.concatenate( svgRoot.getTransform() );
        }

        // Highlight selected icon if any
        if( selectedIndex >= 0 ) {
            g.setPaint( selectFillColor );
            g.setTransform( defaultTransform );
            // Relies on mouseSelect only picking slots with non-null bounds.
            Rectangle2D position= (Rectangle2D)showBounds.get( selectedIndex );
            g.fill( position );
        }

        // Position icons horizontally left-to-right and display at its insertion points
        for( int i= 0; i < showIcons.size(); i++ ) {
            // Only display if defined for this item
            SvgElement icon= (SvgElement)showIcons.get( i );
            if( icon != null ) {
                Shape shape= icon.getShape();
                if( shape != null ) {
                    // Draw icon in its insertion position
                    Rectangle2D position= (Rectangle2D)showBounds.get( i );
                    g.setPaint( defaultPaint );
                    g.setStroke( defaultStroke );
                    g.setTransform( defaultTransform );
                    Rectangle2D bounds= shape.getBounds2D();
                    // Moves the icon's top-left corner to its slot's top-left corner, so shapes
                    // drawn away from the origin still line up.
                    g.translate(
                        position.getMinX() - bounds.getMinX(),
                        position.getMinY() - bounds.getMinY() );
                    icon.paint2D( g );
                }
            }
        }

        // Re-display selected cell a second time for frame
        if( selectedIndex >= 0 ) {
            g.setPaint( selectStrokeColor );
            g.setStroke( new BasicStroke( 2.0f ) );
            g.setTransform( defaultTransform );
            Rectangle2D position= (Rectangle2D)showBounds.get( selectedIndex );
            g.draw( position );
        }
    }

    /**
     * Highlight cell at specified position.
     *   Sets tooltip to current selection name.
     * @param pointer Screen position of pointer in component coordinates
     */
    public void mouseSelect( Point pointer )
    {
        // Convert to inner pointer position
        Insets insets= getInsets();
        pointer.translate( -insets.left, -insets.top );
        // Map into SVG root coordinates, where the slot rectangles are drawn
        Point2D inner= pointer;
        if( svgRoot != null && svgRoot.getTransform() != null ) {
            try {
                inner= svgRoot.getTransform().inverseTransform( pointer, null );
            }
            catch( NoninvertibleTransformException e ) {
                inner= pointer;
            }
        }

        // Determine selected rectangle index if any
        int index= -1;
        for( int i= 0; i < showBounds.size(); i++ ) {
            Rectangle2D position= (Rectangle2D)showBounds.get( i );
            // Slots without bounds can never be selected. The pointer is tested in SVG root
            // coordinates against the slot rectangles.
            if( position != null && position.contains( inner.getX(), inner.getY() ) ) {
                index= i;
                break;
            }
        }

        // Set selection only if changed
        if( selectedIndex != index ) {
            selectedIndex= index;
            if( index >= 0 ) {
                // Set tooltip to current selection
                setToolTipText( "" + showNames.get( index ) );
            }
            else {
                // Nothing selected now, suppress tooltip
                setToolTipText( null );
            }
            repaint();
        }

    }

    public void mouseDragged( MouseEvent mouseEvent )
    {
    }

    public void mouseMoved( MouseEvent mouseEvent )
    {
        // Highlight corresponding rectangle and set tooltip
        mouseSelect( mouseEvent.getPoint() );
    }


    public void debugIcons()
    {
        System.out.println( "debugIcons" );
        for( Iterator i= icons.iterator(); i.hasNext(); ) {
            SvgElement icon= (SvgElement)i.next();
            // Throws if any icon has no shape.
            System.out.println( 
                icon.getAttribute( "svea:name" )
                + " " + icon.getShape().getBounds2D() );
        }
    }
}

/* end of file */
