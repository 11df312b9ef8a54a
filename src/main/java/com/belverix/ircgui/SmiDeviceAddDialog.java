/*
 * Shows a modal dialog where the user picks a device manufacturer and types a hexadecimal slave
 * ID, and builds an SmiDeviceConfig from the two. Each constructor creates the resource manager,
 * builds the widgets, and then localizes them and fills the manufacturer list, in that order,
 * because complete() needs both. The caller calls show(), which clears any earlier result and
 * blocks while the dialog is modal. OK stores a config built from a "manufacturer,0xID" string;
 * Cancel or closing the window leaves the result null. getConfig() then returns the result.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceMan;
import com.belverix.smi.SmiDeviceConfig;
import com.belverix.smi.SmiManufacturer;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class SmiDeviceAddDialog extends javax.swing.JDialog implements ActionListener {

    /**
     * Resource manager keyed by this class name; it supplies the title, message, button texts and
     * the final width and height.
     */
    CssResourceMan rsc;

    /** Creates new form SmiDeviceAddDialog */
    public SmiDeviceAddDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        // rsc must be set before complete(), which reads every text and the size from it; the
        // Dialog-parent constructor repeats the same sequence.
        rsc = new CssResourceMan(getClass().getName());
        initComponents ();
        complete();
    }

    public SmiDeviceAddDialog(java.awt.Dialog parent, boolean modal) {
        super(parent, modal);
        rsc = new CssResourceMan(getClass().getName());
        initComponents ();
        complete();
    }

    /**
     * Lays out the message across the full row, then the manufacturer box, a fixed "0x" label and
     * the ID field that takes the spare width; OK and Cancel sit in the south panel.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        java.awt.GridBagConstraints gridBagConstraints;

        mainPanel = new javax.swing.JPanel();
        lbMessage = new javax.swing.JLabel();
        cbManufacturer = new javax.swing.JComboBox();
        lbHex = new javax.swing.JLabel();
        tfSlaveID = new javax.swing.JTextField();
        controlPanel = new javax.swing.JPanel();
        btOk = new javax.swing.JButton();
        btCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        mainPanel.setLayout(new GridBagLayout());

        lbMessage.setText("message");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 2, 5, 2);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        mainPanel.add(lbMessage, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 2, 0, 2);
        mainPanel.add(cbManufacturer, gridBagConstraints);

        // The user types only the hex digits, because actionPerformed writes the same 0x prefix
        // into the spec itself.
        lbHex.setText("0x");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(2, 2, 0, 0);
        mainPanel.add(lbHex, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 0, 0, 2);
        mainPanel.add(tfSlaveID, gridBagConstraints);

        getContentPane().add(mainPanel, BorderLayout.CENTER);

        btOk.setText("OK");
        controlPanel.add(btOk);

        btCancel.setText("Cancel");
        controlPanel.add(btCancel);

        getContentPane().add(controlPanel, BorderLayout.SOUTH);

        // pack gives a first size, which complete() then overrides with the resource width and
        // height.
        pack();
    }//GEN-END:initComponents

    /**
     * Manual test entry point: show() blocks until the modal dialog is dismissed, and then the
     * result (null unless OK was pressed) is printed before exit.
     */
    public static void main(String args[]) {
        SmiDeviceAddDialog dialog = new SmiDeviceAddDialog(new javax.swing.JFrame(), true);
        System.out.println("Opening "+dialog.getClass().getName());
        dialog.show();
        System.out.println("Response: "+dialog.getConfig());
        System.exit(0);
    }

    /**
     * Result of the latest showing; it stays null unless OK was pressed after the last show().
     */
    SmiDeviceConfig deviceConfig = null;

    private void complete() {
        setTitle( rsc.getString("title"));
        lbMessage.setText( rsc.getString("msg"));
        btOk.setText( rsc.getString("btOk-text"));
        btCancel.setText( rsc.getString("btCancel-text"));
        btOk.addActionListener(this);
        btCancel.addActionListener(this);

        // Manufacturers 1 to 15 are added in order, so combo index n holds manufacturer n+1, which
        // actionPerformed relies on.
        for(int i = 1; i <= 15; i++) {
            cbManufacturer.addItem( SmiManufacturer.getManufacturer(i));
        }
        setSize( rsc.getInt("width"),rsc.getInt("height"));
    }

    public void actionPerformed(ActionEvent e) {
        if( e.getSource() == btOk) {
            // Example: with the third entry selected (index 2) and field text "1F", the spec is
            // "3,0x1F". The text is passed as typed, and SmiDeviceConfig parses it.
            String spec = (cbManufacturer.getSelectedIndex() + 1) + ",0x" + tfSlaveID.getText();
            deviceConfig = new SmiDeviceConfig( spec);
        }
        // Both buttons dispose, so a modal show() returns to its caller after either one.
        dispose();
    }

    /**
     * Clearing first means that a reused dialog dismissed by Cancel or by the window close button
     * does not hand back the previous OK result.
     */
    public void show() {
        deviceConfig = null;
        super.show();
    }

    public SmiDeviceConfig getConfig() {
        return deviceConfig;
    }

    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JComboBox cbManufacturer;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JButton btCancel;
    private javax.swing.JButton btOk;
    private javax.swing.JLabel lbHex;
    private javax.swing.JTextField tfSlaveID;
    private javax.swing.JLabel lbMessage;
    private javax.swing.JPanel controlPanel;
    // End of variables declaration//GEN-END:variables

}
