/*
 * A Swing panel that lets a user watch and configure the light sensor objects of one device over a
 * database connection. init takes the database, device and object from client properties, rebuilds
 * the configuration-property rows through CpManager, starts a FeedbackMonitor thread that polls
 * the lux output, and fills the object combo box. Choosing another object first writes edited
 * property text into the previous object's data points, then refills the rows, retargets the
 * monitor and fetches the calibration value in a background thread. Apply, and confirming on
 * close, read the device's property file to refresh gains and write it back if it was marked
 * dirty. dirtyFlag tracks edits not yet applied, and initFlag blocks event handling while init
 * runs.
 */
package com.belverix.ircplugin;

import com.belverix.gui.CssResourceMan;
import com.belverix.gui.CssResourcePane;
import com.belverix.gui.ErrorTracker;
import com.belverix.gui.PropertyProgressMonitor;
import com.belverix.gui.WrapText;
import com.belverix.irc.BufferCpFile;
import com.belverix.irc.DataPointInterface;
import com.belverix.irc.DataServer;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.DatabaseUtils;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.ObjectInterface;
import com.belverix.irc.PluginCommand;
import com.belverix.irc.PluginViewInterface;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;
import com.belverix.util.SyncFlag;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

/**
 * One instance is the listener for the combo box, the Send button, the calibration field and the
 * Apply button, so actionPerformed dispatches on the event source.
 */
public class LightSensorPlugin extends JPanel implements PluginViewInterface, ActionListener
{
	//constants
	public final static int LIGHT_SENSOR_LMTYPE = 1010;
	//NVs
	public String NVI_LUX_NAME = "nviLSfieldCalib";	//set
	public String NVO_LUX_NAME = "nvoLSluxLevel";	//monitor
	//cps
	public String CP_GAIN = "SCPTgain";				//edit
	/**
	 * CpManager adds one row per name in array order, so this order is the row order in cpPanel;
	 * CP_GAIN is also the property that applySettings refreshes from the device.
	 */
	public String[] CP_NAMES = new String[] { CP_GAIN, "SCPTmaxSendTime", "SCPTminSendTime", "SCPTminDeltaLevel" };
	//resources
	CssResourceMan rsc;

    /** Creates new form LightSensorPlugin */
    public LightSensorPlugin()
	{
		// Must be created before complete() and init(), which read texts, the icon and the
		// preferred width and height from it.
		rsc = new CssResourceMan(getClass().getName());
		initComponents();
		// Runs after initComponents because it replaces the placeholder texts set there and
		// registers listeners on components that must already exist.
		complete();
    }

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents()
	{
		mainPanel = new JPanel();
		lbObjectName = new JLabel();
		cbObjectName = new JComboBox();
		lbCurrent = new JLabel();
		tfCurrent = new JTextField();
		lbBlank = new JLabel();
		lbCalib = new JLabel();
		tfCalib = new JTextField();
		btSendCalib = new JButton();
		cpPanel = new JPanel();
		controlPanel = new JPanel();
		btApply = new JButton();

		setLayout(new BorderLayout());

		mainPanel.setLayout(new GridBagLayout());

		lbObjectName.setText("Name");
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.insets = new Insets(2, 2, 0, 2);
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		mainPanel.add(lbObjectName, gridBagConstraints1);

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.insets = new Insets(2, 0, 0, 2);
		gridBagConstraints1.weightx = 1.0;
		mainPanel.add(cbObjectName, gridBagConstraints1);

		lbCurrent.setText("Current");
		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.insets = new Insets(2, 2, 0, 2);
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		mainPanel.add(lbCurrent, gridBagConstraints1);

		tfCurrent.setEditable(false);
		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.insets = new Insets(2, 0, 0, 2);
		gridBagConstraints1.weightx = 1.0;
		mainPanel.add(tfCurrent, gridBagConstraints1);

		// The empty label takes the rest of the "Current" row (REMAINDER), so the row ends where
		// the Calib row ends with its Send button.
		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		mainPanel.add(lbBlank, gridBagConstraints1);

		lbCalib.setText("Calib");
		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.insets = new Insets(2, 2, 0, 2);
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		mainPanel.add(lbCalib, gridBagConstraints1);

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.insets = new Insets(2, 0, 0, 2);
		gridBagConstraints1.weightx = 1.0;
		mainPanel.add(tfCalib, gridBagConstraints1);

		btSendCalib.setText("Send");
		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints1.insets = new Insets(2, 2, 2, 2);
		mainPanel.add(btSendCalib, gridBagConstraints1);

		// Left empty here; each CpLine adds its label and field pair later, using gbcLabel and
		// gbcValue.
		cpPanel.setLayout(new GridBagLayout());

		cpPanel.setBorder(new EtchedBorder());
		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.insets = new Insets(2, 2, 2, 2);
		gridBagConstraints1.weightx = 1.0;
		mainPanel.add(cpPanel, gridBagConstraints1);

		add(mainPanel, BorderLayout.CENTER);

		btApply.setText("Apply");
		controlPanel.add(btApply);

		add(controlPanel, BorderLayout.SOUTH);

	}
	
	private void complete()
	{
		lbObjectName.setText(rsc.getString("lbObjectName-text"));
		lbCurrent.setText(rsc.getString("lbCurrent-text"));
		lbCalib.setText(rsc.getString("lbCalib-text"));
		btSendCalib.setText(rsc.getString("btSendCalib-text"));
		btSendCalib.setToolTipText(rsc.getString("btSendCalib-tip"));
		btApply.setText(rsc.getString("btApply-text"));
		btApply.setToolTipText(rsc.getString("btApply-tip"));
		cbObjectName.addActionListener(this);
		btSendCalib.addActionListener(this);
		btApply.addActionListener(this);
		tfCalib.addActionListener(this);
		// Shared by every CpLine row, so they must be built before init creates a CpManager; the
		// REMAINDER width on the value puts each label and field pair on its own row.
		gbcLabel = new GridBagConstraints();
		gbcLabel.insets = new Insets(2, 2, 0, 0);
		gbcLabel.anchor = GridBagConstraints.WEST;
		gbcValue = new GridBagConstraints();
		gbcValue.gridwidth = GridBagConstraints.REMAINDER;
		gbcValue.fill = GridBagConstraints.HORIZONTAL;
		gbcValue.weightx = 1.0;
		gbcValue.insets = new Insets(2, 2, 2, 2);
		gbcValue.anchor = GridBagConstraints.WEST;
	}

	/**
	 * The plugin takes no commands, so any command is ignored.
	 */
	public void processCommand(PluginCommand cmd)
	{
		//no commands to process
	}

	public void init()
	{
		// Clearing the flag makes actionPerformed ignore the events fired while the combo box is
		// emptied and refilled, and stops showLightSensorObject from saving rows that are half
		// rebuilt.
		initFlag.set(false);
		//get information
		Object obj = getClientProperty("database");
		if(obj instanceof DatabaseInterface)
		{
			database = (DatabaseInterface)obj;
		}
		obj = getClientProperty("device");
		if(obj instanceof DeviceInterface)
		{
			device = (DeviceInterface)obj;
		}
		obj = getClientProperty("object");
		if(obj instanceof ObjectInterface)
		{
			// An explicit object overrides any device property: its parent becomes the device, so
			// the list shows that object's siblings.
			object = (ObjectInterface)obj;
			device = object.getParent();
		}
		// A new CpManager empties cpPanel and recreates every row, dropping the data point
		// bindings of the previous object.
		cpManager = new CpManager(CP_NAMES);
		// The earlier monitor is told to stop, so its loop ends at its next check instead of
		// polling alongside the new one.
		if(monitor != null)
			monitor.halt();
		monitor = new FeedbackMonitor();
		if(database != null)
		{
			cbObjectName.removeAllItems();
			loadLightSensorObjects();
			// Selecting an item while initFlag is clear does not reach showLightSensorObject
			// through actionPerformed, so the shown object is loaded explicitly here.
			Object objItem = cbObjectName.getSelectedItem();
			if(objItem instanceof AbstractObjectItem)
			{
				showLightSensorObject((AbstractObjectItem)objItem);
			}
		}
		else
		{
			Debug.message(this, "DB:  " + database);
			Debug.message(this, "Obj: " + object);
		}
		setPreferredSize(new Dimension(rsc.getInt("width"), rsc.getInt("height")));
		initFlag.set(true);
		// A new monitor thread starts on every init call; the earlier monitor was halted above.
		new Thread(monitor).start();
	}
	protected void loadLightSensorObjects()
	{
		cbObjectName.removeAllItems();
		if(device != null)
		{
			boolean smooth = false;
			// When the property is absent the concatenation yields the text "null", and
			// LIGHT_SENSOR_LMTYPE is passed as the fallback value.
			int lmType = NumberUtils.parseInt(getClientProperty("lightSensorLmType") + "", LIGHT_SENSOR_LMTYPE);
			// Matching objects are taken as one contiguous run: once a match has been seen, the
			// first non-matching child ends the loop. With child types 5, 1010, 1010, 7, 1010 only
			// the second and third are listed.
			for(Iterator i = device.getObjectList().iterator(); i.hasNext();)
			{
				ObjectInterface child = (ObjectInterface)i.next();
				if(child.getLmType() == lmType)
				{
					AbstractObjectItem item = new AbstractObjectItem(child);
					cbObjectName.addItem(item);
					if(child == object)
					{
						objectItem = item;
					}
					smooth = true;
				}
				else if(smooth)
				{
					break;
				}
			}
			//choose the first object
			if(object == null && cbObjectName.getItemCount() > 0)
			{
				objectItem = (AbstractObjectItem)cbObjectName.getItemAt(0);
				object = objectItem.getObject();
			}
		}
		else if(object != null)	//just show the specified object
		{
			objectItem = new AbstractObjectItem(object);
			cbObjectName.addItem(objectItem);
		}
		if(objectItem != null)
		{
			cbObjectName.setSelectedItem(objectItem);
		}
		else
		{
			Debug.message(this, "No object to select?!");
		}
	}
	/**
	 * getTitle calls this, so a title can be asked for before init has run; init runs again
	 * whenever no object is set.
	 */
	public void checkInit()
	{
		if(object == null)
		{
			init();
		}
	}
	public Image getIconImage()
	{
		return rsc.getIconImage("icon");
	}

	/**
	 * Builds "location (handle)", using the device name when the location is null or blank; for
	 * example an empty location, name "Room" and handle 12 give "Room (12)". The result is "?"
	 * without an object or parent.
	 */
	public String getParentName()
	{
		String name = "?";
		if(object != null && object.getParent() != null)
		{
			DeviceInterface dev = object.getParent();
			name = dev.getLocation();
			if(name == null || name.trim().length() == 0)
			{
				name = dev.getName();
			}
			name = name + " (" + dev.getHandle() + ")";
		}
		return name;
	}
	public String getObjectName()
	{
		return SwitchObjectItem.getObjectName(object);
	}

	public String getTitle()
	{
		checkInit();
		// The resource pattern gets the parent name as its argument {0}.
		String patt = rsc.getString("title");
		String name = getParentName();
		Object[] par = new Object[] { name };
		return MessageFormat.format(patt, par);
	}

	public boolean canClose()
	{
		// Pending row edits are written into the data points first, so dirtyFlag covers them
		// before the question is asked.
		saveCpData();
		//check if anything is changed and apply?

		if(object != null && dirtyFlag.isSet())
		{
			int response = CssResourcePane.showYesNo(this, "CalibrationApplyConfirm", new Object[] { device });
			// Yes starts the apply in the background and keeps the window open by returning false;
			// No drops the edits; any other answer falls through, halts the monitor and lets the
			// window close.
			switch(response)
			{
				case JOptionPane.YES_OPTION:
					new Thread(new applySettings()).start();
					return false;

				case JOptionPane.NO_OPTION:
					dirtyFlag.set(false);
					break;
			}
		}
		if(monitor != null && monitor.isRunning())
		{
			monitor.halt();
		}
		return true;
	}
	public void requestClose()
	{
		// The Window class is looked up once and cached in windowClass; the enclosing window, if
		// any, is disposed.
		Container container = SwingUtilities.getAncestorOfClass(windowClass == null ? (windowClass = classForName("java.awt.Window")) : windowClass, this);
		if(container instanceof Window)
		{
			((Window)container).dispose();
		}
	}
	static Class windowClass;
	/**
	 * A missing class is rethrown as NoClassDefFoundError carrying the same message.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	protected void showLightSensorObject(AbstractObjectItem objItem)
	{
		// Only after init: the rows still hold the previous object's data points, so their text is
		// written back to that object before fill rebinds them.
		if(initFlag.isSet())
		{
			saveCpData();
		}
		// Placeholders shown until the monitor and the calibration request supply values.
		tfCurrent.setText("?");
		tfCalib.setText("?");
		objectItem = objItem;
		object = objItem.getObject();
		if(object != null && database != null)
		{
			// Each operation opens its own DataServer on the database's command connector and
			// closes it afterwards, ignoring close errors.
			DataServer dataServer = new DataServer(database.getCommandConnector());
			if(cpManager != null)
			{
				cpManager.fill(dataServer);
			}
			if(monitor != null)
			{
				monitor.setDataPoint(object.getDataPoint(NVO_LUX_NAME));
			}
			// The calibration is read in its own thread, which uses whatever object is current
			// when it runs.
			new Thread(new requestCalibration()).start();
			try
			{
				dataServer.getConnector().close();
			}
			catch(Exception e)
			{
			}
		}
	}
	protected void saveCpData()
	{
		if(cpManager != null)
		{
			DataServer dataServer;
			if(database != null)
			{
				dataServer = new DataServer(database.getCommandConnector());
			}
			else
			{
				// Without a database, save still runs on a DataServer built with a null connector.
				dataServer = new DataServer(null);
			}
			cpManager.save(dataServer);
			try
			{
				dataServer.getConnector().close();
			}
			catch(Exception e)
			{
			}
		}
	}
	public void actionPerformed(ActionEvent evt)
	{
		// Events are ignored until init has finished and while no object is shown.
		if(initFlag.isClear() || object == null)
		{
			return;
		}
		if(evt.getSource() == cbObjectName)
		{
			Object selected = cbObjectName.getSelectedItem();
			// Comparing with objectItem skips reloading when the combo box reports the item that
			// is already shown, as after setSelectedItem in loadLightSensorObjects.
			if(selected instanceof AbstractObjectItem && selected != objectItem)
			{
				showLightSensorObject((AbstractObjectItem)selected);
			}
		}
		else if(evt.getSource() == btSendCalib || evt.getSource() == tfCalib)
		{
			new Thread(new sendCalibration()).start();
		}
		else if(evt.getSource() == btApply)
		{
			// Edits are saved first so the data points and dirtyFlag are current before the apply
			// reads the device.
			saveCpData();
			new Thread(new applySettings()).start();
		}
	}
	/**
	 * Holds one CpLine per property name; its constructor empties cpPanel before adding the new
	 * rows.
	 */
	class CpManager
	{
		//data
		Vector cpLines = new Vector();

		public CpManager(String[] names)
		{
			cpPanel.removeAll();
			for(int i = 0; i < names.length; i++)
			{
				cpLines.add(new CpLine(names[i]));
			}
		}
		/**
		 * Rebinds each row by name to the current object's data point and shows "name [unit]", a
		 * tooltip wrapped at 70 and the formatted raw value. A missing point leaves the row's text
		 * unchanged but its binding null, so save skips it.
		 */
		public void fill(DataServer dataServer)
		{
			if(object != null)
			{
				for(Iterator i = cpLines.iterator(); i.hasNext();)
				{
					CpLine line = (CpLine)i.next();
					line.dataPoint = object.getDataPoint(line.name);
					if(line.dataPoint != null)
					{
						line.label.setText(dataServer.extractNameFromResource(line.dataPoint) + " [" + dataServer.extractUnitFromResource(line.dataPoint) + "]");
						line.textField.setToolTipText(WrapText.prepareLongTooltip(dataServer.extractCommentFromResource(line.dataPoint), 70));
						line.textField.setText(dataServer.format(line.dataPoint, line.dataPoint.getRawValue()));
					}
					else
					{
						Debug.message(this, "DP not found: " + line.name);
					}
				}
			}
		}
		/**
		 * Only rows whose text differs from the formatted raw value are unformatted and stored.
		 * The comparison is on strings, so "1.50" against a formatted "1.5" counts as a change and
		 * sets dirtyFlag.
		 */
		public void save(DataServer dataServer)
		{
			for(Iterator i = cpLines.iterator(); i.hasNext();)
			{
				CpLine line = (CpLine)i.next();
				if(line.dataPoint != null)
				{
					String oldValue = dataServer.format(line.dataPoint, line.dataPoint.getRawValue());
					String newValue = line.textField.getText();
					if(!newValue.equals(oldValue))
					{
						line.dataPoint.setRawValue(dataServer.unformat(line.dataPoint, newValue));
						dirtyFlag.set(true);
					}
				}
			}
		}
	}	//CpManager
	/**
	 * The label shows the raw property name until fill replaces it.
	 */
	class CpLine
	{
		String name;
		JLabel label;
		JTextField textField;
		DataPointInterface dataPoint;

		public CpLine(String name)
		{
			this.name = name;
			label = new JLabel(name);
			textField = new JTextField();
			cpPanel.add(label, gbcLabel);
			cpPanel.add(textField, gbcValue);
		}
	}
	/**
	 * running and nvoMonitor go through synchronized methods because the UI thread halts the
	 * monitor and changes its data point while run reads them.
	 */
	class FeedbackMonitor implements Runnable
	{
		boolean running = true;
		DataPointInterface nvoMonitor;

		public synchronized boolean isRunning()
		{
			return running;
		}
		public synchronized void halt()
		{
			running = false;
		}
		public synchronized void setDataPoint(DataPointInterface dp)
		{
			nvoMonitor = dp;
		}
		public synchronized DataPointInterface getDataPoint()
		{
			return nvoMonitor;
		}
		public void run()
		{
			// The interval comes from the "poll" client property with 1000 ms as fallback; the
			// loop requires a positive interval, so zero or less means no polling.
			int pollInterval = NumberUtils.parseInt(getClientProperty("poll") + "", 1000);
			try
			{
				Thread.sleep(pollInterval);
			}
			catch(InterruptedException e)
			{
			}
			if(database != null)
			{
				// isEnabled is the panel's own enabled state, so disabling the panel also ends
				// polling.
				while(isEnabled() && isRunning() && pollInterval > 0)
				{
					DataPointInterface nv = getDataPoint();
					if(nv != null && database.isOnline())
					{
						// A connection is opened for each poll, held through the sleep and closed
						// afterwards.
						DataServer dataServer = new DataServer(database.getCommandConnector());
						try
						{
							tfCurrent.setText(dataServer.requestValue(nv));
						}
						catch(IOException ioe)
						{
							Debug.message(this, ioe.getMessage());
						}
						try
						{
							Thread.sleep(pollInterval);
						}
						catch(InterruptedException e)
						{
						}
						try
						{
							dataServer.getConnector().close();
						}
						catch(IOException ex)
						{
							Debug.error(ex);
						}
					}
					else
					{
						//nothing to poll yet, wait before checking again
						try
						{
							Thread.sleep(pollInterval);
						}
						catch(InterruptedException e)
						{
						}
					}
				}
			}
			// Marks the monitor stopped however the loop ended, so isRunning reports false.
			halt();
		}
	}	//FeedbackMonitor
	/**
	 * Reads the device's calibration input value into tfCalib; nothing happens when offline or
	 * when the object lacks that data point.
	 */
	class requestCalibration implements Runnable
	{
		public void run()
		{
			if(object != null && database != null && database.isOnline())
			{
				DataServer dataServer = new DataServer(database.getCommandConnector());
				DataPointInterface nv = object.getDataPoint(NVI_LUX_NAME);
				if(nv != null)
				{
					try
					{
						tfCalib.setText(dataServer.requestValue(nv));
					}
					catch(IOException ioe)
					{
						Debug.error(ioe);
					}
				}
				try
				{
					dataServer.getConnector().close();
				}
				catch(Exception e)
				{
				}
			}
		}
	}	//requestCalibration
	/**
	 * Writes the calibration text to the device; success sets dirtyFlag so closing asks whether to
	 * apply.
	 */
	class sendCalibration implements Runnable
	{
		public void run()
		{
			if(object != null && database != null)
			{
				if(database.isOnline())
				{
					DataServer dataServer = new DataServer(database.getCommandConnector());
					DataPointInterface nv = object.getDataPoint(NVI_LUX_NAME);
					if(nv != null)
					{
						try
						{
							dataServer.updateValue(nv, tfCalib.getText());
							dirtyFlag.set(true);
						}
						catch(IOException ioe)
						{
							// CRLF pairs in the error message become <BR> before the dialog shows
							// it.
							CssResourcePane.showError(LightSensorPlugin.this, "IOException", new Object[] { StringUtils.replace(ioe.getMessage(), "\r\n", "<BR>") });
						}
					}
					try
					{
						dataServer.getConnector().close();
					}
					catch(Exception e)
					{
					}
				}
				else
				{
					// Offline sends are not queued; the user only gets a message.
					CssResourcePane.showMessage(LightSensorPlugin.this, "OfflineMessage", new Object[0]);
				}
			}
		}
	}	//sendCalibration
	/**
	 * Reads the device's property file to pick up current gains, updates the gain data points of
	 * every listed object, refreshes the rows, and writes the file back when it was dirty before
	 * the read.
	 */
	class applySettings implements Runnable
	{
		PropertyProgressMonitor progress;
		ErrorTracker tracker = new ErrorTracker(LightSensorPlugin.this);

		public void run()
		{
			if(device != null && device.getCpFile() != null && database != null)
			{
				if(database.isOnline())
				{
					Debug.message(this, "" + device);
					//turn on wait cursor
					tracker.setWaitCursor();
					DataServer dataServer = new DataServer(database.getCommandConnector());
					// Captured before reading, and it alone decides whether the file is written
					// back later.
					boolean writeBack = DatabaseUtils.hasCpDirty(device);
					//read in current gains, leaving the cp file alone (ick)
					byte[] tempBuffer = device.getCpFile().getRawData();
					progress = new PropertyProgressMonitor(LightSensorPlugin.this, rsc.getString("readCps-text"), rsc.getString("readCps-note"));
					dataServer.addPropertyChangeListener(progress);
					try
					{
						dataServer.readCpFile(device);
					}
					catch(IOException ioe)
					{
						tracker.addError(ioe);
						CssResourcePane.showError(LightSensorPlugin.this, "IOException", new Object[] { StringUtils.replace(ioe.getMessage(), "\r\n", "<BR>") });
					}
					progress.close();
					dataServer.removePropertyChangeListener(progress);
					// Takes the bytes just read from the device before the local buffer is
					// restored below.
					BufferCpFile newCpFile = new BufferCpFile(device.getCpFile().getRawData());
					//restore cp file
					device.getCpFile().setRawData(tempBuffer);
					//change gains
					for(int i = 0; i < cbObjectName.getItemCount(); i++)
					{
						Object obj = cbObjectName.getItemAt(i);
						if(obj instanceof AbstractObjectItem)
						{
							AbstractObjectItem item = (AbstractObjectItem)obj;
							DataPointInterface gain = item.getObject().getDataPoint(CP_GAIN);
							if(gain != null)
							{
								byte[] gainBuf = newCpFile.getRawData(gain);
								if(!NumberUtils.isEqual(gainBuf, gain.getRawValue()))
								{
									gain.setRawValue(gainBuf);
								}
							}
							else
							{
								Debug.message(this, "Warning: no gain in " + item);
							}
						}
					}
					//refresh data
					if(cpManager != null)
					{
						// Refills the rows so the gain field shows the value read from the device.
						cpManager.fill(dataServer);
					}
					//write back new gain
					if(writeBack)
					{
						progress = new PropertyProgressMonitor(LightSensorPlugin.this, rsc.getString("writeCps-text"), rsc.getString("writeCps-note"));
						dataServer.addPropertyChangeListener(progress);
						try
						{
							dataServer.writeCpFile(device, true);
							dirtyFlag.set(false);
						}
						catch(IOException ioe)
						{
							tracker.addError(ioe);
							CssResourcePane.showError(LightSensorPlugin.this, "IOException", new Object[] { StringUtils.replace(ioe.getMessage(), "\r\n", "<BR>") });
						}
						progress.close();
						dataServer.removePropertyChangeListener(progress);
					}
					try
					{
						dataServer.getConnector().close();
					}
					catch(Exception e)
					{
					}
					// The property file is marked clean only when neither the read nor the write
					// added an error to the tracker.
					if(!tracker.isError())
					{
						DatabaseUtils.setCpDirty(device, false);
						dirtyFlag.set(false);
					}
					//turn off wait cursor
					tracker.setDefaultCursor();
				}
				else
				{
					CssResourcePane.showMessage(LightSensorPlugin.this, "OfflineMessage", new Object[0]);
				}
			}
		}
	}	//applySettings
	// Variables declaration
	private JButton btApply;
	private JButton btSendCalib;
	private JComboBox cbObjectName;
	private JPanel controlPanel;
	private JPanel cpPanel;
	private JLabel lbBlank;
	private JLabel lbCalib;
	private JLabel lbCurrent;
	private JLabel lbObjectName;
	private JPanel mainPanel;
	private JTextField tfCalib;
	private JTextField tfCurrent;
	DatabaseInterface database;
	DeviceInterface device;
	ObjectInterface object;
	/**
	 * The item currently shown; actionPerformed compares it by identity with the combo box
	 * selection.
	 */
	AbstractObjectItem objectItem;
	CpManager cpManager;	//cp values
	FeedbackMonitor monitor;
	/**
	 * Set when row edits are saved with changes or a calibration is sent; cleared by answering No
	 * on close or by a successful apply.
	 */
	SyncFlag dirtyFlag = new SyncFlag(false);
	/**
	 * Clear while init is running; set once the combo box and rows are ready.
	 */
	SyncFlag initFlag = new SyncFlag(false);
	GridBagConstraints gbcLabel, gbcValue;
	// End of variables declaration
}
