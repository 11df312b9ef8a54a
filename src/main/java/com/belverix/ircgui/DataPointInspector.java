/*
 * A Swing dialog that shows one data point's value three ways: a formatted text field, a hex text
 * field and a tree panel, plus a read-only row showing what the value holder currently encodes.
 * setDataPoint builds a DataServer and DynamicDataFormat for the point, derives a SimpleFormat and
 * the tree panel's value holder from them, then loads the point's current raw bytes. Every edit,
 * whether typed into a field or made in the tree, goes through the shared treePanel.valueHolder;
 * when that holder is null the dialog works on plain hex text instead. The Apply buttons forward
 * their event to registered listeners, and Escape or closing the window disposes the dialog and
 * closes the server connector.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceMan;
import com.belverix.irc.DataPointInterface;
import com.belverix.irc.DataServer;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.DynamicDataFormat;
import com.belverix.lns.SimpleFormat;
import com.belverix.lns.data.NeuronInputStream;
import com.belverix.lns.data.NeuronOutputStream;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Acts as the action listener for its own fields, buttons and tree panel, and relays Apply events
 * to outside listeners.
 */
public class DataPointInspector extends JDialog implements ActionListener {
    
    /**
     * Resource lookup keyed by this class's name; it supplies every visible text, the mnemonics,
     * the dialog size and the title pattern.
     */
    CssResourceMan rsc; 
    
    /**Creates new form DataPointInspector */
    public DataPointInspector(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        // The resources must exist and the components must be built before complete(), because
        // complete() relabels and wires the components from these resources.
        rsc = new CssResourceMan(getClass().getName());
        initComponents();
        complete();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        topPanel = new javax.swing.JPanel();
        lbValue = new javax.swing.JLabel();
        tfValue = new javax.swing.JTextField();
        btApplyValue = new javax.swing.JButton();
        lbHex = new javax.swing.JLabel();
        tfHex = new javax.swing.JTextField();
        btApplyHex = new javax.swing.JButton();
        bottomPanel = new javax.swing.JPanel();
        lbBack = new javax.swing.JLabel();
        tfBackValue = new javax.swing.JTextField();
        tfBackHex = new javax.swing.JTextField();
        btDefaultValue = new javax.swing.JButton();

        // Closing the window disposes the dialog, so the dispose override below runs and closes
        // the server connector.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        topPanel.setLayout(new java.awt.GridBagLayout());

        // Placeholder label; complete() replaces all three label texts from resources.
        lbValue.setText("Value");
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 0, 0);
        topPanel.add(lbValue, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 0, 0);
        topPanel.add(tfValue, gridBagConstraints1);

        btApplyValue.setText("Apply");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        // REMAINDER ends the grid row, so the value row and the hex row each finish with their own
        // Apply button.
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 0, 2);
        topPanel.add(btApplyValue, gridBagConstraints1);

        lbHex.setText("Value");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 2, 0);
        topPanel.add(lbHex, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 2, 0);
        topPanel.add(tfHex, gridBagConstraints1);

        btApplyHex.setText("Apply");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 2, 2);
        topPanel.add(btApplyHex, gridBagConstraints1);

        getContentPane().add(topPanel, java.awt.BorderLayout.NORTH);

        bottomPanel.setLayout(new java.awt.GridBagLayout());

        lbBack.setText("Value");
        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints2.insets = new java.awt.Insets(2, 2, 2, 0);
        bottomPanel.add(lbBack, gridBagConstraints2);

        // The back fields only echo the holder's current encoding, so they can be neither edited
        // nor focused.
        tfBackValue.setEditable(false);
        tfBackValue.setFocusable(false);
        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(2, 2, 2, 0);
        bottomPanel.add(tfBackValue, gridBagConstraints2);

        tfBackHex.setEditable(false);
        tfBackHex.setFocusable(false);
        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.insets = new java.awt.Insets(2, 2, 2, 2);
        gridBagConstraints2.weightx = 1.0;
        bottomPanel.add(tfBackHex, gridBagConstraints2);

        // The Default button sits on its own row, anchored to the right edge of the bottom panel.
        btDefaultValue.setText("Default");
        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints2.insets = new java.awt.Insets(0, 0, 2, 2);
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.EAST;
        bottomPanel.add(btDefaultValue, gridBagConstraints2);

        getContentPane().add(bottomPanel, java.awt.BorderLayout.SOUTH);

    }//GEN-END:initComponents
    public static void main(String args[]) {
        // show() blocks because the dialog is modal; no data point is set, so the value holder
        // stays null.
        new DataPointInspector(new JFrame(), true).show();
    }
    
    private void complete() {
        // The tree fills the CENTER area between the top and bottom panels; its action events
        // reach actionPerformed, which calls setTreeValue.
        treePanel = new ValueTreePanel();
        getContentPane().add(treePanel, java.awt.BorderLayout.CENTER);
        
        treePanel.addActionListener(this);
        
        btApplyHex.setText(rsc.getString("btApply-text"));
        btApplyValue.setText(rsc.getString("btApply-text"));
        setMnemo(btApplyValue, "btApply-mnemonic");
        
        btDefaultValue.setText(rsc.getString("btDefaultValue-text"));
        setMnemo(btDefaultValue, "btDefaultValue-mnemonic");
        
        lbBack.setText(rsc.getString("lbBack-text"));
        lbHex.setText(rsc.getString("lbHex-text"));
        lbValue.setText(rsc.getString("lbValue-text"));
        tfBackValue.setToolTipText(rsc.getString("tfBackValue-tip"));
        tfBackHex.setToolTipText(rsc.getString("tfBackHex-tip"));
        
        // The size comes from resources instead of a computed preferred size.
        setSize(rsc.getInt("width"), rsc.getInt("height"));
        
        btApplyValue.addActionListener(this);
        btApplyHex.addActionListener(this);
        btDefaultValue.addActionListener(this);
        // Pressing Enter in a text field only previews the value; unlike Apply, it does not notify
        // outside listeners.
        tfValue.addActionListener(this);
        tfHex.addActionListener(this);
        
        // One shared listener is attached to the fields, the Apply buttons and the dialog, so
        // Escape closes the dialog from any of them.
        EscapeListener escape = new EscapeListener(this);
        tfValue.addKeyListener(escape);
        tfHex.addKeyListener(escape);
        btApplyValue.addKeyListener(escape);
        btApplyHex.addKeyListener(escape);
        addKeyListener(escape);
    }
    
    protected void setMnemo(JButton bt, String ref) {
        String mnemo = rsc.getString(ref);
        // A missing or empty resource leaves the button without a mnemonic; only the first
        // character is used.
        if (mnemo != null && mnemo.length() > 0)
            bt.setMnemonic(mnemo.charAt(0));
    }
    
    protected void refreshTitle() {
        // The data point fills the {0} slot through its string form; a null point prints as
        // "null".
        MessageFormat msg = new MessageFormat(rsc.getString("title"));
        setTitle(msg.format(new Object[]{dataPoint}));
    }
    
    protected void refreshBack() {
        // With no holder, the back fields and the tree are cleared; otherwise the holder is
        // formatted for the text field and serialized to bytes for the hex field.
        if (treePanel.valueHolder == null) {
            tfBackValue.setText("");
            tfBackHex.setText("");
            treePanel.clear();
        } else {
            tfBackValue.setText(simpleFormat.format(treePanel.valueHolder));
            NeuronOutputStream nos = new NeuronOutputStream();
            try {
                treePanel.valueHolder.writeTo(nos);
            } catch (IOException ioe) {
                // On a write failure only a message is logged, and the hex field shows whatever
                // bytes were written before the failure.
                Debug.message(this, "unformat: "+ioe);
            }
            tfBackHex.setText(nos.toHexString());
        }        
    }
    
    protected void refreshTree() {
        treePanel.refresh();
    }
    
    /**
     * Takes hex text without a 0x prefix; with no holder, "0A1B" becomes "0x0A1B" in the value
     * field.
     */
    protected void setRawValue(String raw) {
        if (treePanel.valueHolder == null) {
            tfValue.setText("0x"+raw);
        } else {
            // The holder decodes the raw text, then the value field, the back row and the tree are
            // all redrawn from the holder.
            NeuronInputStream nis = new NeuronInputStream(raw);
            try {
                treePanel.valueHolder.readFrom(nis);
            } catch (IOException ioe) {
                Debug.message(this, "format: "+ioe);
            }
            tfValue.setText(simpleFormat.format(treePanel.valueHolder));
            refreshBack();
            refreshTree();
        }
    }
    
    protected void setValue(String value) {
        if (treePanel.valueHolder == null) {
            // The prefix check ignores case, so "0X1F" and "0x1F" both become "1F", and "1F" stays
            // as it is.
            if (value.toLowerCase().startsWith("0x"))
                tfHex.setText(value.substring(2));
            else 
                tfHex.setText(value);
        } else {
            // After the text is parsed into the holder, the hex field is reset from the back row
            // so it matches the holder's actual encoding.
            simpleFormat.parse(value, treePanel.valueHolder);
            refreshBack();
            refreshTree();
            tfHex.setText(tfBackHex.getText());
        }
    }
    
    protected void setTreeValue() {
        // The tree has already changed the holder; re-encoding it first lets both edit fields copy
        // the new text and hex.
        refreshBack();
        tfValue.setText(tfBackValue.getText());
        tfHex.setText(tfBackHex.getText());
    }
    
    protected void resetDefaultValue() {
        // Only fills the fields with the default; listeners are not notified until the user
        // presses Apply.
        if (dataPoint != null) {
            byte[] data = dataPoint.getDefaultRawValue();
            String text = NumberUtils.byteArrayToHexString(data);
            tfHex.setText(text);
            setRawValue(text);
        }
    }
    
    protected void requestValue() {
        // Expects dataPoint to be set; the hex field is filled first because the branch with no
        // holder copies it into the value field.
        byte[] data = dataPoint.getRawValue();
        
        tfHex.setText(NumberUtils.byteArrayToHexString(data));
        if (treePanel.valueHolder != null) {
            NeuronInputStream nis = new NeuronInputStream(data);
            try {
                treePanel.valueHolder.readFrom(nis);
            } catch (IOException ioe) {
                Debug.message(this, "format: "+ioe);
            }
            tfValue.setText(simpleFormat.format(treePanel.valueHolder));
        } else {
            tfValue.setText("0x"+tfHex.getText());
        }
        refreshBack();
    }

    public void setDataPoint(DataPointInterface dp) {
        dataPoint = dp;
        if (dp != null && dp.getParent() != null && dp.getParent().getParent() != null 
                && dp.getParent().getParent().getDatabase() != null) {
            DatabaseInterface database = dp.getParent().getParent().getDatabase();
            // The connector comes from the database two parents above the point; if any link in
            // that chain is null, the server gets no connector.
            dataServer = new DataServer(database.getCommandConnector());
        } else 
            dataServer = new DataServer(null);
        // The order matters: the format needs the server, the SimpleFormat and the holder need the
        // format, and requestValue branches on the holder, so the holder must be assigned before
        // it runs.
        dynamicFormat = new DynamicDataFormat(dataServer);
        simpleFormat = new SimpleFormat(dynamicFormat.extractPid(dataPoint), 3);
        treePanel.valueHolder = dynamicFormat.extractDataHolder(dp);
        requestValue();
        refreshTitle();
        treePanel.setDataPoint(dp);
    }    
    
    public void setApplyEnabled(boolean enabled) {
        // Lets the owner block committing values while Enter in the fields still previews them.
        btApplyValue.setEnabled(enabled);
        btApplyHex.setEnabled(enabled);
    }
    
    public String getValue() {
        // With no holder, the value field's text is returned exactly as typed, including any "0x"
        // prefix.
        if (treePanel.valueHolder == null)
            return tfValue.getText();
        return simpleFormat.format(treePanel.valueHolder);
    }
    
    public byte[] getRawValue() {
        // With no holder, the hex field's text is parsed into bytes; otherwise the holder is
        // serialized.
        if (treePanel.valueHolder == null)
            return NumberUtils.parseHexBytes(tfHex.getText());
        NeuronOutputStream nos = new NeuronOutputStream();
        try {
            treePanel.valueHolder.writeTo(nos);
        } catch (IOException ioe) {
            Debug.message(this, "unformat: "+ioe);
        }
        return nos.toByteArray();
    }
    
    public void dispose() {
        // The base dialog is disposed first; any failure while closing the connector is ignored,
        // so disposal never throws from here.
        super.dispose();
        if (dataServer != null 
               && dataServer.getConnector() != null) {
            try {
                dataServer.getConnector().close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Enter in a field and the Apply buttons run the same setter; only the Apply buttons end any
     * tree cell edit first and then forward the same event, whose source is the button, to
     * listeners.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == tfValue)
            setValue(tfValue.getText());
        else if (e.getSource() == btApplyValue) {
            treePanel.stopEditing();
            setValue(tfValue.getText());
            fireEvent(e);
        } else if (e.getSource() == tfHex)
            setRawValue(tfHex.getText());
        else if (e.getSource() == btApplyHex) {
            treePanel.stopEditing();
            setRawValue(tfHex.getText());
            fireEvent(e);
        } else if (e.getSource() == treePanel)
            setTreeValue();
        else if (e.getSource() == btDefaultValue)
            resetDefaultValue();
    }
    
    /**
     * Escape disposes the inspector and consumes the key so it goes no further.
     */
    static class EscapeListener extends KeyAdapter {
        private final DataPointInspector inspector;
        EscapeListener(DataPointInspector inspector) {
            this.inspector = inspector;
        }
        public void keyReleased(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                inspector.dispose();
                e.consume();
            }
        }
    }
    
    /**
     * Raw Vector of listeners; a listener added twice is called twice, and listeners run in the
     * order they were added.
     */
    Vector actionListeners = new Vector();
    public void addActionListener(ActionListener listener) {
        actionListeners.add(listener);
    }

    protected void fireEvent(ActionEvent e) {
        // Listeners run on the calling thread, one after another.
        for (Iterator i=actionListeners.iterator(); i.hasNext(); )
            ((ActionListener) i.next()).actionPerformed(e);
    }
    
    // instance variables
    DataServer dataServer;
    /**
     * Rebuilt on each setDataPoint call, together with dataServer and simpleFormat.
     */
    DynamicDataFormat dynamicFormat;
    SimpleFormat simpleFormat;
    DataPointInterface dataPoint;
    /**
     * Its valueHolder is the state shared by every edit path in this dialog.
     */
    ValueTreePanel treePanel;
    
    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton btApplyHex;
    private javax.swing.JButton btApplyValue;
    private javax.swing.JButton btDefaultValue;
    private javax.swing.JPanel bottomPanel;
    private javax.swing.JLabel lbBack;
    private javax.swing.JLabel lbHex;
    private javax.swing.JLabel lbValue;
    private javax.swing.JTextField tfBackHex;
    private javax.swing.JTextField tfBackValue;
    private javax.swing.JTextField tfHex;
    private javax.swing.JTextField tfValue;
    private javax.swing.JPanel topPanel;
    // End of variables declaration//GEN-END:variables
    
}
