/*
 * A dialog that shows which database is being removed and asks whether to remove its directory,
 * its config or only its link. It is built like the add dialog: initComponents makes the widgets,
 * complete sets resource texts, listeners and bounds. setProjectMan must be called before
 * setDatabaseInfo, because setDatabaseInfo writes the message and then preselects an option by
 * counting how the database is used across all projects of that manager. The caller reads the
 * choice from getResponse after the dialog closes.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceMan;
import com.belverix.irc.project.DatabaseInfoInterface;
import com.belverix.irc.project.ProjectInterface;
import com.belverix.irc.project.ProjectManInterface;
import com.belverix.irc.project.ProjectUtils;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.border.TitledBorder;

public class DatabaseRemoveDialog extends JDialog implements ActionListener 
{
    /**
     * Resource lookup keyed by this class's name, source of the title, texts, message pattern and
     * window size.
     */
    CssResourceMan rsc = new CssResourceMan(this.getClass().getName());
    

    /** Creates new form */
    public DatabaseRemoveDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);

        // complete relies on the components that initComponents has just created.
        initComponents();
        complete();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        btGroupOption = new javax.swing.ButtonGroup();
        mainPanel = new javax.swing.JPanel();
        lbMessage = new javax.swing.JLabel();
        panelOptions = new javax.swing.JPanel();
        rbDbDir = new javax.swing.JRadioButton();
        rbDbConfig = new javax.swing.JRadioButton();
        rbDbLink = new javax.swing.JRadioButton();
        controlPanel = new javax.swing.JPanel();
        btOk = new javax.swing.JButton();
        btCancel = new javax.swing.JButton();

        // Closing through the window frame leaves response at CANCEL_OPTION.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        mainPanel.setLayout(new java.awt.GridBagLayout());

        lbMessage.setText("msg");
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new java.awt.Insets(2, 4, 4, 4);
        mainPanel.add(lbMessage, gridBagConstraints1);

        panelOptions.setLayout(new java.awt.GridBagLayout());

        // This default selection is usually replaced by analyzeTemplateList once setDatabaseInfo
        // is called.
        rbDbDir.setSelected(true);
        rbDbDir.setText("New");
        btGroupOption.add(rbDbDir);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 0, 2);
        panelOptions.add(rbDbDir, gridBagConstraints1);

        rbDbConfig.setText("Clone");
        btGroupOption.add(rbDbConfig);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 0, 2);
        panelOptions.add(rbDbConfig, gridBagConstraints1);

        rbDbLink.setText("Link");
        btGroupOption.add(rbDbLink);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 0, 2);
        panelOptions.add(rbDbLink, gridBagConstraints1);

        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.insets = new java.awt.Insets(2, 2, 2, 2);
        gridBagConstraints2.weightx = 1.0;
        mainPanel.add(panelOptions, gridBagConstraints2);

        getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

        btOk.setText("OK");
        controlPanel.add(btOk);

        btCancel.setText("Cancel");
        controlPanel.add(btCancel);

        getContentPane().add(controlPanel, java.awt.BorderLayout.SOUTH);

        pack();
    }//GEN-END:initComponents
    
    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton btCancel;
    private javax.swing.ButtonGroup btGroupOption;
    private javax.swing.JButton btOk;
    private javax.swing.JPanel controlPanel;
    private javax.swing.JLabel lbMessage;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JPanel panelOptions;
    private javax.swing.JRadioButton rbDbConfig;
    private javax.swing.JRadioButton rbDbDir;
    private javax.swing.JRadioButton rbDbLink;
    // End of variables declaration//GEN-END:variables

    int response = CANCEL_OPTION;
    /**
     * Codes reported by getResponse; closing without OK reports CANCEL_OPTION.
     */
    public static final int CANCEL_OPTION = 0;
    public static final int DIR_OPTION = 1;
    public static final int CONFIG_OPTION  = 2;
    public static final int LINK_OPTION   = 3;
    
    /**
     * Replaces the placeholder texts from initComponents; the message label is filled later by
     * setDatabaseInfo.
     */
    private void complete() {
        
        // Set internationalized text
        setTitle(rsc.getString("title"));
        
        panelOptions.setBorder(new TitledBorder(
                rsc.getString("panelOptions-title")));
        rbDbDir.setText(    rsc.getString("rbDbDir-text"));
        rbDbDir.setToolTipText(    rsc.getString("rbDbDir-tip"));
        rbDbConfig.setText(  rsc.getString("rbDbConfig-text"));
        rbDbConfig.setToolTipText(    rsc.getString("rbDbConfig-tip"));
        rbDbLink.setText(   rsc.getString("rbDbLink-text"));
        rbDbLink.setToolTipText(    rsc.getString("rbDbLink-tip"));
        
        btOk.setText(    rsc.getString("btOk-text"));
        btCancel.setText(    rsc.getString("btCancel-text"));
        
        // Setup handlers
        btOk.addActionListener(this);
        btCancel.addActionListener(this);
        
        // Radio events match neither button in actionPerformed, so they change nothing until OK is
        // pressed.
        rbDbDir.addActionListener(this);
        rbDbConfig.addActionListener(this);
        rbDbLink.addActionListener(this);
        
        // Set the bounds
        setupBounds();
    }

    public int getResponse() {
        return response;
    }
    
    /**
     * Centres the window: a 600x200 dialog on a 1280x800 screen gets origin ((1280-600)/2,
     * (800-200)/2) = (340, 300).
     */
    public void setupBounds() {
        // Centre in screen
        int width   = rsc.getInt("width");
        int height  = rsc.getInt("height");

        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

        setBounds((screen.width-width)/2, (screen.height-height)/2, width, height);
    }

    /**
     * projectMan and dbInfo are both read by analyzeTemplateList; while either is null the link
     * option is chosen.
     */
    ProjectManInterface   projectMan;
    DatabaseInfoInterface dbInfo;
    
    public void setProjectMan(ProjectManInterface pm) {
        this.projectMan = pm;
    }
    
    /**
     * Also triggers the option preselection, so the project manager should already be set.
     */
    public void setDatabaseInfo(DatabaseInfoInterface info) {
        this.dbInfo = info;
        String pattern = rsc.getString("lbMessage-text");
        // "---" stands in the message when no entry is given; otherwise the entry's toString fills
        // placeholder {0} of the resource pattern.
        Object[] param = new Object[]{"---"};
        if (info != null) {
            param[0] = info.toString();
        }
        lbMessage.setText(MessageFormat.format(pattern, param));
        analyzeTemplateList();
    }
    
    // Preselect the removal option from how often the database is used in all projects
    protected void analyzeTemplateList() {
        // Without a manager or an entry there is nothing to count, so the link option is
        // preselected.
        if (projectMan == null || dbInfo == null) {
            // Default to link option
            rbDbLink.setSelected(true);
        }
        else {
            // Totals over every project of the counts that ProjectUtils reports for this entry's
            // base and its config.
            int baseCount   = 0;
            int configCount = 0;
            Iterator projectIterator = projectMan.getProjectList().iterator();
            while (projectIterator.hasNext()) {
                ProjectInterface project = (ProjectInterface)projectIterator.next();
                ProjectUtils     utils   = new ProjectUtils(project);
                
                baseCount   += utils.countDbBaseUsage(dbInfo);
                configCount += utils.countDbConfigUsage(dbInfo);
            }
            
            // A base count of exactly one wins first, then a config count of exactly one; with
            // baseCount 2 and configCount 1 the config option is chosen, and with both 0 or both
            // above 1 the link option is chosen.
            if      (baseCount == 1) {
                rbDbDir.setSelected(true);
            }
            else if (configCount == 1) {
                rbDbConfig.setSelected(true);
            }
            else {
                rbDbLink.setSelected(true);
            }
        }
    }
    
    //* Implements ActionListener
    public void actionPerformed(ActionEvent e) {
        
        // OK turns the selected radio into its code and closes; Cancel records CANCEL_OPTION and
        // closes.
        if (e.getSource() == btOk) {
            if      (rbDbDir.isSelected()) {
                response = DIR_OPTION;
            }
            else if (rbDbConfig.isSelected()) {
                response = CONFIG_OPTION;
            }
            else if (rbDbLink.isSelected()) {
                response = LINK_OPTION;
            }
            dispose();
        }
        else if (e.getSource() == btCancel) {
            response = CANCEL_OPTION;
            dispose();
        }
    }

}
