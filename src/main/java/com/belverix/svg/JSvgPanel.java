package com.belverix.svg;

import com.belverix.util.Debug;
import com.belverix.xml.Loader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

/**
 * A panel to display a Scalable Vector Graphics image (with the help of Java2D).
 * <p>
 * Testing:
 * After compiling the source, execute
 * <pre>
 *   java -cp . com.belverix.svg.JSvgPanel [svg-file]
 * </pre>
 */
public class JSvgPanel extends JPanel {
    protected SvgRoot svgRoot;

    /**
     * Constructor.
     */
    public JSvgPanel() {
    }

    /**
     * Set the root element of the SVG.
     */
    public void setSvgRoot(SvgRoot svgRoot) {
        this.svgRoot = svgRoot;
        // Resizes at once to the new image so a scroll pane sees the right extent without waiting
        // for a layout pass.
        setSize(getMinimumSize());
    }

    /**
     * Return the minimum dimension for this panel.
     * <p>
     * Uses the size of the SVG plus the insets when an SVG is set.
     */
    public Dimension getMinimumSize() {
        Dimension d = super.getMinimumSize();

        if (svgRoot != null) {
            // One extra pixel in each direction so a stroke on the right or bottom edge is not
            // clipped; a 100 x 50 image gives 101 x 51 before insets.
            d = new Dimension(svgRoot.getWidth() + 1, svgRoot.getHeight() + 1);

            // Insets are added so a border does not cover the image; with insets 2/3/4/5
            // (top/left/bottom/right) a 101 x 51 size grows to 109 x 57.
            Insets i = getInsets();
            if (i != null) {
                d.width += i.left + i.right;
                d.height += i.top + i.bottom;
            }
        }

        return d;
    }

    /**
     * Return the preferred dimension for this panel.
     */
    public Dimension getPreferredSize() {
        // Preferred and minimum size are kept equal so a scroll pane shows scroll bars instead of
        // shrinking the image.
        return getMinimumSize();
    }

    /**
     * Return the currently used root element.
     */
    public SvgRoot getSvgRoot() {
        return svgRoot;
    }

    /**
     * Initialize the graphics device for this panel.
     */
    protected Graphics2D setupGraphics(Graphics g) {
        Graphics tempGraphics = null;
        Insets i = getInsets();

        if (i != null) {
            // Shifts the origin past the left and top insets so the image starts inside any
            // border.
            tempGraphics = g.create(i.left, i.top, getWidth(), getHeight());
        }

        // If getInsets returned null, tempGraphics stays null and the call below throws.
        Graphics2D g2 = (Graphics2D) tempGraphics;

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        return g2;
    }

    /**
     * Render the SVG.
     *
     * @param g
     */
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (svgRoot != null) {
            // The graphics copy from create is not disposed here.
            Graphics2D g2 = setupGraphics(g);
            svgRoot.paint2D(g2);
        }
    }

    /**
     * Unit test.
     */
    public static void main(String[] args) {

        if (args.length > 0) {
            System.out.println("Opening: " + args[0]);
            try {
                // Read the file
                Loader loader = new Loader();
                Document doc = loader.load(args[0]);
                System.out.println("... loaded.");

                // Build the svg root...
                SvgRoot svg = new SvgRoot(doc.getDocumentElement());
                System.out.println("Size: " + svg.getWidth()
                        + " x " + svg.getHeight());

                // Build the draw panel
                JSvgPanel panel = new JSvgPanel();
                panel.setSvgRoot(svg);

                // Wrap it into a scroll pane
                JScrollPane scroll = new JScrollPane();
                scroll.setViewportView(panel);

                // Put it into a modal dialog...
                JDialog dialog = new JDialog(new JFrame(), true);
                dialog.setTitle(args[0]);
                dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                dialog.getContentPane().add(scroll, BorderLayout.CENTER);
                dialog.setSize(800, 600);
                // show on a modal dialog blocks until the dialog is closed, so "Bye." and the exit
                // follow only after that.
                dialog.show();

                System.out.println("Bye.");

            } catch (Exception ex) {
                System.out.println("IOE: " + ex.getMessage());
                Debug.errorTrace(ex);
            }
        } else {
            System.out.println("No SVG file specified");
        }

        // Exits explicitly because the hidden owner frame would otherwise keep the event thread
        // alive.
        System.exit(0);
    }
}
