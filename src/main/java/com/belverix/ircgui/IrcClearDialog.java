package com.belverix.ircgui;

import com.belverix.gui.CssResourceMan;
import com.belverix.gui.CssResourcePane;
import com.belverix.gui.ErrorTracker;
import com.belverix.irc.CommandConnectorInterface;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.DatabaseUtils;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.IrcConfigInterface;
import com.belverix.irc.TcpipCommandConnector;
import com.belverix.util.Debug;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.TitledBorder;

/**
 * Dialog for clearing an IRC unit. Tasks to perform are: <br>
 * <li> Delete all NVs </li>
 * <li> Delete all devices </li>
 * <li> Clear SD string
 *
 */

public class IrcClearDialog extends JDialog implements ActionListener {
    
    CssResourceMan rsc;

    private JButton btStart;
    private JButton btStop;
    private JCheckBox cbClearSdString;
    private JCheckBox cbDeleteDevices;
    private JCheckBox cbDeleteNVs;
    private JPanel controlPanel;
    private JPanel mainPanel;
    private JPanel optionsPanel;
    private JProgressBar progressDevice;
    private JProgressBar progressMain;

/** Constructor for the Dialog object */
public IrcClearDialog(Frame parent,boolean modal) {
	super(parent,modal);
	// Resources are looked up by the fully qualified class name, and complete replaces the
	// placeholder texts set in initComponents.
	this.rsc=new CssResourceMan(getClass().getName());
	initComponents();
	complete();
}

/** This method is called from within the constructor to  */
/* initialize the form. */
private void initComponents() {
	mainPanel = new JPanel();
	optionsPanel = new JPanel();
	cbDeleteDevices = new JCheckBox();
	cbDeleteNVs = new JCheckBox();
	cbClearSdString = new JCheckBox();
	progressMain = new JProgressBar();
	progressDevice = new JProgressBar();
	controlPanel = new JPanel();
	btStart = new JButton();
	btStop = new JButton();
	GridBagConstraints gridBagConstraints = null;
	
	
	setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
	mainPanel.setLayout(new GridBagLayout());
	
	
	optionsPanel.setLayout(new GridLayout(0, 1, 2, 2));
	
	optionsPanel.setBorder(new TitledBorder("Options"));
	cbDeleteDevices.setSelected(true);
	cbDeleteDevices.setText("Delete NVs");
	optionsPanel.add(cbDeleteDevices);
	
	cbDeleteNVs.setSelected(true);
	cbDeleteNVs.setText("Create NVs");
	optionsPanel.add(cbDeleteNVs);
	
	cbClearSdString.setSelected(true);
	cbClearSdString.setText("Configure");
	optionsPanel.add(cbClearSdString);
	
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
	gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints.weightx = 1.0;
	gridBagConstraints.insets = new Insets(2, 2, 2, 2);
	mainPanel.add(optionsPanel, gridBagConstraints);
	
	
	progressMain.setStringPainted(true);
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
	gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints.weightx = 1.0;
	gridBagConstraints.insets = new Insets(2, 5, 2, 5);
	mainPanel.add(progressMain, gridBagConstraints);
	
	
	progressDevice.setStringPainted(true);
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
	gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints.weightx = 1.0;
	gridBagConstraints.insets = new Insets(2, 5, 2, 5);
	mainPanel.add(progressDevice, gridBagConstraints);
	
	getContentPane().add(mainPanel, "Center");
	
	
	btStart.setText("Start");
	controlPanel.add(btStart);
	
	btStop.setText("Stop");
	controlPanel.add(btStop);
	
	getContentPane().add(controlPanel, "South");
	
}

public int CLEAR_TIMEOUT = 600000;

DatabaseInterface database;

CommandConnectorInterface connector;

/** Process for running the clear operation in. */
ConnectProcess process=null;

/** Connector log file; taken from the IRC configuration's offline file when available. */
String fileConnectorLog="connector.log";

/** Complete the construction of the Dialog */
private void complete() {
	setTitle(rsc.getString("title"));
	btStart.setText(rsc.getString("btStart-text"));
	btStop.setText(rsc.getString("btStop-text"));
	btStart.addActionListener(this);
	btStop.addActionListener(this);

	cbDeleteDevices.setText(rsc.getString("cbDeleteDevices-text"));
	cbDeleteDevices.setToolTipText(rsc.getString("cbDeleteDevices-tip"));
	cbDeleteNVs.setText(rsc.getString("cbDeleteNVs-text"));
	cbDeleteNVs.setToolTipText(rsc.getString("cbDeleteNVs-tip"));
	cbClearSdString.setText(rsc.getString("cbClearSdString-text"));
	cbClearSdString.setToolTipText(rsc.getString("cbClearSdString-tip"));

	// Start is enabled and Stop disabled until a process is started.
	startEnabled(true);
	pack();
}

/**
 *Sets the database to use.
 *
 @param database The new database value
 */

public void setDatabase(DatabaseInterface database) {
	this.database = database;
	// The connector and log file are taken from the database here; setFileConnectorLog afterwards
	// overrides the file name.
	connector=database.getCommandConnector();
	IrcConfigInterface ircConfig=database.getIrcConfig();
	// When there is no IRC configuration the default "connector.log" is kept.
	if (ircConfig!=null)
		fileConnectorLog=ircConfig.getOfflineFile();
}

/**
 *Sets the fileConnectorLog to use.
 *
 @param filename The new fileConnectorLog value
 */

public void setFileConnectorLog(String filename) {
	this.fileConnectorLog=filename;
}

/**
 * Activate/desactivate controls according to run status <br>
 * Start button is disabled if process is running, otherwise enabled. Stop button reverse status.
 *@param enable if true means start button is enabled.
 */
protected void startEnabled(boolean enable) {
	btStart.setEnabled(enable);
	btStop.setEnabled(!enable);
}

/**
 * ActionListener implementation. Method handles all events from the buttons.
 * <p>
 * Handled Events:<br>
 * Start and Stop buttons<br>
 * @param e The object describing the event
 */
public void actionPerformed(ActionEvent e) {
	if (e.getSource()==btStart)
		cmStart();
	else if (e.getSource()==btStop)
		cmStop();
}

/** Handles the Start command. */
public void cmStart() {
	startEnabled(false);
	// A new thread is created only when no earlier one is alive, since a stopped thread still
	// closes the connector as it ends; Start is still disabled first.
	if ((process==null)||(!process.isAlive())) {
		process=new ConnectProcess(this);
		process.start();
	}
}

/** Handles the Stop command. */
public void cmStop() {
	if ((process!=null)&&(process.isRunning())) {
		// halt clears the flag checked between steps; interrupt is sent as well in case the thread
		// is blocked in a connector call.
		process.halt();
		process.interrupt();
	}
	startEnabled(true);
}

/**
 *Process for running the clear operation in a separate
 * thread.
 */
static class ConnectProcess extends Thread {
	
	/** If current process is running. */
	boolean running;

	/** Collects errors and controls the wait cursor. */
	ErrorTracker tracker;

	private final IrcClearDialog dialog;

	public ConnectProcess(IrcClearDialog dialog) {
		this.dialog=dialog;
		running=false;
		tracker=new ErrorTracker(this.dialog);

		// A null or offline database leaves the connector as set by setDatabase; offline adds an
		// error so run will not report success.
		if (this.dialog.database!=null) {
			if (!this.dialog.database.isOnline()) {
				CssResourcePane.showMessage(this.dialog,"OfflineMessage",new Object[0]);
				tracker.addError(new IOException("No connection"));
			}
			else {
				this.dialog.connector=this.dialog.database.getCommandConnector();
			}
		}
		else
			Debug.message(this,"Error: null database!");

		// The timeout is raised only for TCP connectors; 600000 ms is ten minutes, since the
		// delete operations on the unit can take long.
		if (this.dialog.connector instanceof TcpipCommandConnector) {
			TcpipCommandConnector tcp=(TcpipCommandConnector) this.dialog.connector;
			tcp.setTimeout(this.dialog.CLEAR_TIMEOUT);
		}
	}
	
	/**
	 * Tells whether the process is running.
	 *
	 * @return true while the process is running
	 */
	public synchronized boolean isRunning() {
		return running;
	}
	
	/**
	 * Halt processing.
	 */
	public synchronized void halt() {
		running=false;
		tracker.setDefaultCursor();
	}
	
	/**
	 * Clear the unit according to the selected options and update GUI.
	 */
	public void run() {
		synchronized (this) {
			running=true;
		}
		
		dialog.firePropertyChange("process","new","running");
		
		dialog.progressMain.setValue(0);
		dialog.progressMain.setMaximum(3);
		dialog.progressMain.setString(null);
		
		dialog.progressDevice.setValue(0);
		dialog.progressDevice.setString(null);
		dialog.progressDevice.setIndeterminate(false);
		
		if (dialog.connector!=null) {
			try {
				tracker.setWaitCursor();
				// Every connector call from here on can throw IOException; any failure skips the
				// remaining steps, including startOrion, and jumps to the catch.
				dialog.connector.connect();
				
				dialog.connector.stopOrion();				
				DatabaseUtils dbUtils=new DatabaseUtils(dialog.database);

				// The running flag is read here without the lock, so a Stop pressed during a long
				// connector call only takes effect before the next step; the step in progress
				// always finishes.
				if (dialog.cbDeleteDevices.isSelected()&&(running)) {
					Debug.message("Deleting all devices");
					dialog.progressMain.setString(dialog.rsc.getString("progress-deleteDevices"));
					dialog.progressDevice.setIndeterminate(true);					
					// Device indexes are cleared in the database before the unit deletes its
					// nodes; if the unit call throws, the indexes stay cleared while the nodes
					// remain.
					dbUtils.clearDeviceIndexes(dialog.database.getDeviceList());
					dialog.connector.lonDeleteAllNodes();
					dialog.progressDevice.setIndeterminate(false);					
				}
				// The main bar advances even when a step is unchecked or skipped, so it always
				// moves 0 to 3 in steps of one, matching the maximum of 3 set above.
				dialog.progressMain.setValue(dialog.progressMain.getValue()+1);

				if (dialog.cbDeleteNVs.isSelected()&&(running)) {
					Debug.message("Deleting all NVs");
					dialog.progressMain.setString(dialog.rsc.getString("progress-deleteNVs"));
					dialog.progressDevice.setIndeterminate(true);

					Iterator i=dialog.database.getDeviceList().iterator();
					while (i.hasNext()) {
						DeviceInterface dev=(DeviceInterface) i.next();
						// NV indexes are cleared per device before the unit-wide delete, with the
						// same ordering consequence as the device step.
						dbUtils.clearNvIndexes(dev);
					}
					dialog.connector.lonDeleteNvAll();
					dialog.progressDevice.setIndeterminate(false);					
				}
				dialog.progressMain.setValue(dialog.progressMain.getValue()+1);

				if (dialog.cbClearSdString.isSelected()&&(running)) {
					Debug.message("Clearing SD string");
					dialog.progressMain.setString(dialog.rsc.getString("progress-clearSd"));
					dialog.progressDevice.setIndeterminate(true);
					dialog.connector.setNodeSdString("&3.4@;Svea IRC");
					dialog.progressDevice.setIndeterminate(false);
				}
				dialog.progressMain.setValue(dialog.progressMain.getValue()+1);

				dialog.connector.startOrion();
				dialog.progressMain.setString(null);
				dialog.progressMain.setValue(dialog.progressMain.getMaximum());
			} catch (IOException ioe) {
				tracker.addError(ioe);
				synchronized (this) {
					// The error dialog is shown only while still running, so a failure caused by
					// Stop interrupting the thread is recorded but not reported to the user.
					if (isRunning()) {
						dialog.firePropertyChange("process","running","error");
						CssResourcePane.showError(dialog,"IOException",new Object[]{ioe.getMessage()});
					}
				}
			} finally {
				try {
					// Closing happens even after a failure so the connection is not left open; a
					// close error is only logged and does not count as an operation error.
					dialog.connector.close();
				} catch (IOException x) {
					Debug.error(x);
				}
				tracker.setDefaultCursor();
				dialog.progressDevice.setIndeterminate(false);
			}
		}

		// Success is reported only when no error was tracked and Stop was not pressed; an error
		// added in the constructor, such as an offline database, also suppresses it.
		if (isRunning()&&(!tracker.isError())) {
			dialog.firePropertyChange("process","running","success");
			CssResourcePane.showMessage(dialog,"OperationFinished",new Object[]{dialog.getTitle()});
			dialog.dispose();
		}

		
		// Always reached, so the running flag is reset and Start re-enabled whether the run
		// succeeded, failed or was stopped.
		halt();
		dialog.startEnabled(true);
		dialog.firePropertyChange("process","running","stopped");
	}
}

}
