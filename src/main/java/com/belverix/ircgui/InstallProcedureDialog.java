/*
 * Shows a dialog that runs an InstallProcedure on a background thread, with a read-only log and
 * two progress bars (overall steps and per-device progress). setDatabase must be called first,
 * because it supplies both the online check and the procedure object. Start spawns a
 * ConnectProcess and subscribes an OnlineListener to the database's online monitor. The thread
 * runs the problemReport checks and then the install steps, while a Progress listener turns the
 * procedure's property events into log lines and bar updates. When the thread ends or Stop is
 * pressed, halt and closeEnabled replace Start/Stop with a Close button and close the procedure's
 * connector. Lifecycle changes are published as "process" property events: new to running, then
 * error, success or stopped.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceMan;
import com.belverix.gui.CssResourcePane;
import com.belverix.gui.ErrorTracker;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.DatabaseUtils;
import com.belverix.irc.DeviceState;
import com.belverix.irc.InstallProcedure;
import com.belverix.util.Debug;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class InstallProcedureDialog extends JDialog 
	implements ActionListener {
		
	CssResourceMan rsc;
	Frame parent;
	
	private JButton btStart;
	private JButton btStop;
	private JPanel controlPanel;
	private JPanel mainPanel;
	private JProgressBar progressDevice;
	private JProgressBar progressMain;
	private JScrollPane scrollLog;
	private JTextArea taLog;
	
	DatabaseInterface database;
	InstallProcedure installProcedure;
	
	/**
	 * Builds the fixed layout first, then applies localized texts, listeners and size from the
	 * resource bundle named after this class.
	 */
	public InstallProcedureDialog (Frame parent, boolean modal) {
		super (parent, modal);
		this.parent = parent;
		rsc = new CssResourceMan (getClass().getName());
		initComponents ();
		complete ();		
	}
	
	
  	private void initComponents () {
    	mainPanel = new JPanel();
    	scrollLog = new JScrollPane();
    	taLog = new JTextArea();
    	progressMain = new JProgressBar();
    	progressDevice = new JProgressBar();
    	controlPanel = new JPanel();
    	btStart = new JButton();
    	btStop = new JButton();

		setDefaultCloseOperation (DISPOSE_ON_CLOSE);
    	
		mainPanel.setLayout (new GridBagLayout ());

		taLog.setEditable (false);
		scrollLog.setViewportView (taLog);

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		mainPanel.add (scrollLog, gridBagConstraints);

		progressMain.setStringPainted (true);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(2, 5, 2, 5);
		mainPanel.add (progressMain, gridBagConstraints);

		progressDevice.setStringPainted (true);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;		
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(2, 5, 2, 5);
		mainPanel.add (progressDevice, gridBagConstraints);

		getContentPane().add (mainPanel, BorderLayout.CENTER);

		btStart.setText ("Start");
		controlPanel.add (btStart);

		btStop.setText ("Stop");
		controlPanel.add (btStop);

		getContentPane ().add (controlPanel, BorderLayout.SOUTH);
  	}
  	
	/**
	 * btClose is created by a field initializer, which runs before the constructor body, so it
	 * already exists when complete() adds it to the control panel.
	 */
	ConnectProcess process = null;
	OnlineListener onlineListener = null;
	JButton btClose = new JButton ();
	int stateChangeDelay = 500;
	
	/**
	 * Overwrites the hard-coded "Start"/"Stop" labels with resource strings and reads the dialog
	 * width and height from the same bundle; Close stays hidden until closeEnabled runs.
	 */
	private void complete () {

		setTitle (rsc.getString ("title"));
		btStart.setText (rsc.getString ("btStart-text"));
		btStop.setText (rsc.getString ("btStop-text"));
		btClose.setText (rsc.getString ("btClose-text"));
		
		btStart.addActionListener (this);
		btStop.addActionListener (this);
		btClose.addActionListener (this);
		
		btClose.setVisible (false);
		controlPanel.add (btClose);
		
		startEnabled (true);
		setSize (rsc.getInt ("width"), rsc.getInt ("height"));
	}
	
	/**
	 * Disposing also runs cmStop, so closing the window halts a running install thread and
	 * unsubscribes the online listener.
	 */
	public void dispose () {
		super.dispose ();
		cmStop ();
	}
	
	/**
	 * Replaces any earlier procedure object; the new InstallProcedure is what the worker thread
	 * later runs and what closeEnabled closes.
	 */
	public void setDatabase (DatabaseInterface database) {
		this.database = database;
		installProcedure = new InstallProcedure (database);
	}
	
	/**
	 * A null database counts as offline, so Start shows the offline error instead of failing.
	 */
	public boolean checkOnline () {
		boolean check = database != null && database.isOnline ();
		if (!check)
			CssResourcePane.showError (this, "OfflineMessage", new Object[0]);
		return check;
	}

	/**
	 * Keeps exactly one of Start and Stop enabled: true means idle, false means an install is in
	 * progress.
	 */
	protected void startEnabled (boolean enable) {
		btStart.setEnabled (enable);
		btStop.setEnabled (!enable);
	}

	protected void closeEnabled () {
		btStart.setVisible (false);
		btStop.setVisible (false);
		btClose.setVisible (true);
		getRootPane().setDefaultButton (btClose);
		invalidate ();
		repaint ();
		// The connector is closed once and the field is then cleared, so later calls skip this
		// block; if closing throws, the field stays set.
		if (installProcedure != null)
			try {
				installProcedure.closeConnector ();
				installProcedure = null;
			}
			catch (IOException ioe) {
				Debug.error (ioe);
			}
	}

	public void actionPerformed (ActionEvent e) {
		if (e.getSource() == btStart)
			cmStart ();
		else if (e.getSource() == btStop)
			cmStop ();
		else if (e.getSource() == btClose)
			dispose();
	}
	
	/**
	 * A second Start while a thread is still running only disables the buttons and starts nothing
	 * new.
	 */
	public void cmStart () {
		if (checkOnline()) {
			startEnabled (false);
			if (process == null || !process.isRunning()) {
				process = new ConnectProcess (this);
				process.start ();
				onlineListener = new OnlineListener ();
				database.getOnlineMonitor().addPropertyChangeListener (onlineListener);
			}
		}
	}
	/**
	 * Interrupting after halt wakes the worker if it is blocked; the dialog then moves to its
	 * Close-only state whether or not anything was running.
	 */
	public void cmStop () {
		if (process != null && process.isRunning()) {
			process.halt();
			process.interrupt();
		}
		if (onlineListener != null)
			database.getOnlineMonitor().removePropertyChangeListener (onlineListener);
		closeEnabled ();
	}

	
	/**
	 * Returns true to abort the install. The checks run in a fixed order: NID present, NID unique,
	 * mainside devices, DLL support, subbus support. Each check returns null when there is no
	 * problem, or a description that the user is asked about. Only a NO_OPTION answer records an
	 * error and aborts; any other answer moves on to the next check. An IOException in the last
	 * two checks fires the "error" state, shows the message and aborts.
	 */
	public boolean problemReport (InstallProcedure iproc, ErrorTracker tracker) {
		int response;
		Object result = iproc.checkNidPresent ();
		if (result != null) {
			response = CssResourcePane.showYesNo (this, "InstallProblemNidPresent", new Object[] {result});
			if (response == JOptionPane.NO_OPTION) {
				tracker.addError (new Exception ("NID present problem: "+result));
				return true;
			}
		}
		result = iproc.checkNidUnique ();
		if (result != null) {
			response = CssResourcePane.showYesNo (this, "InstallProblemNidUnique", new Object[] {result});
			if (response == JOptionPane.NO_OPTION) {
				tracker.addError (new Exception ("NID unique problem: "+result));
			 	return true;
			}
		}
		result = iproc.checkMainsideDevices ();
		if (result != null) {
			Object params[] = new Object[] {result, iproc.getDatabase().getIrcConfig().getMainSide()};
			response = CssResourcePane.showYesNo (this, "InstallProblemMainsideDevices", params);
			if (response == JOptionPane.NO_OPTION) {
				tracker.addError (new Exception ("Mainside problem: "+result));
			 	return true;
			}
		}
		try {
			result = iproc.checkDllSupport ();
			if (result != null) {
				response = CssResourcePane.showYesNo (this, "InstallProblemDllSupport", new Object[] {result});
				if (response == JOptionPane.NO_OPTION) {
					tracker.addError (new Exception ("DLL support problem: "+result));
					return true;
				}
			}
		}
		catch (IOException ioe) { // technical problem
			firePropertyChange ("process", "running", "error");
			CssResourcePane.showError (this, "IOException", new Object[] {ioe.getMessage()});
			tracker.addError (ioe);
			return true;
		}
		try {
			result = iproc.checkSubbusSupport ();
			if (result != null) {
				response = CssResourcePane.showYesNo (this, "InstallProblemSubbusSupport", new Object[] {result});
				if (response == JOptionPane.NO_OPTION) {
					tracker.addError (new Exception ("Subbus support problem: "+result));
					return true;
				}
			}
		}
		catch (IOException ioe) { // technical problem
			firePropertyChange ("process", "running", "error");
			CssResourcePane.showError (this, "IOException", new Object[] {ioe.getMessage()});
			tracker.addError (ioe);
			return true;
		}
		return false;
	}	
	
	public void log (String msg) {
		taLog.append (msg + "\n");
		Debug.message (msg);
	}
	
	/**
	 * StringTokenizer drops empty tokens, so blank lines vanish: quote "> " with "a\r\n\r\nb" logs
	 * "> a" and "> b".
	 */
	public void log (String quote, String msg) {
		StringTokenizer lex = new StringTokenizer (msg, "\r\n");
		while (lex.hasMoreTokens())
			log (quote + lex.nextToken());
	}
	
	/**
	 * A static nested thread that holds its dialog explicitly. The running flag is both volatile
	 * and read or written through synchronized methods, so halt from the UI thread and the checks
	 * in run see a consistent value.
	 */
	static class ConnectProcess extends Thread {
		
		volatile boolean running;
		ErrorTracker tracker;
		private final InstallProcedureDialog dialog;
		
		public ConnectProcess (InstallProcedureDialog dialog) {
			this.dialog = dialog;
			running = false;
			tracker = new ErrorTracker (this.dialog);
		}

		public synchronized boolean isRunning () {
			return running;
		}
	
		public synchronized void begin () {
			running = true;
		}
	
		/**
		 * Clears the flag first, so code in run that tests isRunning treats the work as cancelled;
		 * it also asks the procedure to stop its current step.
		 */
		public synchronized void halt () {
			running = false;
			tracker.setDefaultCursor();
			if (dialog.installProcedure != null)
				dialog.installProcedure.requestStop ();
		}
		
		public void run () {
			begin ();
			dialog.firePropertyChange ("process", "new", "running");
			dialog.progressMain.setValue (0);	
			dialog.progressMain.setString (null);
			// The main bar counts 14 steps; Progress advances it once for each "procedure" event
			// whose name does not start with "check".
			dialog.progressMain.setMaximum (14);
			dialog.progressDevice.setValue (0);
			dialog.progressDevice.setString (null);
			long startTime = (new Date()).getTime();
			
			tracker.setWaitCursor ();
			// Captured locally because closeEnabled on the event thread may set
			// dialog.installProcedure to null while this thread is still using the procedure.
			final InstallProcedure iproc = dialog.installProcedure;
			if (iproc != null) {
			
				Progress progressListener = dialog.new Progress ();
				iproc.addPropertyChangeListener (progressListener);
	
				if (!dialog.problemReport (iproc, tracker)) {
					try {
						// Counted before the steps run; the result decides whether the device
						// state changes at the end are performed.
						int externals = new DatabaseUtils (dialog.database).getNoninternalDevices().size();
	
						iproc.putExtensionsToOffline (false);

						iproc.clearDevices ();
	
						iproc.createExtensionBlocks ();
						iproc.createInternalBlocks ();
						iproc.wait (4000);
						iproc.checkDevices ();
	
						iproc.configOrion ();
						iproc.createNVs ();
	
						iproc.startOrion ();
						iproc.configDevices ();
	
						iproc.bindDataPoints ();
						
						// With no non-internal devices the state changes are skipped, and the main
						// bar is advanced by three in their place.
						if (externals > 0) {
							iproc.changeDeviceStates (DeviceState.CHST_CNFG_ONLINE);
							iproc.wait (2000);
							iproc.changeDeviceStates (DeviceState.APPL_ONLINE);
						}
						else
							for (int i = 0; i < 3; i++)
								progressListener.incrementMainProgress ();
					}
					catch (IOException ioe) {
						tracker.addError (ioe);
						synchronized (this) { // dialog.installProcedure may have become null in the meantime
							if (isRunning()) { // else nop
								dialog.firePropertyChange ("process", "running", "error");
								CssResourcePane.showError (dialog, "IOException", new Object[] {ioe.getMessage()});
							}
						}
					}
					finally {
						// The connector is closed whether the steps finished or threw; elapsed
						// time is logged in whole seconds, e.g. 12500 ms logs 12.
						try {
							iproc.closeConnector ();
						}
						catch (IOException ioe) {
							Debug.error (ioe);
						}
						long endTime = (new Date()).getTime();
						Debug.message (this, "Time elapsed [s]: "+((endTime - startTime)/1000));
					}
				}
			}

			// Success means Stop was not pressed and the tracker holds no errors, including errors
			// recorded by a refused problemReport check; only then are both bars filled and a
			// follow-up dialog offered.
			tracker.setDefaultCursor ();
			if (isRunning() && !tracker.isError()) {
				dialog.progressMain.setString (null);	
				dialog.progressMain.setValue (dialog.progressMain.getMaximum());
				dialog.progressDevice.setValue (dialog.progressDevice.getMaximum());
				dialog.firePropertyChange ("process", "running", "success");
				// A Yes answer opens a modal CpManagerDialog on the same database with write-all
				// preselected.
				int resp = CssResourcePane.showYesNo (dialog, "InstallProcedureFinished", new Object[0]);
				if (resp == JOptionPane.YES_OPTION) {
					CpManagerDialog cpMan= new CpManagerDialog (dialog.parent, true);
					cpMan.setDatabase (dialog.database);
					cpMan.selectWriteAll();
					MainConfigApp.centerBounds (cpMan);
					cpMan.show ();
				}
			}
			// Always reached, so every path resets the cursor, schedules closeEnabled on the event
			// thread and fires the "stopped" state.
			halt ();
			SwingUtilities.invokeLater (dialog.new CloseEnabled ());
			dialog.firePropertyChange ("process", "running", "stopped");
		}
	} 

	/**
	 * Translates the procedure's "procedure", "message" and "progress" events; locking on taLog
	 * keeps concurrent events from interleaving their log lines and bar updates.
	 */
	class Progress implements PropertyChangeListener {
	
		public void propertyChange (PropertyChangeEvent evt) {
			String name = evt.getPropertyName ();
			Object value = evt.getNewValue ();
			synchronized (taLog) {
				if (name.equals ("procedure")) {
					// Step names map to resource keys such as "progress-createNVs"; when a key
					// gives null or an empty string, the log shows "### createNVs" instead.
					String msg = rsc.getString ("progress-"+value);
					if (msg == null || msg.length() == 0)
						msg = ("### "+value);
					log (msg);
					progressMain.setString (msg);
					if (value != null && !value.toString().startsWith ("check"))
						incrementMainProgress ();
				}
				else if (name.equals ("message")) {
					log (""+value);
				}
				else if (name.equals ("progress") && value instanceof Number) {
					// A negative value switches the device bar to indeterminate; a later
					// non-negative value, e.g. 40, switches it back and shows 40 on the bar's
					// default 0–100 scale.
					int progress = ((Number)value).intValue();
					if (progress < 0)
						progressDevice.setIndeterminate (true);
					else {
						if (progressDevice.isIndeterminate())
							progressDevice.setIndeterminate (false);
						progressDevice.setValue (progress);
					}
				}
			}
		}
		
		public void incrementMainProgress () {
			progressMain.setValue (progressMain.getValue() + 1);	
		}
	}
	
	class CloseEnabled implements Runnable {
		public void run () {
			closeEnabled ();
		}
	}
	
	/**
	 * Any new value other than the string "online", including null, asks the user whether to stop;
	 * only a Yes answer calls cmStop.
	 */
	public class OnlineListener implements PropertyChangeListener {
		public void propertyChange (PropertyChangeEvent evt) {
			String name = evt.getPropertyName ();
			Object value = evt.getNewValue ();
			Debug.message (this, name+": "+value);
			boolean isConnectorOnline = "online".equals (value);
			if (!isConnectorOnline) {
				int response = CssResourcePane.showYesNo (InstallProcedureDialog.this, "CommunicationProblems", new Object[0]);
				if (response == JOptionPane.YES_OPTION)
					cmStop ();
			}
		}
	}

	
}
