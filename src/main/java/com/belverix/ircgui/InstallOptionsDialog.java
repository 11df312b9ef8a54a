/*
 * Edits the firmware package, process instructions, FTP login and FTP password of one
 * InstallOptionsInterface. The constructors build the form, fill its texts from the resource tag
 * of the class name and centre it, and setInstallOptions loads the fields. OK writes the changed
 * fields back into the same object and closes the dialog, while Cancel only closes it. After the
 * dialog is gone, getResponse tells the caller which button was pressed.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceMan;
import com.belverix.gui.ExtensionFileFilter;
import com.belverix.irc.project.InstallOptionsInterface;
import com.belverix.irc.project.ProjectInterface;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Edits the install options of a project: the firmware package, the process instructions that
 * MultiInstall runs, and the FTP login and password.
 */
public class InstallOptionsDialog extends javax.swing.JDialog implements ActionListener {
    /**
     * Reads keys of the resource tag named after the runtime class, so a subclass reads its own
     * tag.
     */
    CssResourceMan rsc;

    /** Creates new form InstallOptionsDialog */
    public InstallOptionsDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        rsc = new CssResourceMan(this.getClass().getName());
        // initComponents must run before complete, which sets texts and listeners on the
        // components that initComponents creates.
        initComponents ();
        complete();
    }

    /** Creates new form InstallOptionsDialog */
    public InstallOptionsDialog(java.awt.Dialog parent, boolean modal) {
        super(parent, modal);
        rsc = new CssResourceMan(this.getClass().getName());
        initComponents ();
        complete();
    }

    private void initComponents() {
        mainPanel = new javax.swing.JPanel();
        lbFirmware = new javax.swing.JLabel();
        tfFirmware = new javax.swing.JTextField();
        btBrowse = new javax.swing.JButton();
        lbProcess = new javax.swing.JLabel();
        tfProcess = new javax.swing.JTextField();
        lbFtpLogin = new javax.swing.JLabel();
        tfFtpLogin = new javax.swing.JTextField();
        lbFtpPassword = new javax.swing.JLabel();
        pfFtpPassword = new javax.swing.JPasswordField();
        controlPanel = new javax.swing.JPanel();
        btOk = new javax.swing.JButton();
        btCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        mainPanel.setLayout(new java.awt.GridBagLayout());

        addLabel(lbFirmware, "Firmware");

        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(0, 2, 2, 2);
        mainPanel.add(tfFirmware, gridBagConstraints1);

        // These texts are overwritten in complete by resource texts, which may be null when a key
        // is missing.
        btBrowse.setText("...");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.insets = new java.awt.Insets(0, 2, 2, 2);
        mainPanel.add(btBrowse, gridBagConstraints1);

        addLabel(lbProcess, "Process");
        addField(tfProcess);

        addLabel(lbFtpLogin, "Login");
        addField(tfFtpLogin);

        addLabel(lbFtpPassword, "Password");
        addField(pfFtpPassword);

        // The strings are BorderLayout positions of the content pane.
        getContentPane().add(mainPanel, "Center");

        btOk.setText("OK");
        controlPanel.add(btOk);

        btCancel.setText("Cancel");
        controlPanel.add(btCancel);

        getContentPane().add(controlPanel, "South");
    }

    /** Adds a label at the start of a row of the main panel. */
    private void addLabel(javax.swing.JLabel label, String text) {
        label.setText(text);
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(0, 4, 2, 6);
        mainPanel.add(label, gridBagConstraints1);
    }

    /** Adds a field that fills the rest of the row, below the field and button of the first row. */
    private void addField(javax.swing.JTextField field) {
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        // REMAINDER ends the row after the field, so the next addLabel starts a new row; weightx 1
        // gives the field the spare width.
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(0, 2, 2, 2);
        mainPanel.add(field, gridBagConstraints1);
    }

    /**
     * Stays CANCEL_OPTION unless OK is pressed, so closing through the window frame reads as
     * cancelled.
     */
    int response = JOptionPane.CANCEL_OPTION;

    private void complete() {
        setTitle(rsc.getString("title"));
        lbFirmware.setText(rsc.getString("lbFirmware-text"));
        tfFirmware.setToolTipText(rsc.getString("tfFirmware-tip"));
        btBrowse.setText(rsc.getString("btBrowse-text"));
        btBrowse.setToolTipText(rsc.getString("btBrowse-tip"));
        lbProcess.setText(rsc.getString("lbProcess-text"));
        tfProcess.setToolTipText(rsc.getString("tfProcess-tip"));
        lbFtpLogin.setText(rsc.getString("lbFtpLogin-text"));
        tfFtpLogin.setToolTipText(rsc.getString("tfFtpLogin-tip"));
        lbFtpPassword.setText(rsc.getString("lbFtpPassword-text"));
        pfFtpPassword.setToolTipText(rsc.getString("pfFtpPassword-tip"));
        btOk.setText(rsc.getString("btOk-text"));
        btCancel.setText(rsc.getString("btCancel-text"));
        btBrowse.addActionListener(this);
        btOk.addActionListener(this);
        btCancel.addActionListener(this);
        // Enter in any field presses OK.
        getRootPane().setDefaultButton(btOk);
        // Starts with empty, disabled fields until the caller supplies options.
        setInstallOptions(null);
        setupBounds();
    }

    InstallOptionsInterface options;

    /**
     * The given options are kept by reference; on OK their setters are called directly, so the
     * caller's object is changed in place. Null empties the fields and disables them and OK.
     */
    public void setInstallOptions(InstallOptionsInterface options) {
        this.options = options;
        // enabled guards each getter call below, because options may be null.
        boolean enabled = (options != null);
        tfFirmware.setText(enabled ? text(options.getFirmwarePackage()) : "");
        tfProcess.setText(enabled ? text(options.getProcessInstructions()) : "");
        tfFtpLogin.setText(enabled ? text(options.getFtpLogin()) : "");
        pfFtpPassword.setText(enabled ? text(options.getFtpPassword()) : "");
        tfFirmware.setEnabled(enabled);
        btBrowse.setEnabled(enabled);
        tfProcess.setEnabled(enabled);
        tfFtpLogin.setEnabled(enabled);
        pfFtpPassword.setEnabled(enabled);
        // OK is disabled as well, since there is nothing to write back.
        btOk.setEnabled(enabled);
    }

    public InstallOptionsInterface getInstallOptions() {
        return options;
    }

    public int getResponse() {
        return response;
    }

    public void setupBounds() {
        // Missing keys give 0, and the dialog is centred on the whole screen: a 400 by 300 dialog
        // on a 1920 by 1080 screen is placed at 760, 390.
        int width = rsc.getInt("width");
        int height = rsc.getInt("height");
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        this.setBounds( (screen.width - width) / 2, (screen.height - height) / 2,
                        width, height);
    }

    /**
     * OK writes back only the fields whose text differs from the current value; a missing value
     * counts as empty, so untouched empty fields cause no setter calls. Emptying both FTP fields
     * removes the FTP options.
     */
    public void actionPerformed(ActionEvent e) {
        // One listener serves all three buttons, which are told apart by the event source.
        if (e.getSource() == btOk) {
            if (options != null) {
                // Both FTP changes are computed first, because the choice below between clearing
                // and setting depends on both of them.
                String login = tfFtpLogin.getText();
                // getPassword returns a char array, which is turned into a String to compare it
                // with the stored value.
                String password = new String(pfFtpPassword.getPassword());
                boolean loginChanged = differ(login, options.getFtpLogin());
                boolean passwordChanged = differ(password, options.getFtpPassword());
                if (differ(tfFirmware.getText(), options.getFirmwarePackage())) {
                    options.setFirmwarePackage(tfFirmware.getText());
                }
                if (differ(tfProcess.getText(), options.getProcessInstructions())) {
                    options.setProcessInstructions(tfProcess.getText());
                }
                // Example: with stored login "ops" and password "pw" and both fields emptied, both
                // count as changed and both are empty, so clearFtpOptions runs instead of two
                // setters with empty text; if the stored values were already empty, nothing
                // changed and no call is made.
                if ((loginChanged || passwordChanged)
                    && login.length() == 0 && password.length() == 0) {
                    options.clearFtpOptions();
                }
                else {
                    if (loginChanged) {
                        options.setFtpLogin(login);
                    }
                    if (passwordChanged) {
                        options.setFtpPassword(password);
                    }
                }
            }
            // response is set before dispose, so a caller blocked in a modal setVisible reads OK
            // once that call returns.
            response = JOptionPane.OK_OPTION;
            dispose();
        }
        else if (e.getSource() == btCancel) {
            response = JOptionPane.CANCEL_OPTION;
            dispose();
        }
        else if (e.getSource() == btBrowse) {
            browseFirmware();
        }
    }

    /**
     * Lets the user pick a firmware package (.jar). A file inside the project base directory is
     * entered relative to it, any other file with its absolute path.
     */
    protected void browseFirmware() {
        // The chooser starts in the project base directory when that exists, else in the working
        // directory.
        File base = getBaseDir();
        JFileChooser chooser = new JFileChooser(base != null && base.isDirectory() ? base : new File("."));
        chooser.setDialogTitle(rsc.getString("fileChooser-title"));
        chooser.setApproveButtonText(rsc.getString("fileChooser-approve"));
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The filter also lets folders through so the user can navigate.
        chooser.setFileFilter(new ExtensionFileFilter(".jar", rsc.getString("fileChooser-description")));
        // A typed path preselects that file, or opens its parent folder when the file is missing;
        // a relative path is first resolved against the base directory.
        String current = tfFirmware.getText().trim();
        if (current.length() > 0) {
            File start = new File(current);
            if (!start.isAbsolute() && base != null) {
                start = new File(base, current);
            }
            if (start.isFile()) {
                chooser.setSelectedFile(start);
            }
            else if (start.getParentFile() != null && start.getParentFile().isDirectory()) {
                chooser.setCurrentDirectory(start.getParentFile());
            }
        }
        // Modal: returns once the user approves or cancels.
        int ret = chooser.showOpenDialog(this);
        if (ret == JFileChooser.APPROVE_OPTION) {
            // Only an approved choice changes the field; cancelling the chooser leaves it as it
            // was.
            tfFirmware.setText(relativePath(chooser.getSelectedFile(), base));
        }
    }

    /** The base directory of the options' project, or null when there is none. */
    protected File getBaseDir() {
        // An empty string counts as no base; a relative one is resolved against the working
        // directory by getAbsoluteFile.
        ProjectInterface project = (options == null) ? null : options.getProject();
        String dir = (project == null) ? null : project.getBaseDir();
        return (dir == null || dir.length() == 0) ? null : new File(dir).getAbsoluteFile();
    }

    /** The path of file relative to base when file lies inside base, else its absolute path. */
    protected static String relativePath(File file, File base) {
        // Both paths are made absolute and normalized before the prefix test; for example, with
        // base /work/proj, /work/proj/lib/fw.jar gives lib/fw.jar, while /work/proj2/fw.jar stays
        // absolute because startsWith compares whole name elements.
        java.nio.file.Path path = file.toPath().toAbsolutePath().normalize();
        if (base != null) {
            java.nio.file.Path basePath = base.toPath().toAbsolutePath().normalize();
            // The base itself is excluded, since it would give an empty relative path.
            if (path.startsWith(basePath) && !path.equals(basePath)) {
                return basePath.relativize(path).toString();
            }
        }
        return path.toString();
    }

    /** A null current value counts as empty. */
    protected static boolean differ(String text, String value) {
        // Example: a null stored value and an empty field are equal, so no setter runs; a null
        // value and the text "a" differ.
        return !text.equals(text(value));
    }

    /**
     * Maps null to the empty string, both for showing a value in a field and for comparing it.
     */
    private static String text(String value) {
        return (value == null) ? "" : value;
    }

    // Variables declaration
    private javax.swing.JPanel mainPanel;
    private javax.swing.JPanel controlPanel;
    private javax.swing.JLabel lbFirmware;
    private javax.swing.JTextField tfFirmware;
    private javax.swing.JButton btBrowse;
    private javax.swing.JLabel lbProcess;
    private javax.swing.JTextField tfProcess;
    private javax.swing.JLabel lbFtpLogin;
    private javax.swing.JTextField tfFtpLogin;
    private javax.swing.JLabel lbFtpPassword;
    private javax.swing.JPasswordField pfFtpPassword;
    private javax.swing.JButton btOk;
    private javax.swing.JButton btCancel;
    // End of variables declaration
}
