/*
 * Modal editor for the name, description and base directory of one ProjectInterface handed in
 * through setProject. OK writes each changed field back into that same object and records
 * OK_OPTION. Cancel or closing the window leaves the object unchanged and the response at
 * CANCEL_OPTION. Browse only fills the path field from a directory chooser; nothing reaches the
 * project until OK. Because the dialog is modal, callers read getResponse after show returns.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceMan;
import com.belverix.irc.project.ProjectInterface;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class ProjectOptionsDialog extends javax.swing.JDialog implements ActionListener {
    CssResourceMan rsc;
    
    /** Creates new form ProjectOptionsDialog */
    public ProjectOptionsDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        rsc = new CssResourceMan(this.getClass().getName());
        initComponents ();
        complete();
    }
    
    /** Creates new form ProjectOptionsDialog */
    public ProjectOptionsDialog(java.awt.Dialog parent, boolean modal) {
        super(parent, modal);
        rsc = new CssResourceMan(this.getClass().getName());
        initComponents ();
        complete();
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        mainPanel = new javax.swing.JPanel();
        lbName = new javax.swing.JLabel();
        tfName = new javax.swing.JTextField();
        lbDescription = new javax.swing.JLabel();
        tfDescription = new javax.swing.JTextField();
        lbPath = new javax.swing.JLabel();
        tfPath = new javax.swing.JTextField();
        btBrowse = new javax.swing.JButton();
        controlPanel = new javax.swing.JPanel();
        btOk = new javax.swing.JButton();
        btCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        mainPanel.setLayout(new java.awt.GridBagLayout());

        lbName.setText("Name");
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(0, 2, 2, 0);
        mainPanel.add(lbName, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(0, 2, 2, 2);
        mainPanel.add(tfName, gridBagConstraints1);

        lbDescription.setText("Descr");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(0, 2, 2, 0);
        mainPanel.add(lbDescription, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(0, 2, 2, 2);
        mainPanel.add(tfDescription, gridBagConstraints1);

        lbPath.setText("Path");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(0, 2, 2, 0);
        mainPanel.add(lbPath, gridBagConstraints1);

        // The path field does not end the row, so the browse button shares its row and ends it
        // instead.
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(0, 2, 2, 2);
        mainPanel.add(tfPath, gridBagConstraints1);

        btBrowse.setText("...");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.insets = new java.awt.Insets(0, 2, 2, 2);
        mainPanel.add(btBrowse, gridBagConstraints1);

        getContentPane().add(mainPanel, "Center");

        btOk.setText("OK");
        controlPanel.add(btOk);

        btCancel.setText("Cancel");
        controlPanel.add(btCancel);

        getContentPane().add(controlPanel, "South");

    }//GEN-END:initComponents
    
        
    /**
     * Starts as CANCEL_OPTION so that closing the window through the title bar reports a cancel.
     */
    int response = JOptionPane.CANCEL_OPTION;
    
    private void complete() {
        setTitle(rsc.getString("title"));
        lbName.setText(rsc.getString("lbName-text"));
        lbDescription.setText(rsc.getString("lbDescription-text"));
        lbPath.setText(rsc.getString("lbPath-text"));
        tfPath.setToolTipText(rsc.getString("tfPath-tip"));
        btBrowse.setText(rsc.getString("btBrowse-text"));
        btOk.setText(rsc.getString("btOk-text"));
        btCancel.setText(rsc.getString("btCancel-text"));
        btBrowse.addActionListener(this);
        btOk.addActionListener(this);
        btCancel.addActionListener(this);
        setupBounds();
    }
    ProjectInterface project;
    
    /**
     * Fills the fields from the project; with null the fields keep their current text and OK only
     * records the response.
     */
    public void setProject(ProjectInterface project) {
        this.project = project;
        if (project != null) {
            tfName.setText(project.getName());
            tfDescription.setText(project.getDescription());
            tfPath.setText(project.getBaseDir());
        }
    }
    
    public ProjectInterface getProject() {
        return project;
    }

    public int getResponse() {
        return response;
    }
    
    public void setupBounds() {
        int width = rsc.getInt("width");
        int height = rsc.getInt("height");
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        this.setBounds( (screen.width - width) / 2, (screen.height - height) / 2,
                        width, height);
    }
    
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == btOk) {
            if (project != null) {
                // Setters are called only for fields whose text differs, so unchanged values are
                // never written back.
                if (differ(tfName, project.getName())) {
                    project.setName(tfName.getText());
                }
                if (differ(tfDescription, project.getDescription())) {
                    project.setDescription(tfDescription.getText());
                }
                if (differ(tfPath, project.getBaseDir())) {
                    project.setBaseDir(tfPath.getText());
                }
            }
            // OK is recorded even without a project, and is read by callers after the dialog
            // closes.
            response = JOptionPane.OK_OPTION;
            dispose();
        }
        else if (e.getSource() == btCancel) {
            response = JOptionPane.CANCEL_OPTION;
            dispose();
        }
        else if (e.getSource() == btBrowse) {
            JFileChooser chooser = new JFileChooser(".");
            chooser.setDialogTitle(rsc.getString("fileChooser-title"));
            chooser.setApproveButtonText(rsc.getString("fileChooser-approve"));
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // The chooser opens on the current path when it names an existing directory; otherwise
            // it stays at the working directory.
            File start = new File(tfPath.getText());
            if (start.isDirectory()) {
                chooser.setSelectedFile(start);
            }
            int ret = chooser.showOpenDialog(this);
            if (ret == JFileChooser.APPROVE_OPTION) {
                // Only the text field is updated here; the project changes when OK is pressed.
                tfPath.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        }
    }
    
    /**
     * A null current value always counts as different, so a null description with an empty field
     * is replaced by the empty string; otherwise the texts are compared exactly, with case and
     * spaces counting.
     */
    protected boolean differ(javax.swing.JTextField tf, String patt) {
        if (patt == null) { return true; }
        return !patt.equals(tf.getText());
    }
    
    //{GEN-BEGIN:code
    // Variables declaration 
    private javax.swing.JPanel mainPanel;
    private javax.swing.JPanel controlPanel;
    private javax.swing.JLabel lbName;
    private javax.swing.JTextField tfName;
    private javax.swing.JLabel lbDescription;
    private javax.swing.JTextField tfDescription;
    private javax.swing.JLabel lbPath;
    private javax.swing.JTextField tfPath;
    private javax.swing.JButton btBrowse;
    private javax.swing.JButton btOk;
    private javax.swing.JButton btCancel;
    // End of variables declaration 
//GEN-END:code
    
}
