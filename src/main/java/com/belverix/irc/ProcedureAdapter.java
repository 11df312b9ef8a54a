package com.belverix.irc;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Properties;


/**
 * Property change event support for procedures.
*/
public class ProcedureAdapter {

	/**
	 * Storage for properties.
	*/
	Properties dictionary = new Properties(System.getProperties());

	/**
	 * Property change event support.
	*/
	PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);


	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}
	/**
	 * Register listener that observes particular property changes.
	*/
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}
	/**
	 * Remove listener of any property changes.
	*/
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}
	/**
	 * Remove listener of particular property changes.
	*/
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(propertyName, listener);
	}


	/**
	 * Get stored stringed property.
	*/
	public String getStringProperty(String key) {
		return dictionary.getProperty(key);
	}
	/**
	 * Get stored stringed property.
	*/
	public String getStringProperty(String key, String def) {
		return dictionary.getProperty(key, def);
	}
	/**
	 * Specify and save stringed property.
	*/
	public void setStringProperty(String key, String val) {
		dictionary.setProperty(key, val);
	}


	public static final String PROP_PROCEDURE = "procedure";
	public static final String PROP_PROGRESS = "progress";
	public static final String PROP_MESSAGE = "message";

	String procedureName = null;
	String procedureMessage = null;
	int procedureProgress = 0;


	/**
	 * Starting a procedure sets its name nulls progress.
	*/
	protected void procedureStart(String name) {
		dictionary.setProperty(PROP_PROCEDURE, name);
		dictionary.setProperty(PROP_PROGRESS, "0");
		changeSupport.firePropertyChange(PROP_PROCEDURE, procedureName, name);
		// The int overload of firePropertyChange does nothing when old and new are equal, so
		// restarting at progress 0 fires no progress event.
		changeSupport.firePropertyChange(PROP_PROGRESS, procedureProgress, 0);
		procedureName = name;
		procedureProgress = 0;
	}

	/**
	 * Show progress in percents.
	*/
	protected void procedureProgress(int progress) {
		dictionary.setProperty(PROP_PROGRESS, "" + progress);
		changeSupport.firePropertyChange(PROP_PROGRESS, procedureProgress, progress);
		procedureProgress = progress;
	}

	/**
	 * Finish a procedure.
	*/
	protected void procedureFinish() {
		// Finishing does not fire a procedure change or clear procedureName.
		dictionary.setProperty(PROP_PROGRESS, "100");
		changeSupport.firePropertyChange(PROP_PROGRESS, procedureProgress, 100);
		procedureProgress = 100;
	}

	/**
	 * Report unstructured procedure messages.
	*/
	protected void procedureMessage(String msg) {
		dictionary.setProperty(PROP_MESSAGE, msg);
		changeSupport.firePropertyChange(PROP_MESSAGE, procedureMessage, msg);
		procedureMessage = msg;
	}

	/**
	 * Warnings are procedure messages with pre string.
	*/
	protected void procedureWarning(String text) {
		procedureMessage("Warning: " + text);
	}

	/**
	 * Nothing here resets the flag, so once a stop is requested it stays set for this adapter.
	 */
	private boolean stopRequest = false;

	/**
	 * Check if a stop has been requested for the procedure.
	*/
	public synchronized boolean stopRequested() {
		return stopRequest;
	}
	/**
	 * Request the procedure to stop.
	*/
	public synchronized void requestStop() {
		stopRequest = true;
	}


	/**
	 * Simple property change listener dumping changed properties to standard output.
	 * Listen for changes based on property names and new values.
	*/
	public class SimpleMonitor implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent evt) {
			String name = evt.getPropertyName();
			Object value = evt.getNewValue();
			synchronized (System.out) {
				// Properties other than procedure, message and progress are ignored, and printing
				// locks System.out so lines from several threads do not interleave.
				if (name.equals(PROP_PROCEDURE))
					System.out.println("### " + value);
				else if (name.equals(PROP_MESSAGE))
					System.out.println("  # " + value);
				else if (name.equals(PROP_PROGRESS))
					System.out.println("  % " + value);
			}
		}
	}

	/**
	 * Create simple way change listener just to indicate state.
	*/
	public PropertyChangeListener createSimpleMonitor() {
		return new SimpleMonitor();
	}

}
