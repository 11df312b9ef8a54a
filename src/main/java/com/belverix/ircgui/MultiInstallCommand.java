/*
 * Asks the user to confirm installing to every database in the project. If confirmed, it runs
 * MultiInstall on a background thread, with its output sent to a monitor dialog that cannot be
 * closed until the run ends. Wait cursors are shown during the run.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourcePane;
import com.belverix.irc.project.MultiInstall;
import com.belverix.irc.project.ProjectInterface;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.SwingUtilities;

public class MultiInstallCommand implements Runnable {

	Component parent;
	ProjectInterface project;

	public MultiInstallCommand(Component parent, ProjectInterface project) {
		this.parent = parent;
		this.project = project;
	}

	public void setWaitCursor(Component c) {
		c.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public void setDefaultCursor(Component c) {
		c.setCursor(Cursor.getDefaultCursor());
	}

	public void start() {
		int count = 0;
		// The count is 0 when there is no project or no database list.
		if(project != null && project.getDatabaseInfoList() != null) {
			count = project.getDatabaseInfoList().size();
		}
		int response = CssResourcePane.showYesNo(parent, "MultiInstallConfirm", 
			new Object[]{new Integer(count)});
		// 0 means "yes"
		if(response == 0) {
			new Thread(this).start();
		}
	}

	/**
	 * Prefers the nearest Dialog ancestor as owner, then the nearest Frame, then a new Frame.
	 */
	private OutputMonitorDialog createOutputMonitor() {
		Dialog dialog = (Dialog)SwingUtilities.getAncestorOfClass(Dialog.class, parent);
		if(dialog != null) {
			return(new OutputMonitorDialog(dialog, false));
		} else {
			Frame frame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, parent);
			if(frame == null) {
				frame = new Frame();
			}
			return(new OutputMonitorDialog(frame, false));
		}
	}

	public void run() {

 		OutputMonitorDialog monitor = createOutputMonitor();
		monitor.setCanClose(false);
		
		MultiInstall multi = new MultiInstall(project);
		// Redirected before startInstallation, so all installer output reaches the monitor.
		multi.redirectOutputs(monitor.getStandardOut(), monitor.getStandardErr());
		
		setWaitCursor(parent);
		monitor.setWaitCursor();
		monitor.show();
		monitor.startMonitor();
		
		// Blocks this worker thread until the installation returns; the cursors and the close lock
		// are restored only after that.
		multi.startInstallation();

		monitor.closeMonitor();
		monitor.setDefaultCursor();
		setDefaultCursor(parent);
		monitor.setCanClose(true);
	}

}
