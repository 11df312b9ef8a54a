/*
 * A Swing dialog that edits a database info object: its directory path, a config name picked from
 * XML files found in that directory, and an optional redirection host and port. setDatabaseInfo
 * fills the fields from the object, searchConfigs scans the resolved directory for documents whose
 * root element is "config", and redirFromDb reads host and port through XmlDatabaseAnalyser while
 * the "DB" option is selected. Pressing OK writes back only the values that changed, through
 * cmSaveChages, and sets response to OK_OPTION for getResponse. Relative paths are resolved
 * against the base directory that getBaseDir takes from the info object's parent.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceMan;
import com.belverix.irc.FileStorage;
import com.belverix.irc.IpConfig;
import com.belverix.irc.project.AbstractDatabaseInfo;
import com.belverix.irc.project.DatabaseInfoInterface;
import com.belverix.irc.project.XmlDatabaseAnalyser;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DatabaseInfoDialog extends JDialog implements ActionListener {
    /**
     * Resource lookup keyed by this class's name; it supplies every label, tooltip and title text
     * as well as the dialog's width and height.
     */
    CssResourceMan rsc;
    private JButton btBrowse;
    private JButton btCancel;
    private ButtonGroup btGroupConnection;
    private JButton btOk;
    private JComboBox cbConfig;
    private JPanel controlPanel;
    private JLabel lbConfig;
    private JLabel lbPath;
    private JLabel lbRedirHost;
    private JLabel lbRedirPort;
    private JPanel mainPanel;
    private JPanel panelConnection;
    private JPanel panelDB;
    private JRadioButton rbFromDB;
    private JRadioButton rbRedirect;
    private JTextField tfPath;
    private JTextField tfRedirHost;
    private JTextField tfRedirPort;
    /**
     * The object being edited. It is null until setDatabaseInfo is called; while it is null, OK
     * saves nothing and getBaseDir returns null.
     */
    DatabaseInfoInterface dbInfo;

    /** Creates new form DatabaseInfoDialog */
    public DatabaseInfoDialog(Frame parent, boolean modal) {
	super(parent, modal);
        // rsc must exist before complete() runs, because complete() and setupBounds() read all
        // texts and sizes from it. initComponents() must come first because it creates the
        // components that complete() configures.
        rsc = new CssResourceMan(this.getClass().getName());
        initComponents();
	complete();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        btGroupConnection = new ButtonGroup();
        mainPanel = new JPanel();
        panelDB = new JPanel();
        lbPath = new JLabel();
        tfPath = new JTextField();
        btBrowse = new JButton();
        lbConfig = new JLabel();
        cbConfig = new JComboBox<>();
        panelConnection = new JPanel();
        rbFromDB = new JRadioButton();
        rbRedirect = new JRadioButton();
        lbRedirHost = new JLabel();
        tfRedirHost = new JTextField();
        lbRedirPort = new JLabel();
        tfRedirPort = new JTextField();
        controlPanel = new JPanel();
        btOk = new JButton();
        btCancel = new JButton();

        // Closing the window this way does not touch response, so it stays CANCEL_OPTION.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        mainPanel.setLayout(new GridBagLayout());

        panelDB.setLayout(new GridBagLayout());

        lbPath.setText("Path");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 2, 2, 0);
        panelDB.add(lbPath, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 2, 2, 2);
        panelDB.add(tfPath, gridBagConstraints);

        btBrowse.setText("...");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new Insets(0, 2, 2, 2);
        panelDB.add(btBrowse, gridBagConstraints);

        lbConfig.setText("Config");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 2, 2, 0);
        panelDB.add(lbConfig, gridBagConstraints);

        cbConfig.setEditable(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 2, 2, 2);
        panelDB.add(cbConfig, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        mainPanel.add(panelDB, gridBagConstraints);

        panelConnection.setLayout(new GridBagLayout());

        // DB mode is the default. Both radio buttons share btGroupConnection, so selecting one
        // deselects the other.
        rbFromDB.setSelected(true);
        rbFromDB.setText("DB");
        btGroupConnection.add(rbFromDB);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 0, 2);
        panelConnection.add(rbFromDB, gridBagConstraints);

        rbRedirect.setText("Redir");
        btGroupConnection.add(rbRedirect);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 0, 2);
        panelConnection.add(rbRedirect, gridBagConstraints);

        lbRedirHost.setText("Host");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 40, 2, 0);
        panelConnection.add(lbRedirHost, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 2, 2, 2);
        panelConnection.add(tfRedirHost, gridBagConstraints);

        // The placeholder text is replaced in complete() by the lbRedirPort-text resource.
        lbRedirPort.setText("Host");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 40, 2, 0);
        panelConnection.add(lbRedirPort, gridBagConstraints);

        tfRedirPort.setColumns(10);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 2, 2, 2);
        panelConnection.add(tfRedirPort, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        mainPanel.add(panelConnection, gridBagConstraints);

        getContentPane().add(mainPanel, BorderLayout.CENTER);

        btOk.setText("OK");
        controlPanel.add(btOk);

        btCancel.setText("Cancel");
        controlPanel.add(btCancel);

        getContentPane().add(controlPanel, BorderLayout.SOUTH);
    }//GEN-END:initComponents

    /**
     * Only the OK button sets this to OK_OPTION; Cancel and closing the window leave it at
     * CANCEL_OPTION.
     */
    int response=JOptionPane.CANCEL_OPTION;

    /** Do init */
    private void complete() {
        // These resource texts overwrite the placeholder texts set in initComponents().
        setTitle(rsc.getString("title"));
        panelDB.setBorder(new TitledBorder(rsc.getString("panelDB-title")));
        lbPath.setText(rsc.getString("lbPath-text"));
        tfPath.setToolTipText(rsc.getString("tfPath-tip"));
        btBrowse.setText(rsc.getString("btBrowse-text"));
        lbConfig.setText(rsc.getString("lbConfig-text"));
        cbConfig.setToolTipText(rsc.getString("cbConfig-tip"));
        panelConnection.setBorder(new TitledBorder(rsc.getString("panelConnection-title")));
        rbFromDB.setText(rsc.getString("rbFromDB-text"));
        lbRedirHost.setText(rsc.getString("lbRedirHost-text"));
        lbRedirPort.setText(rsc.getString("lbRedirPort-text"));
        btOk.setText(rsc.getString("btOk-text"));
        btCancel.setText(rsc.getString("btCancel-text"));

        // The dialog is the one listener for all six controls; actionPerformed tells them apart by
        // event source.
        btBrowse.addActionListener(this);
        cbConfig.addActionListener(this);
        btOk.addActionListener(this);
        btCancel.addActionListener(this);
        rbFromDB.addActionListener(this);
        rbRedirect.addActionListener(this);

	setupBounds();
    }

    /** set cursor to wait cursor */
    public void setWaitCursor() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    /** set cursor to default cursor */
    public void setDefaultCursor() {
        setCursor(Cursor.getDefaultCursor());
    }

    /** set the database info */
    public void setDatabaseInfo(DatabaseInfoInterface dbInfo) {
        this.dbInfo = dbInfo;
        tfPath.setText(dbInfo.getDirectoryName());
        // Must run after tfPath is filled, because searchConfigs resolves the directory from that
        // field's text.
        searchConfigs();
        String config = dbInfo.getConfigName();
        // A missing or whitespace-only config name falls back to a fixed default name. The combo
        // box is editable, so the name is shown even when the scan did not find it.
        if (config == null || config.trim().length() == 0)
            config = "IRC Controller REG IP-1111";
        cbConfig.setSelectedItem(config);
        // With a stored address the dialog opens in redirection mode showing that address.
        // Otherwise it opens in DB mode, and the read-only fields show the host and port the
        // analyser reads from the database.
        if (dbInfo.hasAddress()) {
            setRedirection(true);
            tfRedirHost.setText(dbInfo.getAddressHost());
            tfRedirPort.setText(""+dbInfo.getAddressPort());
        } else {
            setRedirection(false);
            XmlDatabaseAnalyser analyser = new XmlDatabaseAnalyser(dbInfo);
            tfRedirHost.setText(analyser.getHost());
            tfRedirPort.setText(""+analyser.getPort());
        }
    }

    /** sets the database path */
    public void setDatabasePath(String path) {
        tfPath.setText(path);
    }

    /** sets the database config */
    public void setDatabaseConfig(String config) {
        cbConfig.setSelectedItem(config);
    }

    /** set the rediraction */
    public void setRedirection(boolean redir) {
         // Host and port are editable only in redirection mode; in DB mode they only display
         // values read from the database.
         rbRedirect.setSelected(redir);
         tfRedirHost.setEditable(redir);
         tfRedirPort.setEditable(redir);
    }

    /** sets the rediraction visible */
    public void setRedirectionVisible(boolean visible) {
         panelConnection.setVisible(visible);
    }

    /** reads the redirection host and port from the DB */
    protected void redirFromDb() {
        // The wait cursor covers the database analysis below, which reads files from disk.
        setWaitCursor();
        // Path resolution: with no base, the field text is used as is; an absolute field path is
        // used directly; a relative one is joined to the base, e.g. base "/p" and field "db1" give
        // "/p/db1".
        String base=getBaseDir();
        if (base==null)
            base=tfPath.getText();
        else {
            File path=new File(tfPath.getText());
            if (path.isAbsolute())
                base=path.getAbsolutePath();
            else
                base=new File(base, tfPath.getText()).getAbsolutePath();
        }
        // prepare the temporary database info
        AbstractDatabaseInfo temp=new AbstractDatabaseInfo(base, cbConfig.getSelectedItem()+"");
        XmlDatabaseAnalyser anal=new XmlDatabaseAnalyser(temp);
        // If the analysis is incomplete or finds no host, the host and port fields keep their
        // previous contents.
        if (anal.isCompleted() && anal.getHost()!=null) {
            tfRedirHost.setText(anal.getHost());
            tfRedirPort.setText(anal.getPort()+"");
        }
        setDefaultCursor();
    }

    /** Search config */
    protected void searchConfigs() {
        // Cleared first so that repeated scans, for example after each browse, do not add the same
        // entries twice.
        cbConfig.removeAllItems();
        // Same path resolution as in redirFromDb.
        String base=getBaseDir();
        if (base==null)
            base=tfPath.getText();
        else {
            File path=new File(tfPath.getText());
            if (path.isAbsolute())
                base=path.getAbsolutePath();
            else
                base=new File(base, tfPath.getText()).getAbsolutePath();
        }
        FileStorage storage=new FileStorage(base);
	String[] list=storage.list();
	// A null listing leaves the combo box empty.
	if (list!=null)
	    for (int i=0;i<list.length;i++) {
		try {
		    Document doc=storage.loadDocument(list[i]);
		    // test for database
		    Element root=doc.getDocumentElement();
		    // Only stored documents whose root element is named "config" are offered. A file that
		    // fails with an IOException is logged, and the scan continues with the next file.
		    if (root.getNodeName().equals("config"))
			cbConfig.addItem(list[i]);
		} catch (IOException ioe) {
		    Debug.error(ioe);
		}
	    }
    }

    /** get the database info */
    public DatabaseInfoInterface getDatabaseInfo() {
        return dbInfo;
    }

    /** gets the base directory from parent */
    public String getBaseDir() {
	String base=null;
	// The base is null when no info is set or the info has no parent; callers then treat the path
	// field as relative to the working directory.
	if (dbInfo!=null && dbInfo.getParent()!=null)
	    base=dbInfo.getParent().getBaseDir();
	return base;
    }

    /** return the response */
    public int getResponse() {
        return response;
    }

    /** sets the sizes */
    public void setupBounds() {
	// Width and height come from resources, and the dialog is centred on the screen: a 1920x1080
	// screen with width 400 and height 300 gives x=(1920-400)/2=760 and y=(1080-300)/2=390.
	int width=rsc.getInt("width");
	int height=rsc.getInt("height");
	Dimension screen=Toolkit.getDefaultToolkit().getScreenSize();
	setBounds((screen.width-width)/2,
	          (screen.height-height)/2,
		  width, height);
    }

    /** action performed */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource()==btOk) {
            // Changes are saved before dispose(), and only when there is an object to save into;
            // response becomes OK_OPTION either way.
            if (dbInfo!=null)
                cmSaveChages();
            response=JOptionPane.OK_OPTION;
            dispose();
        } else if (e.getSource()==btCancel) {
            response=JOptionPane.CANCEL_OPTION;
            dispose();
        } else if (e.getSource()==rbRedirect) {
            setRedirection(rbRedirect.isSelected());
        } else if (e.getSource()==rbFromDB) {
            // Choosing DB mode locks the host and port fields and reloads their values from the
            // selected config.
            setRedirection(!rbFromDB.isSelected());
            if (rbFromDB.isSelected())
                redirFromDb();
        } else if (e.getSource()==btBrowse) {
            cmBrowse();
        } else if (e.getSource()==cbConfig) {
            // In DB mode, picking or typing another config re-reads host and port for that config;
            // in redirection mode the user's values are kept.
            if (rbFromDB.isSelected())
                redirFromDb();
        }
    }

    /** cmd save the changes */
    public void cmSaveChages() {
        // Each value is written only if it differs from the stored one. differ counts a null
        // stored value as a change.
        if (differ(tfPath, dbInfo.getDirectoryName()))
            dbInfo.setDirectoryName(tfPath.getText());
        Object config=cbConfig.getSelectedItem();
        if (config!=null && !config.toString().equals(dbInfo.getConfigName()))
            dbInfo.setConfigName(config.toString());
        // Switching to DB mode drops any stored address, so the host and port shown in DB mode are
        // never saved.
        if (rbFromDB.isSelected() && dbInfo.hasAddress())
            dbInfo.clearAddress();
        if (rbRedirect.isSelected()) {
            if (differ(tfRedirHost, dbInfo.getAddressHost()))
                dbInfo.setAddressHost(tfRedirHost.getText());
            // The port is compared as text. Text that NumberUtils.parseInt cannot turn into a
            // number falls back to IpConfig.DEFAULT_PORT, and the field is rewritten to show the
            // port actually stored.
            if (differ(tfRedirPort, dbInfo.getAddressPort()+"")) {
                int port=NumberUtils.parseInt(tfRedirPort.getText(), IpConfig.DEFAULT_PORT);
                dbInfo.setAddressPort(port);
                tfRedirPort.setText(""+port);
            }
        }
    }

    /** browse for entry in database */
    public void cmBrowse() {
        // The base is used both to choose the chooser's starting point and to turn the chosen path
        // into a relative one.
        String base=getBaseDir();
    			        ProjectFileView projectView=new ProjectFileView();
        // The chooser opens in the working directory and moves to the current path only if that
        // path is an existing directory.
        JFileChooser chooser=new JFileChooser(".");
        chooser.setDialogTitle(rsc.getString("fileChooser-title"));
        chooser.setApproveButtonText(rsc.getString("fileChooser-approve"));
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        // The project view also supplies the only file filter, since the accept-all filter is
        // switched off.
        chooser.setFileView(projectView);
        chooser.addChoosableFileFilter(projectView.getFilter());
				chooser.setAcceptAllFileFilterUsed(false);
	File start;
	if (base!=null) {
            start=new File(base, tfPath.getText());
        } else
            start=new File(tfPath.getText());
        if (start.isDirectory())
            chooser.setSelectedFile(start);
        int ret=chooser.showOpenDialog(this);
        if (ret==JFileChooser.APPROVE_OPTION) {
            String path=chooser.getSelectedFile().getAbsolutePath();
            // A path under the base directory is stored relative to it, with the leading separator
            // removed; for example base "/p" and "/p/db1" give "db1". Paths outside the base stay
            // absolute. The base must be followed by a separator, so "/p2/db" under base "/p"
            // stays absolute.
            if (base!=null && (path.equals(base)
                    || path.startsWith(base.endsWith(File.separator) ? base : base+File.separator))) {
                path=path.substring(base.length());
                if (path.startsWith(File.separator))
                    path=path.substring(File.separator.length());
            }
            tfPath.setText(path);
            // The configs are rescanned only when the chosen file is a project database according
            // to ProjectFileView; otherwise the path is updated but the config list stays as it
            // was.
            if (projectView.isProjectDatabase(chooser.getSelectedFile())) {
                setWaitCursor();
                searchConfigs();
                setDefaultCursor();
            }
        }
    }

    /** test if the text of a field differs from a string */
    protected boolean differ(JTextField tf, String patt) {
        // A null stored value always counts as different, so the field text gets written even when
        // it is empty.
        if (patt==null)
            return true;
        return !patt.equals(tf.getText());
    }
}
