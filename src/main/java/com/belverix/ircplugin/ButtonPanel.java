package com.belverix.ircplugin;

import com.belverix.svg.JSvgPanel;
import com.belverix.svg.SvgElement;
import com.belverix.svg.SvgRoot;
import com.belverix.util.Debug;
import com.belverix.xml.Loader;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.BitSet;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

/**
 * Selectable button panel.<p>
 *
 * This panel provides selectable areas, meta buttons, to allocate an external
 *   action to a button shape in the displayed graphics. Elements are identified
 *   by a type attribute and an optional index.<p>
 *
 * The set of buttons and the current graphics are initialized by the SVG root.<p>
 *
 * Selected buttons are displayed visually and associated tooltips are shown.
 *   The index of the selected button as well as the corresponding id and type
 *   can be queried via the corresponding methods.<p>
 *
 * Custom icons can be displayed centered in the button shapes.<p>
 *
 * Performed actions are forwarded to all registered action listeners
 *   {@link #addActionListener(ActionListener)}. The type, id, and click count
 *   of the performed button are included as a string command, the modifier bits
 *   will be copied to the action event.<p>
 */
public class ButtonPanel extends JSvgPanel implements MouseMotionListener
{
    // Buttons and their shapes
    Vector buttons;

    // Optional icons to be displayed for each button
    Vector icons;

    // Current button selection
    int selectedIndex= -1;

    // Buttons in use
    BitSet usageMap= new BitSet();

    // Selection colors
    Color selectStrokeColor= new Color( 0xaa0000 );
    /**
     * ARGB value with alpha 0x44 (68), the same alpha that setSelectColor uses for the fill.
     */
    Color selectFillColor= new Color( 0x44aa0000, true );
    Color selectLedFillColor= selectStrokeColor;


    public ButtonPanel()
    {
        addMouseMotionListener( this );
        addMouseListener( new Mouse( this ) );
    }

    public void setSvgRoot( SvgRoot svgRoot )
    {
        super.setSvgRoot( svgRoot );
        // Buttons are every element with a type attribute; their positions in this vector are the
        // button indices used everywhere else.
        buttons= svgRoot.searchAttributePrefix( "svea:type" );
        icons= new Vector();
        // Icons are kept parallel to buttons, one slot per button, with null meaning no icon.
        icons.setSize( buttons.size() );
        selectedIndex= -1;
        // The old usage map indexes the old button list, so it is replaced to avoid painting stale
        // indices.
        usageMap= new BitSet();
    }

    /**
     * Specify new selected area colors.
     * @param csel Custom selection color, fill colors are derived from it
     *     with fixed alpha
     */
    public void setSelectColor( Color csel )
    {
        selectStrokeColor= csel;
        // Alpha 68 gives a translucent fill and alpha 170 a denser one for led buttons, so the
        // graphics underneath stay visible.
        selectFillColor= new Color( csel.getRed(), csel.getGreen(), csel.getBlue(), 68 );
        selectLedFillColor= new Color( csel.getRed(), csel.getGreen(), csel.getBlue(), 170 );
    }


    /**
     * Specify icon to be shown in button with specified index.
     * @param index Index of button to receive new icon
     * @param icon Graphics element of icon
     */
    public void setIcon( int index, SvgElement icon )
    {
        if( icons != null && 0 <= index && index < icons.size() ) {
            icons.set( index, icon );
        }
    }
    
    /**
     * Return button icon.
     * @param index Button index
     * @return Icon element or null if no icon is set
     */
    public SvgElement getIcon( int index )
    {
        SvgElement result= null;
        if( icons != null && 0 <= index && index < icons.size() ) {
            result= (SvgElement)icons.get( index );
        }
        return result;
    }

    /**
     * Delete all assigned icons
     */
    public void clearIcons()
    {
        if( icons != null ) {
            for( int i= 0; i < icons.size(); i++ ) {
                icons.set( i, null );
            }
        }
    }

    /**
     * Specify buttons used for this schematic.
     * @param map Bit set of used button indices
     */
    public void setUsageMap( BitSet map )
    {
        // Set bits must be below getButtonCount(); paintComponent looks each one up in buttons
        // without a range check.
        usageMap= map;
    }

    /**
     * Mark all buttons unused.
     */
    public void clearUsageMap()
    {
        // Fails if a null map was passed to setUsageMap.
        usageMap.clear();
    }


    /**
     * Find button with specified type and index.
     * @param type Type of button, e.g. led
     * @param id Index as string, e.g. 1, 12
     * @return Button index (0..n) or -1 if none found
     */
    public int getButtonIndex( String type, String id )
    {
        // Search all buttons for running index
        if( buttons != null ) {
            for( int i= 0; i < buttons.size(); i++ ) {
                SvgElement button= (SvgElement)buttons.get( i );
                // A null type or id throws here; both must match exactly, including the index
                // string, e.g. "12" but not "012".
                if( type.equals( button.getAttribute( "svea:type" ) )
                    && id.equals( button.getAttribute( "svea:index" ) ) ) {
                    // The first match wins if several elements share the same type and index.
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Find type of button at specified index.
     * @param index Button index (0..n)
     * @return Type of button or null if index is invalid
     */
    public String getButtonType( int index )
    {
        String type= null;
        if( buttons != null && 0 <= index && index < buttons.size() ) {
            type= ((SvgElement)buttons.get( index )).getAttribute( "svea:type" );
        }
        return type;
    }

    /**
     * Identify selected button.
     * @param index Button index (0..n)
     * @return Id of button or "" if index is invalid
     */
    public String getButtonID( int index )
    {
        String id= "";
        if( buttons != null && 0 <= index && index < buttons.size() ) {
            id= ((SvgElement)buttons.get( index )).getAttribute( "svea:index" );
        }
        return id;
    }

    /**
     * Determine number of defined buttons.
     * @return Number of buttons (0..n)
     */
    public int getButtonCount()
    {
        if( buttons != null ) {
            return buttons.size();
        }
        return 0;
    }

    /**
     * Determine index of currently selected button.
     * @return Index of selected button (0..n) or -1 for none
     */
    public int getSelectedButtonIndex()
    {
        return selectedIndex;
    }


    public void paintComponent( Graphics graphics )
    {
        super.paintComponent( graphics );

        // Setup graphics
        Graphics2D g= setupGraphics( graphics );
        // The original paint, stroke and transform are saved so every shape and icon below starts
        // from the same base state.
        Paint defaultPaint= g.getPaint();
        Stroke defaultStroke= g.getStroke();
        AffineTransform defaultTransform= g.getTransform();

        // Highlight used buttons
        if( buttons != null && usageMap != null ) {
            // Loop over buttons in use
            for( int i= usageMap.nextSetBit( 0 ); i >= 0; i= usageMap.nextSetBit( i + 1 ) ) {
                SvgElement button= (SvgElement)buttons.get( i );
                Shape shape= button.getShape();
                if( shape != null ) {
                    // Select color based on button type
                    if( "led".equals( button.getAttribute( "svea:type" ) ) ) {
                        g.setPaint( selectLedFillColor );
                    }
                    else {
                        g.setPaint( selectFillColor );
                    }
                    // The transform is reset on every pass because the icon loop translates it.
                    g.setTransform( defaultTransform );
                    g.fill( shape );
                }
            }
        }

        // Place icons after fill and before selection
        if( icons != null && buttons != null ) {
            for( int i= 0; i < icons.size(); i++ ) {
                // Only display if defined for this button
                SvgElement icon= (SvgElement)icons.get( i );
                if( icon != null ) {
                    // Locate icon in center of button shape
                    SvgElement button= (SvgElement)buttons.get( i );
                    Shape buttonShape= button.getShape();
                    Shape iconShape= icon.getShape();
                    if( iconShape != null && buttonShape != null ) {
                        Rectangle2D buttonBounds= buttonShape.getBounds2D();
                        Rectangle2D iconBounds= iconShape.getBounds2D();
                        g.setPaint( defaultPaint );
                        g.setStroke( defaultStroke );
                        g.setTransform( defaultTransform );
                        // Moves the icon's bounds center onto the button's bounds center, e.g. a
                        // button centered at (50,40) and an icon centered at (5,5) translate by
                        // (45,35).
                        g.translate(
                            buttonBounds.getCenterX() - iconBounds.getCenterX(), 
                            buttonBounds.getCenterY() - iconBounds.getCenterY() );
                        icon.paint2D( g );
                    }
                }
            }
        }

        // Highlight selected button if any
        if( selectedIndex >= 0 ) {
            // selectedIndex is only non-negative after findSelectedIndex found a button, so
            // buttons is set here.
            SvgElement button= (SvgElement)buttons.get( selectedIndex );
            Shape shape= button.getShape();
            if( shape != null ) {
                g.setPaint( selectStrokeColor );
                g.setStroke( new BasicStroke( 2.0f ) );
                g.setTransform( defaultTransform );
                g.draw( shape );
            }
        }
    }


    /**
     * Determine button index for corresponding Shape.
     *
     * @param pointer Action position
     * @return button index or -1 if not found
     */
    public int findSelectedIndex( Point pointer )
    {
        int index= -1;
        SvgElement button= null;
        // Requires setSvgRoot to have been called, since buttons is null before that. Where shapes
        // overlap, the lowest index wins.
        for( int i= 0; i < buttons.size(); i++ ) {
            button= (SvgElement)buttons.get( i );
            Shape shape= button.getShape();
            if( shape != null && shape.contains( pointer.getX(), pointer.getY() ) ) {
                index= i;
                break;
            }
        }
        return index;
    }

    /**
     * @param pointer Screen position of pointer in component coordinates
     */
    public void mouseSelect( Point pointer )
    {
        // Convert to inner pointer position
        Insets insets= getInsets();
        // Mutates the caller's point, so each event point must be translated only once.
        pointer.translate( -insets.left, -insets.top );

        // Determine selected shape index
        int index= findSelectedIndex( pointer );

        // Set selection only if changed
        if( selectedIndex != index ) {
            selectedIndex= index;
            if( index >= 0 ) {
                // Set tooltip to current selection (type if id is empty)
                SvgElement button= (SvgElement)buttons.get( index );
                String info= button.getAttribute( "svea:type" );
                String id= button.getAttribute( "svea:index" );
                if( id != null && id.length() > 0 ) {
                    // Tooltip reads e.g. "led 12", or just the type when the index attribute is
                    // empty.
                    info+= " " + id;
                }
                setToolTipText( info );
            }
            else {
                // Nothing selected now, suppress tooltip
                setToolTipText( null );
            }
            repaint();
        }

    }

    /**
     * Mouse is not within region.
     */
    public void mouseExit()
    {
        // Deselect current button
        if( selectedIndex != -1 ) {
            // The tooltip is left as it is; only the highlight is removed.
            selectedIndex= -1;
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

    static class Mouse extends MouseAdapter
    {
        private final ButtonPanel panel;


        Mouse( ButtonPanel panel )
        {
            this.panel= panel;
        }

        public void mouseExited( MouseEvent e )
        {
            panel.mouseExit();
        }

        /**
         * Generate click action for the button under the pointer, if any.
         */
        public void mouseClicked( MouseEvent e )
        {
            // Convert x,y to inner pointer position
            Point pointer= e.getPoint();
            Insets insets= panel.getInsets();
            pointer.translate( -insets.left, -insets.top );

            // Determine selected shape index
            int index= panel.findSelectedIndex( pointer );
            if( index >= 0 ) {
                // Performed click on a button, generate action
                panel.performClick( index, e.getModifiersEx(), e.getClickCount() );
            }

        }
    }


    // ======== NON-VISUAL comp ========


    // Event listener list.
    Vector actionListeners= new Vector();

    public void addActionListener( ActionListener listener )
    {
        synchronized( actionListeners ) {
            actionListeners.add( listener );
        }
    }

    public void removeActionListener( ActionListener listener )
    {
        synchronized( actionListeners ) {
            actionListeners.remove( listener );
        }
    }

    public void performAction( ActionEvent event )
    {
        // Copy array to allow removal in callbacks
        Object[] list;
        // The snapshot is taken under the lock, but the listeners run outside it, so a callback
        // may add or remove listeners without deadlock or concurrent modification.
        synchronized( actionListeners ) {
            list= actionListeners.toArray();
        }

        // Forward event to each listener
        for( int i= 0; i < list.length; i++ ) {
            ((ActionListener)list[ i ] ).actionPerformed( event );
        }
    }

    /**
     * Generate corresponding action
     */
    public void performClick( int buttonIndex, int modifiers, int clickCount )
    {
        // Generate and execute corresponding click event
        String action= getButtonType( buttonIndex );
        String id= getButtonID( buttonIndex );
        // The command is "type id clicks", e.g. "led 3 2". With a null id only the type is sent,
        // and the click count is lost.
        if( id != null ) {
            action= action + " " + id + " " + clickCount; 
        }

        ActionEvent event=
            new ActionEvent( this, ActionEvent.ACTION_PERFORMED, action, modifiers );

        // Send to each listener
        performAction( event );
    }


    /**
    *  Just for testing purposes from the command line.
    */
    public static void main( String[] args )
    {
        if( args.length > 0 ) {
            System.out.println( "Opening: " + args[ 0 ] );

            try {
                // Load SVG file
                Loader loader= new Loader();
                Document doc= loader.load( args[ 0 ] );

                // If loaded display
                System.out.println( "... loaded." );
                SvgRoot svg= new SvgRoot( doc.getDocumentElement() );
                System.out.println( "Size: " + svg.getWidth() + " x " + svg.getHeight() );

                // Setup graphics display
                ButtonPanel panel= new ButtonPanel();
                panel.setSvgRoot( svg );
                JScrollPane scroll= new JScrollPane();
                scroll.setViewportView( panel );
                JDialog dialog= new JDialog( 
                    new JFrame(), true );
                dialog.setTitle( args[ 0 ] );
                dialog.setDefaultCloseOperation( javax.swing.WindowConstants.DISPOSE_ON_CLOSE );
                dialog.getContentPane().add( scroll, java.awt.BorderLayout.CENTER );
                dialog.setSize( 800, 600 );
                // The dialog is modal, so execution blocks here until it is closed.
                dialog.show();

                System.out.println( "Bye." );
            }
            catch( Exception ex ) {
                System.out.println( "IOE: " + ex.getMessage() );
                Debug.errorTrace( ex );
            }
        }
        else {
            System.out.println( "No SVG file specified" );
        }
        // Exits the JVM on every path; this entry point is meant to run alone.
        System.exit( 0 );
    }
}

/* end of file */
