/*
 * A Swing dialog that uploads a chosen local file to a host over FTP and can then ask that host to
 * restart. The user enters a host and a file path, and Apply saves the path in user preferences
 * and starts an UploadProcess on a new thread. That thread asks for credentials, picks the remote
 * directory and name from the file extension, and either puts one file or lets a FirmwarePackage
 * (.jar) transfer its own entries. The UploadProcess halt flag is shared state: dispose() sets it,
 * and run() checks it before each FTP step. When a transfer needs a restart, a Restart runnable
 * asks the user to confirm, sends the reset through the database command connector or an HTTP
 * request, and then disposes the dialog.
 */
package com.belverix.ircgui;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.belverix.gui.CssResourceMan;
import com.belverix.gui.CssResourcePane;
import com.belverix.gui.ExtensionFileFilter;
import com.belverix.gui.PropertyProgressMonitor;
import com.belverix.irc.CommandConnectorInterface;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.FirmwarePackage;
import com.belverix.irc.IrcConfigInterface;
import com.belverix.util.Debug;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;
import java.util.jar.JarFile;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ProgressMonitorInputStream;

public class IrcFwUpload extends JDialog
    implements ActionListener {

    /**
     * Owner for the confirmation, message and error dialogs shown by cmRestartIrc.
     */
    Frame parent;
    CssResourceMan rsc;
    /**
     * Per-user node named "IrcFwUpload" under this package's node; it remembers the last accepted
     * file path under the key "tfBin-text".
     */
    Preferences prefs;

    private JButton btApply;
    private JButton btBrowseBin;
    private JButton btCancel;
    private JPanel controlPanel;
    private JLabel lbBin;
    private JLabel lbHost;
    private JPanel mainPanel;
    private JTextField tfBin;
    private JTextField tfHost;
    
    /** Creates new form IrcFwUpload */
    public IrcFwUpload(Frame parent, boolean modal) {
        super(parent, modal);
        this.parent = parent;
        initComponents();

        // Resources keyed by this class's full name supply every label, tooltip, mnemonic and the
        // dialog size.
        rsc = new CssResourceMan(getClass().getName());
        prefs = Preferences.userNodeForPackage(this.getClass());
        if (null != prefs)    prefs = prefs.node("IrcFwUpload");
        initComponents();
        // complete() reads both rsc and prefs, so it must run after they are assigned; it replaces
        // the placeholder texts set by initComponents.
        complete();
    }
    
    /**
     * Builds a two-row grid: host label and field, then path label, field and browse button;
     * GridBagConstraints.REMAINDER ends each row. Apply and Cancel sit in a separate panel at the
     * south edge.
     */
    private void initComponents() {
        GridBagConstraints gridBagConstraints;

        mainPanel = new JPanel();
        lbHost = new JLabel();
        tfHost = new JTextField();
        lbBin = new JLabel();
        tfBin = new JTextField();
        btBrowseBin = new JButton();
        controlPanel = new JPanel();
        btApply = new JButton();
        btCancel = new JButton();

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        mainPanel.setLayout(new GridBagLayout());

        lbHost.setText("Host");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 2, 2, 0);
        mainPanel.add(lbHost, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        mainPanel.add(tfHost, gridBagConstraints);

        lbBin.setText("Bin");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 2, 0, 0);
        mainPanel.add(lbBin, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 2, 2, 2);
        mainPanel.add(tfBin, gridBagConstraints);

        btBrowseBin.setText("...");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new Insets(5, 2, 2, 2);
        mainPanel.add(btBrowseBin, gridBagConstraints);

        getContentPane().add(mainPanel, BorderLayout.CENTER);

        btApply.setText("Apply");
        controlPanel.add(btApply);

        btCancel.setText("Cancel");
        controlPanel.add(btCancel);

        getContentPane().add(controlPanel, BorderLayout.SOUTH);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // The MainConfigApp resource bundle is used here only for the frame icon; args[0] sets the
        // host and args[1] the file path.
        CssResourceMan rsc = new CssResourceMan("com.belverix.ircgui.MainConfigApp");
        JFrame frame = new JFrame();
        frame.setIconImage(rsc.getIconImage("icon"));
        IrcFwUpload dialog = new IrcFwUpload (frame, true);
        if (args.length > 0)    dialog.setHost(args[0]);
        if (args.length > 1)    dialog.setBinPath(args[1]);
        // The dialog is modal, so show() blocks and System.exit runs only after the dialog closes.
        dialog.show();
        System.exit(0);
    }

    /**
     * Initial host text, kept unless setHost or setDatabase replaces it.
     */
    String DEF_HOST = "irc";
    String DEF_RESTART_CMD = "/go/return?command=lonresetnode";

    /**
     * UploadProcess.run maps extensions to targets: .dl goes to DEF_BIN_DIR as DEF_BIN_NAME, .so
     * goes to DEF_LIB_DIR under its own name, .jar is handled as a FirmwarePackage, and anything
     * else goes to DEF_WWW_DIR. For example, "app.so" lands at /ffs/sys/dll/app.so.
     */
    String DEF_FMW_EXT = ".dl";
    String DEF_FMW_NAME = "primary";
    String DEF_BIN_NAME = "fmwupd-primary";
    String DEF_BIN_DIR = "/dev";
    String DEF_LIB_EXT = ".so";
    String DEF_LIB_DIR = "/ffs/sys/dll";
    String DEF_PKG_EXT = ".jar";
    String DEF_WWW_DIR = "/ffs/sys/www";

    /**
     * Created on the first browse and then reused, so later browses reopen in the folder last
     * visited.
     */
    JFileChooser chooser;
    DatabaseInterface database;

    /**
     * The most recent upload; Apply is ignored while it runs and dispose() halts it.
     */
    UploadProcess uploadProcess;

    private void complete() {
        setTitle(rsc.getString("title"));

        lbHost.setText(rsc.getString("lbHost-text"));
        tfHost.setText(DEF_HOST);
        tfHost.setToolTipText(rsc.getString("tfHost-tip"));

        lbBin.setText(rsc.getString("lbBin-text"));
        // Yields null when no path has been saved yet; the tooltip names the expected firmware
        // file, e.g. "primary.dl".
        tfBin.setText(prefs.get("tfBin-text", null));
        tfBin.setToolTipText(new StringBuffer()
            .append(rsc.getString("tfBin-tip"))
            .append(" <").append(DEF_FMW_NAME).append(DEF_FMW_EXT).append(">")
            .toString());
        btBrowseBin.setText(rsc.getString("btBrowseBin-text"));

        btApply.setText(rsc.getString("btApply-text"));
        // Only the first character of the resource string is used, so the string must not be
        // empty.
        btApply.setMnemonic(rsc.getString("btApply-mnemonic").charAt(0));
        btApply.setToolTipText(rsc.getString("btApply-tip"));

        btCancel.setText(rsc.getString("btCancel-text"));
        btCancel.setMnemonic(rsc.getString("btCancel-mnemonic").charAt(0));

        btBrowseBin.addActionListener(this);
        btApply.addActionListener(this);
        btCancel.addActionListener(this);

        setSize(rsc.getInt("width"), rsc.getInt("height"));
    }
    
    public void setDatabase(DatabaseInterface database) {
        this.database = database;
        // The host field is overwritten only when both the database and its IrcConfig are
        // non-null; a null database leaves the host as it was and sends restarts and package
        // transfers down their non-database paths.
        if (database != null) {
            IrcConfigInterface ircConfig = database.getIrcConfig();
            if (ircConfig != null)  tfHost.setText(ircConfig.getAddressHost());
        }
    }

    public void setHost(String host) {
        tfHost.setText(host);
    }

    public void setBinPath(String path) {
        tfBin.setText(path);
    }

    public void cmBrowseBin() {
        int response;

        // Built once and kept, so filters and the current folder persist between browses.
        if (chooser == null)    chooser = createFileChooser();
        response = chooser.showOpenDialog(this);
        if (JFileChooser.APPROVE_OPTION == response) {
            File selected = chooser.getSelectedFile();
            tfBin.setText(selected.getAbsolutePath());
        }
    }

    //--------------------------------------------------------
    //
    // Create the file chooser with filters for the uploadable file types.
    //
    public JFileChooser createFileChooser() {
        JFileChooser chooser;
        // Starts in the folder given by the path field's text and offers filters for the library,
        // firmware and package extensions.
        chooser = new JFileChooser(tfBin.getText());
        chooser.addChoosableFileFilter(new ExtensionFileFilter(DEF_LIB_EXT,
            rsc.getString("library.ext-description")));
        chooser.addChoosableFileFilter(new ExtensionFileFilter(DEF_FMW_EXT,
            rsc.getString("firmware.ext-description")));
        chooser.addChoosableFileFilter(new ExtensionFileFilter(DEF_PKG_EXT,
            rsc.getString("package.ext-description")));
        return chooser;
    }

    //--------------------------------------------------------
    //
    // Send IRC a message to restart itself if confirmed. 
    // This may be done through the database if available, or 
    // via the http connection. 
    //
    public void cmRestartIrc(boolean requestInstall) {
        String host;
        int response;

        host = tfHost.getText();
        // The host is the message argument; nothing is sent unless the user answers Yes.
        response = CssResourcePane.showYesNo(parent, "IrcRestartConfirm",
            new Object[] { host });
        if (response == JOptionPane.YES_OPTION) {
            try {
                // With a database, the reset goes through its command connector, which is closed
                // at once; without one, an HTTP request to the host at DEF_RESTART_CMD is made by
                // getContent and its reply is discarded.
                if (database != null) {
                    CommandConnectorInterface conn;
                    conn = database.getCommandConnector();
                    Debug.message(this, "lonResetNode()");
                    conn.lonResetNode();
                    conn.close();
                } else {
                    URL url = new URL("http", host, DEF_RESTART_CMD);
                    Debug.message(this, "Sending request to restart IRC via http."); 
                    url.getContent();
                }
                // The install-wait notice appears only after the request went out without an
                // exception.
                if (requestInstall) {
                    CssResourcePane.showMessage(parent, "IrcRestartWaitInstall",
                        new Object[]{host});
                }
            } catch (Exception ex) {
                // Every failure here, including malformed URL or connector errors, is shown under
                // the "IOException" message key with the exception text.
                CssResourcePane.showError(parent, "IOException", 
                    new Object[] { ex.getMessage() });
            }
        }
    }

    public void dispose() {
        super.dispose();
        // halt() only sets the flag, so a running upload stops at its next isRunning() check and
        // skips its remaining FTP steps and error popups.
        if (uploadProcess != null)  uploadProcess.halt();
    }

    /** 
     * Show FirmwarePackage information and check for valid entries.
     */
    protected void showFirmwarePackage(FirmwarePackage pack) throws IOException {

        // Non-.jar uploads pass null, and nothing happens; checkEntries may throw before anything
        // is listed.
        if (pack != null) {
            ByteArrayOutputStream stringBuf;

            checkEntries(pack);

            stringBuf = new ByteArrayOutputStream();
            // The listing is printed into a byte buffer so it can be logged as a single string.
            pack.list(new PrintStream(stringBuf));
            Debug.message(this, pack.toString());       // details
            Debug.message(stringBuf.toString());        // show package content in console
        }
    }

    /**
     * Counts the package's local and IRC valid entries, treating a null list as zero: 0 local plus
     * 2 IRC gives 2 and passes, while none in both throws an IOException with the "noValidEntries"
     * text, which run() shows as an error.
     */
    private void checkEntries(FirmwarePackage pack) throws IOException {
        JarFile jarFile;

        jarFile = null;
        try {
            List tplList;
            List dllList;
            int count;
    
            jarFile = pack.openJarFile();

            tplList = pack.getLocalValidEntries(jarFile);
            dllList = pack.getIrcValidEntries(jarFile);

            count = 0;
            if (tplList != null)    count += tplList.size();
            if (dllList != null)    count += dllList.size();
            if (count == 0) throw new IOException(rsc.getString("noValidEntries"));
        } finally {
            // The jar is closed even when the count check throws; close errors are swallowed so
            // they cannot replace that exception.
            if (jarFile != null) {
                try { jarFile.close(); } catch (IOException e) {}
            }
        }
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == btBrowseBin) {
            cmBrowseBin();
        } else if (e.getSource() == btCancel) {
            dispose();
        } else if (e.getSource() == btApply) {
            // A second Apply while an upload runs does nothing; a halted or finished process
            // allows a new one.
            if (uploadProcess != null && uploadProcess.isRunning())   return;
            // A blank or whitespace-only path is rejected. An accepted path is saved to
            // preferences before the upload starts, whether or not it later succeeds.
            if (tfBin.getText().trim().length() == 0) {
                CssResourcePane.showError(this, "EmptyBinPath", new Object[0]);
            } else {
                prefs.put("tfBin-text", tfBin.getText());
                uploadProcess = new UploadProcess();
                // Running the upload off the event thread keeps the progress monitor and message
                // dialogs responsive.
                new Thread(uploadProcess).start();
            }
        }
    }

    //--------------------------------------------------------
    //
    // This inner class is responsible for running the FTP upload. 
    // The running process may be stopped by calling halt().
    //
    public class UploadProcess implements Runnable {
        /**
         * False from construction until halt(), so a process counts as running as soon as it
         * exists; the synchronized accessors make the flag visible across the upload and event
         * threads.
         */
        private boolean stop = false;

        public synchronized void halt() {
            stop = true;
        }

        public synchronized boolean isRunning() {
            return !stop;
        }

        public void run() {
            PasswordDialog dialog;
            String title;
            String host;
            char[] buf;

            // The password dialog is modal, so this thread waits until it closes; the "loginTitle"
            // pattern is formatted with the host as argument {0}.
            dialog = new PasswordDialog(IrcFwUpload.this, Frame.NORMAL, true);
            title = rsc.getString("loginTitle");
            host = tfHost.getText();
            dialog.setTitle(MessageFormat.format(title, new Object[] { host }));
            MainConfigApp.centerBounds(dialog);
            dialog.show();

            buf = dialog.getPassword();
            // A null password ends the run with nothing uploaded, as does a halt that happened
            // while the login dialog was open.
            if (buf != null && isRunning()) { 
            boolean needRestart = false;
            boolean requestInstall = false;
            String inputName;
            File inputFile;

            String destDir = null;
            String destName = null;
            FirmwarePackage pack = null;

            inputName = tfBin.getText();
            inputFile = new File(inputName);

            // Checked in this order; .dl and .so uploads always need a restart, but only .dl also
            // requests the install-wait notice. For a .jar, the package decides after its
            // transfer.
            if (inputName.endsWith(DEF_FMW_EXT)) {
                destDir = DEF_BIN_DIR;
                destName = DEF_BIN_NAME;
                needRestart = true;
                requestInstall = true;
            } else if (inputName.endsWith(DEF_LIB_EXT)) {
                destDir = DEF_LIB_DIR;
                destName = inputFile.getName();
                needRestart = true;
            } else if (inputName.endsWith(DEF_PKG_EXT)) {
                pack = new FirmwarePackage(inputFile);
            } else {
                int response;

                destDir = DEF_WWW_DIR;
                destName = inputFile.getName();

                // Only an explicit No cancels; any other answer, including closing the prompt,
                // uploads the file to the www directory.
                response = CssResourcePane.showYesNo(IrcFwUpload.this, 
                    "UnknownTypeUpload", new Object[] { inputName });
                if (response == JOptionPane.NO_OPTION) {
                    halt();
                    return;
                }
            }

            InputStream in = null;
            FTPClient client = null;

            try {
                Debug.message(this, new StringBuffer(
                    "Checking file ").append(inputFile.getAbsolutePath())
                        .toString());

                // Checked before connecting, so a missing file gives an error without any network
                // traffic.
                if (!inputFile.exists()) {
                    throw new FileNotFoundException(new StringBuffer(
                        "Local file not found: ").append(inputFile).toString());
                }

                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                // For a .jar this validates and logs the entries; a package with no valid entries
                // aborts here through the IOException handler.
                showFirmwarePackage(pack);

                Debug.message(this, new StringBuffer("Connecting to ")
                    .append(host).toString());
                client = new FTPClient(host);

                // The user name is read from the dialog's getName(), and the password is fetched
                // from the dialog again.
                String user = dialog.getName();

                String password = new String(dialog.getPassword());

                // Each FTP step is guarded by isRunning() so that closing the dialog skips the
                // remaining steps.
                if (isRunning())    {
                    client.login(user,password);
                    Debug.message(this, "logged in.");
                }

                password = null;

                // set binary mode
                if (isRunning())    client.setType(FTPTransferType.BINARY);

                if (pack == null) {
                    in = new BufferedInputStream(new ProgressMonitorInputStream(
                            IrcFwUpload.this, rsc.getString("progressTitle"),
                            new FileInputStream(inputFile)));
                    transfer(client, in, inputName, destDir, destName);
                } else {
                    // The monitor follows the package's property changes only during its transfer
                    // and is detached afterwards.
                    PropertyProgressMonitor monitor = new PropertyProgressMonitor(IrcFwUpload.this,
                        rsc.getString("progressTitle"), pack.toString());
                    pack.addPropertyChangeListener(monitor);

                    // transfer through the database storage if available
                    if (database != null && database.getStorage() != null) {
                        // The storage route is taken only when the database and its storage both
                        // exist; otherwise the package uses the FTP client alone.
                        pack.transfer(database.getStorage(), client);
                    } else {
                        pack.transfer(client);
                    }

                    pack.removePropertyChangeListener(monitor);

                    // An IRC restart sets both flags; a virtual-device restart sets only
                    // needRestart, so the restart runs without the install-wait notice.
                    if (pack.needsIrcRestart()) {
                    requestInstall = true;
                    needRestart = true;
                    }
                    if (pack.needsVirtualDeviceRestart())  needRestart = true;
                }

                setCursor(Cursor.getDefaultCursor());

                // The restart runs on its own thread and closes the dialog after the user answers.
                // Without a restart, or once halted, the dialog closes at once.
                if (needRestart && isRunning()) new Thread(new Restart(requestInstall)).start();
                else        IrcFwUpload.this.dispose();

            } catch (FTPException fex)   {
                    // The cursor is reset in each error path because the reset after a successful
                    // transfer was skipped; the dialog stays open so the user can retry.
                    setCursor(Cursor.getDefaultCursor());
                    Debug.error(fex);
                    if (isRunning()) {
                        CssResourcePane.showError(IrcFwUpload.this, 
                            "IOException", new Object[]{fex.getMessage()});
                    }
            } catch (IOException ioe)   {
                setCursor(Cursor.getDefaultCursor());
                // Errors are reported only if the process was not halted, so closing the dialog
                // mid-upload shows no error popup.
                if (isRunning()) {
                    CssResourcePane.showError(IrcFwUpload.this, "IOException",
                        new Object[] { ioe.getMessage() });
                }
            } finally {
                // Both cleanups swallow any exception, including the case where the stream or
                // client was never created.
                try { in.close(); } catch(Exception ignored) { }
                try { client.quit(); } catch(Exception ignored) { }
            }
            }
            // Marks the process finished so Apply can start a new upload; the unknown-type No
            // branch returns earlier but has already halted.
            halt();
        }

        /**
         * Changes to the target directory, then puts the stream under outputName; each step is
         * skipped once halted.
         */
        private void transfer(FTPClient client, InputStream in, String inputName, String outputDir, 
            String outputName) 
            throws FTPException, IOException {
            if (isRunning())    {
                client.chdir(outputDir);
            }

            if (isRunning()) {
                Debug.message(this, new StringBuffer()
                    .append("Transfering ")
                    .append(inputName)
                    .append(" to ")
                    .append(outputDir)
                    .append("/")
                    .append(outputName)
                    .toString());

                // upload the file to the FTP server
                client.put(in, outputName);

                Debug.message("Finished.");
            }
        }
    }

    //--------------------------------------------------------
    //
    // This inner class is responsible for sending the restart
    // message to IRC.
    //
    public class Restart implements Runnable {
        /**
         * Passed to cmRestartIrc to decide whether the install-wait notice follows a sent restart.
         */
        boolean requestInstall;
        public Restart(boolean requestInstall) {
            this.requestInstall = requestInstall;
        }
        public void run() {
            // The dialog is disposed after the user answers the confirmation, whether the restart
            // was confirmed, declined or failed.
            cmRestartIrc(requestInstall);
            IrcFwUpload.this.dispose();
        }
    }
}
