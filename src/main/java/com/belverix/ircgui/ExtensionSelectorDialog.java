/*
 * Wraps an ExtensionSelectorPanel in a dialog with a status line and a Save button. The
 * constructor builds the bottom control bar first, then complete adds the selector and applies
 * texts and size from resources. setDatabase hands the database to the panel and shows its subbus
 * support in the status label, and Save simply disposes the dialog.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceMan;
import com.belverix.irc.DatabaseInterface;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ExtensionSelectorDialog extends JDialog
    implements ActionListener
{
    /**
     * Uses the resource bundle named for ExtensionSelectorMain, so keys such as title, width and
     * height are read from there.
     */
    CssResourceMan rsc = new CssResourceMan("com.belverix.ircgui.ExtensionSelectorMain");
    //Variables declaration - do not modify
    private JButton btSave;
    private JPanel controlPanel;
    private JLabel lbStatus;
    //End of variables declaration
    
    protected ExtensionSelectorPanel selector;

    public ExtensionSelectorDialog(Frame parent, boolean modal)
    {
        super(parent, modal);
        initComponents();
        complete();
    }

    private void initComponents()//GEN-BEGIN:initComponents
    {
        controlPanel = new JPanel();
        lbStatus = new JLabel();
        btSave = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        controlPanel.setLayout(new GridBagLayout());

        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        controlPanel.add(lbStatus, gridBagConstraints);

        // This text is replaced in complete by the resource string.
        btSave.setText("Save");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(2, 0, 2, 2);
        controlPanel.add(btSave, gridBagConstraints);

        getContentPane().add(controlPanel, BorderLayout.SOUTH);

        pack();
    }//GEN-END:initComponents

    /**
     * @param args the command line arguments
     */
    public static void main (String args[])
    {
        // Opens the dialog with no database set, so the status label stays empty.
        new ExtensionSelectorDialog(new JFrame(), true).show();
    }
    
    private void complete()
    {
        setTitle(rsc.getString("title"));
        btSave.setText(rsc.getString("btSave-text"));
        btSave.setToolTipText(rsc.getString("btSave-tip"));
        btSave.addActionListener(this);

        selector = new ExtensionSelectorPanel();
        selector.setAllowInternal(true);
        // With no constraint, the content pane's BorderLayout puts the selector in the center,
        // above the control bar.
        getContentPane().add(selector);
        // Runs after pack, so the resource size overrides the packed size.
        setSize(rsc.getInt("width"), rsc.getInt("height"));
    }

    public void setDatabase(DatabaseInterface database)
    {
        selector.setDatabase(database);
        // A null database is still passed to the panel but leaves the status text unchanged.
        if(database != null)
        {
            lbStatus.setText(rsc.getString("lbSupport-text") +
                database.getIrcConfig().getSubbusSupport());
        }
    }

    /**
     * Handle the action events from this dialog.
     */
    public void actionPerformed(ActionEvent e)
    {
        if(e.getSource() == btSave)
            dispose();
    }
}
