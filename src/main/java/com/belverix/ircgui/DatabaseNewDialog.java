/*
 * A modal-capable dialog that asks how to add a database: as a new one, a clone or a link, with a
 * list of template databases to pick from. initComponents builds the widgets with placeholder
 * texts, and complete then replaces those texts with resource strings, registers listeners and
 * sizes the window. The caller supplies a project manager through setProjectMan, which fills the
 * template list from every project's database entries. After the dialog closes, the caller reads
 * the chosen option from getResponse and the picked entry from getSelelectedTemplate.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceMan;
import com.belverix.irc.project.DatabaseInfoInterface;
import com.belverix.irc.project.ProjectInterface;
import com.belverix.irc.project.ProjectManInterface;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.border.TitledBorder;

public class DatabaseNewDialog extends JDialog implements ActionListener 
{
    /**
     * Resource lookup keyed by this class's name; complete and setupBounds read all visible texts
     * and the window size from it.
     */
    CssResourceMan rsc = new CssResourceMan(this.getClass().getName());

    /** Creates new form */
    public DatabaseNewDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);

        // initComponents must run before complete, because complete sets texts and listeners on
        // the fields that initComponents creates.
        initComponents();
        complete();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        btGroupOption = new javax.swing.ButtonGroup();
        mainPanel = new javax.swing.JPanel();
        panelOptions = new javax.swing.JPanel();
        rbNewDb = new javax.swing.JRadioButton();
        rbCloneDb = new javax.swing.JRadioButton();
        rbLinkDb = new javax.swing.JRadioButton();
        panelTemplate = new javax.swing.JPanel();
        lbTemplateTitle = new javax.swing.JLabel();
        scrollTemplate = new javax.swing.JScrollPane();
        lsTemplate = new javax.swing.JList();
        controlPanel = new javax.swing.JPanel();
        btOk = new javax.swing.JButton();
        btCancel = new javax.swing.JButton();

        // Closing the window this way disposes it without touching response, so it keeps its
        // CANCEL_OPTION starting value.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        mainPanel.setLayout(new java.awt.GridBagLayout());

        panelOptions.setLayout(new java.awt.GridBagLayout());

        // The button group lets at most one radio be selected and this one starts selected, so OK
        // normally finds one of the three selected.
        rbNewDb.setSelected(true);
        rbNewDb.setText("New");
        btGroupOption.add(rbNewDb);
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 0, 2);
        panelOptions.add(rbNewDb, gridBagConstraints1);

        rbCloneDb.setText("Clone");
        btGroupOption.add(rbCloneDb);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 0, 2);
        panelOptions.add(rbCloneDb, gridBagConstraints1);

        rbLinkDb.setText("Link");
        btGroupOption.add(rbLinkDb);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 0, 2);
        panelOptions.add(rbLinkDb, gridBagConstraints1);

        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(2, 2, 2, 2);
        mainPanel.add(panelOptions, gridBagConstraints2);

        panelTemplate.setLayout(new java.awt.GridBagLayout());

        lbTemplateTitle.setText("Tpl");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.insets = new java.awt.Insets(5, 9, 2, 2);
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        panelTemplate.add(lbTemplateTitle, gridBagConstraints1);

        // Single selection means getSelelectedTemplate has at most one value to return.
        lsTemplate.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        scrollTemplate.setViewportView(lsTemplate);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.insets = new java.awt.Insets(0, 2, 0, 2);
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        panelTemplate.add(scrollTemplate, gridBagConstraints1);

        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints2.insets = new java.awt.Insets(2, 2, 2, 2);
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.weighty = 1.0;
        mainPanel.add(panelTemplate, gridBagConstraints2);

        getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

        btOk.setText("OK");
        controlPanel.add(btOk);

        btCancel.setText("Cancel");
        controlPanel.add(btCancel);

        getContentPane().add(controlPanel, java.awt.BorderLayout.SOUTH);

        // The size pack computes here is replaced by setupBounds, which complete calls afterwards.
        pack();
    }//GEN-END:initComponents
    
    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton btCancel;
    private javax.swing.ButtonGroup btGroupOption;
    private javax.swing.JButton btOk;
    private javax.swing.JPanel controlPanel;
    private javax.swing.JLabel lbTemplateTitle;
    private javax.swing.JList lsTemplate;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JPanel panelOptions;
    private javax.swing.JPanel panelTemplate;
    private javax.swing.JRadioButton rbCloneDb;
    private javax.swing.JRadioButton rbLinkDb;
    private javax.swing.JRadioButton rbNewDb;
    private javax.swing.JScrollPane scrollTemplate;
    // End of variables declaration//GEN-END:variables

    int response = CANCEL_OPTION;
    /**
     * Codes reported by getResponse; response starts as CANCEL_OPTION, so a dialog closed without
     * pressing OK reports cancel.
     */
    public static final int CANCEL_OPTION = 0;
    public static final int CREATE_OPTION = 1;
    public static final int CLONE_OPTION  = 2;
    public static final int LINK_OPTION   = 3;
    
    /**
     * The "New", "Clone", "Link" and "Tpl" texts set in initComponents are only placeholders and
     * are overwritten here.
     */
    private void complete() {
        
        // Set internationalized text
        setTitle(rsc.getString("title"));
        
        panelOptions.setBorder(new TitledBorder(
                rsc.getString("panelOptions-title")));
        rbNewDb.setText(    rsc.getString("rbNewDb-text"));
        rbNewDb.setToolTipText(    rsc.getString("rbNewDb-tip"));
        rbCloneDb.setText(  rsc.getString("rbCloneDb-text"));
        rbCloneDb.setToolTipText(    rsc.getString("rbCloneDb-tip"));
        rbLinkDb.setText(   rsc.getString("rbLinkDb-text"));
        rbLinkDb.setToolTipText(    rsc.getString("rbLinkDb-tip"));
        
        lbTemplateTitle.setText(
                rsc.getString("panelTemplate-title"));
        btOk.setText(    rsc.getString("btOk-text"));
        btCancel.setText(    rsc.getString("btCancel-text"));
        
        // Setup handlers
        btOk.addActionListener(this);
        btCancel.addActionListener(this);
        
        // Radio events reach actionPerformed but match neither button branch, so the selected
        // option is read only when OK is pressed.
        rbNewDb.addActionListener(this);
        rbCloneDb.addActionListener(this);
        rbLinkDb.addActionListener(this);
        
        // Set the bounds
        setupBounds();
    }

    /**
     * For a modal dialog, read this after setVisible(true) returns, since actionPerformed sets it
     * just before dispose.
     */
    public int getResponse() {
        return response;
    }
    
    /**
     * Centres the window using the size from the resources; with a 1920x1080 screen and a 400x300
     * dialog, x is (1920-400)/2 = 760 and y is (1080-300)/2 = 390. A dialog larger than the screen
     * gets a negative origin.
     */
    public void setupBounds() {
        // Centre in screen
        int width   = rsc.getInt("width");
        int height  = rsc.getInt("height");

        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

        setBounds((screen.width-width)/2, (screen.height-height)/2, width, height);
    }

    /**
     * Stays null until setProjectMan is called; until then the template list is empty.
     */
    ProjectManInterface   projectMan;
    
    /**
     * Each call rebuilds the template list from the given manager, replacing any earlier contents.
     */
    public void setProjectMan(ProjectManInterface pm) {
        this.projectMan = pm;
        fillTemplateList();
    }
    
    // Fill the template list from the project manager
    protected void fillTemplateList() {
        // Collected into a Vector because JList.setListData takes one.
        Vector list = new Vector();
        if (projectMan != null) {
            // Flattens all projects' database entries into one list, in project order and then
            // entry order; the same entry is not de-duplicated.
            Iterator projectIterator = projectMan.getProjectList().iterator();
            while (projectIterator.hasNext()) {
                ProjectInterface project = 
                    (ProjectInterface) projectIterator.next();
                
                Iterator databaseIterator = 
                    project.getDatabaseInfoList().iterator();
                while (databaseIterator.hasNext()) {
                    list.add(new ListItem((DatabaseInfoInterface)
                                                        databaseIterator.next()));
                }
            }
        }
        // A null manager or projects without databases leave the list empty.
        lsTemplate.setListData(list);
        // The first entry is preselected so getSelelectedTemplate returns a value without the user
        // clicking; an empty list keeps no selection.
        if (list.size()>0) {
            lsTemplate.setSelectedIndex(0);
        }
    }
    
    /**
     * Returns null when nothing is selected, because getSelectedValue is then null and fails the
     * instanceof test.
     */
    public DatabaseInfoInterface getSelelectedTemplate() {
        Object item = lsTemplate.getSelectedValue();
        if (item instanceof ListItem) {
            return ((ListItem)item).info;
        }
        return null;
    }
    
    //* Implements ActionListener
    public void actionPerformed(ActionEvent e) {
        
        // OK maps the selected radio to its code and closes; Cancel records CANCEL_OPTION and
        // closes.
        if (e.getSource() == btOk) {
            if      (rbNewDb.isSelected()) {
                response = CREATE_OPTION;
            }
            else if (rbCloneDb.isSelected()) {
                response = CLONE_OPTION;
            }
            else if (rbLinkDb.isSelected()) {
                response = LINK_OPTION;
            }
            dispose();
        }
        else if (e.getSource() == btCancel) {
            response = CANCEL_OPTION;
            dispose();
        }
    }

    /**
     * Wraps a database entry so the list shows a readable label through toString while
     * getSelelectedTemplate gets the entry back.
     */
    class ListItem {
        public DatabaseInfoInterface   info;
        public ListItem(DatabaseInfoInterface info) {
            this.info = info;
        }
        /**
         * With parent name "Main", directory "db1" and config "test" the label is "Main
         * [db1//test]"; without a parent or config it is just "[db1]".
         */
        public String toString() {
            StringBuffer buf = new StringBuffer();
            if (info.getParent() != null) {
                buf.append(info.getParent().getName());
                buf.append(' ');
            }
            buf.append('[');
            buf.append(info.getDirectoryName());
            String cfg = info.getConfigName();
            // The config part and its "//" separator are added only for a non-empty config name.
            if (cfg != null && cfg.length() > 0) {
                buf.append("//");
                buf.append(cfg);
            }
            buf.append(']');
            return buf.toString();
        }
        
    }
    
    
}
