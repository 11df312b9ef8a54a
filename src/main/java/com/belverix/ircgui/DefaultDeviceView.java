/*
 * Shows one device in two tabs and runs service operations on it through the database's command
 * connector. The first tab lists the device's properties as read-only text fields, and the second
 * holds buttons whose action commands go to a Service listener. Service starts a Worker thread per
 * click, and Worker runs the matching cm method while holding a lock shared by all buttons built
 * in the same fillService call. Each cm method opens the connector, sends one or more commands for
 * the device's subbus and index, and always closes the connector afterwards. Copying CP files and
 * writing applications run on a further thread, with a Progress listener that moves a
 * ProgressMonitor.
 */
package com.belverix.ircgui;

import com.belverix.event.EditListener;
import com.belverix.gui.CssResourceMan;
import com.belverix.gui.CssResourcePane;
import com.belverix.hex.IntelHexFile;
import com.belverix.irc.CommandConnectorInterface;
import com.belverix.irc.DataServer;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.DatabaseUtils;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.DeviceState;
import com.belverix.irc.PluginCommand;
import com.belverix.irc.PluginViewInterface;
import com.belverix.irc.SubbusID;
import com.belverix.irc.UserLevel;
import com.belverix.lon.ExplicitMessage;
import com.belverix.lon.ProgramID;
import com.belverix.lon.QueryStatusResponse;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

/**
 * This class implements the default device view window.
 * The user can perform various actions with the device.
 * <P>
 * View provides two Tab Panels: Info and Service.<BR>
 * 'Info' panel provides basic device information such as Neuron ID,
 * Program ID and Location (room of installation).<BR>
 * 'Service' panel provides Service functions to manage the device.
 * <P>
 * The action command names of the service buttons are dispatched by {@link Worker}.
 */
public class  DefaultDeviceView extends JPanel implements PluginViewInterface, PropertyChangeListener
{
	/**
	 * Strings and icons are looked up in a resource bundle keyed by this class's name, so every
	 * label, tab title and button text comes from keys such as "btSendWink-text".
	 */
	CssResourceMan rsc = new CssResourceMan(getClass().getName());
	
    private JPanel infoTab;
    private JPanel serviceTab;
    private JTabbedPane tabPanel;
    
    /**
     * Both are set only by init, so any method that uses them must not run before init has been
     * called.
     */
    DatabaseInterface  database;
    DeviceInterface device;    	
    /**
     * These are shared layout templates. GridBagLayout copies the constraints on each add, so one
     * template can be reused for many components.
     */
    GridBagConstraints gbcLabel, gbcValue, gbcButton, gbcFill;
    /**
     * Created by addServiceSetState and read by cmSetStatus when the set-status button is pressed.
     */
    JComboBox cbSetStatus;
    
    /**
     * Maps each info resource key to its text field. A repeated key replaces the map entry, but
     * both fields stay on the panel.
     */
    Hashtable infoValues;
    
	/**
	 * Creates plugIn
	 */
	public DefaultDeviceView()
	{
		// Builds the tabs first, because complete() renames them by looking up their indexes in
		// tabPanel.
		initComponents();
	    complete();
	}
    /**
     * Creates the two grid-bag tabs. Their titles here are placeholders that complete() replaces
     * with resource strings.
     */
    private void initComponents()
    {
        tabPanel = new JTabbedPane();
        infoTab = new JPanel();
        serviceTab = new JPanel();

        setLayout(new BorderLayout());

        infoTab.setLayout(new GridBagLayout());  
        tabPanel.addTab("Info", infoTab);

        serviceTab.setLayout(new GridBagLayout());  
        tabPanel.addTab("Data", serviceTab);

        add(tabPanel, BorderLayout.CENTER);

    }
    
    private void complete()
    {
    	// The view listens to its own property changes, so firing a property whose new value is a
    	// device re-initialises the view (see propertyChange).
    	addPropertyChangeListener(this);

    	setTabTitle(infoTab, "infoTab-title");
        setTabTitle(serviceTab, "serviceTab-title");

        // Label cells keep their preferred width, hug the left edge and do not end the row, so the
        // next component lands beside them.
        gbcLabel = new GridBagConstraints();
        gbcLabel.insets = new java.awt.Insets(2, 2, 0, 0);
        gbcLabel.anchor = java.awt.GridBagConstraints.WEST;
        
        // Value cells end the row (REMAINDER) and take all extra width, which gives the
        // label/value pairs and the button rows their full-width layout.
        gbcValue = new GridBagConstraints();
        gbcValue.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gbcValue.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gbcValue.weightx = 1.0;
        gbcValue.insets = new Insets(2, 2, 0, 2);
        gbcValue.anchor = GridBagConstraints.WEST;

        // Button cells stretch horizontally but do not end the row, so the next component shares
        // the row with them.
        gbcButton = new GridBagConstraints();
        gbcButton.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gbcButton.weightx = 1.0;
        gbcButton.insets = new Insets(2, 2, 0, 2);
        
        // Starts as a clone of the value template, so it keeps REMAINDER, the insets and weightx.
        // It then also grows vertically to take up the leftover height.
        gbcFill = (GridBagConstraints)gbcValue.clone();
        gbcFill.weighty = 1.0;
        gbcFill.fill = java.awt.GridBagConstraints.BOTH;

        infoValues = new Hashtable();    	
    }
    
    /**
     * Sets tab title for specific tab panel
     * @param tab
     * @param key
     */
    private void setTabTitle(JPanel tab, String key)
    {
        // A tab that is not in tabPanel gives index -1, and its title is then left as it is.
        int index = tabPanel.indexOfComponent(tab);
        if(index >= 0)
            tabPanel.setTitleAt(index, rsc.getString(key));    	
    }
    
    // -----------------------------------------------------------------------
    // --- PluginViewInterface implementation ---
    
    public String getName()
    {
    	return rsc.getString("name");
    }
    
    /**
     * Returns window title.
     */
    public String getTitle()
    {
    	// The resource pattern gets one argument ({0}), the device's location. A location of "   "
    	// trims to length 0, so device.toString() is used instead. With no device the name stays
    	// "?".
    	String patt = rsc.getString("title");
    	String name = "?"; // TODO: internationalize ...
    	if(device != null)
	    	{
    		name = device.getLocation();
    		if(name == null || name.trim().length() == 0)
    			name = device.toString();
	    	}
    	Object[] par = new Object[1];
    	par[0] = name;
    	return MessageFormat.format(patt, par);
    }
    
    /**
     * Returns window icon. 
     */
    public Image getIconImage()
    {
    	return rsc.getIconImage("icon");
    }
    
    public void processCommand(PluginCommand cmd)
    {
    	// Any other command is ignored and leaves the selected tab unchanged.
    	if(cmd == PluginCommand.INFO)
    		tabPanel.setSelectedComponent(infoTab);
    	else if(cmd == PluginCommand.CONFIGURE)
    		tabPanel.setSelectedComponent(serviceTab);
    }
    
    /**
     * The view can always be closed
     */
    public boolean canClose()
    {
    	return true;
    }

    /**
     * Inits window by providing device configuration. It is called when 
     * window is to be displayed. 
     */
    public void init(DatabaseInterface database, DeviceInterface dev)
    {
    	// Both tabs are filled on each call. The components from an earlier call are not removed
    	// here.
    	this.database = database;
    	device = dev;
    	
        // fillService reads the database's user identity and the device's subbus, so both fields
        // must be set before it runs.
        fillService();
        fillInfoTab();
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
    	// Only the new value is checked: any property whose new value is a DeviceInterface
    	// re-initialises the view with that device's own database.
    	Object value = evt.getNewValue();
    	if(value instanceof DeviceInterface)
	    	{
    		DeviceInterface dev = (DeviceInterface)value;
    		init(dev.getDatabase(), dev); // re-init by a new device
	    	}
    }

    /**
     * Fills the info tab with device properties.
     */
    private void fillInfoTab()
    {
    	// DatabaseUtils wraps the current database and is needed here only for the device order
    	// index.
    	DatabaseUtils du = new DatabaseUtils(database);

        addInfoLine("lbCategory", device.getCategory());
        addInfoLine("lbName", device.getName());
        addInfoLine("lbReference", device.getTemplateRef());
        addInfoLine("lbDescription", device.getDescription());
        addInfoLine("lbLocation", device.getLocation());
        addInfoLine("lbHandle", device.getHandle());        
        // Numeric values are turned into text by string concatenation, because every info line
        // shows a String.
        addInfoLine("lbIndex", "" + device.getIndex());
        addInfoLine("lbOrder", "" + du.computeDeviceOrderIndex(device, null));
        addInfoLine("lbNeuronId", device.getNeuronID());
        addInfoLine("lbProgramId", device.getProgramID());        
        addInfoLine("lbObjectCount", "" + device.getObjectList().size());
        addInfoLine("lbNvCount", "" + DatabaseUtils.countNvs(device));
        // Must come after the last info line, because the filler row pushes all rows before it to
        // the top of the tab.
        endInfoTab();    	
    }

    protected void addInfoLine(String key, String value)
    {
    	addInfoLine(key, value, false);
    }
    
    /**
     * Adds info line into {@link #infoTab}
     * @param key key to resources for label identification 
     * @param value value to be displayed
     */
    protected void addInfoLine(String key, String value, boolean editable)
    {
		// The label takes a gbcLabel cell and the field takes a gbcValue cell that ends the row,
		// so each call adds exactly one row.
		infoTab.add(new JLabel(rsc.getString(key)), gbcLabel);
		JTextField tf = new JTextField(value);
		// Read-only unless the caller asks for editing. The one-argument form always passes false.
		tf.setEditable(editable);
		infoValues.put(key, tf);
		infoTab.add(tf, gbcValue);
    }
    
    protected void endInfoTab()
    {
        // The empty label has vertical weight 1.0, so it absorbs extra height instead of the rows
        // spreading out.
        infoTab.add(new JLabel(), gbcFill); // fills the remaining space
    	
    }
    

    private void fillService()
    {
		// A single Service instance, and so a single lock, is shared by every button added in this
		// call.
		ActionListener l = new Service();
        addServiceButton("btSendWink", "wink", l);
        // Replace is shown for every device but is enabled only when the subbus is neither
        // INTERNAL nor DALI.
        addServiceButton("btReplaceDevice", "replace", l, device.getSubbusId() != SubbusID.INTERNAL && !device.getSubbusId().isDali());
        addConfigButtons(l);
        addServiceButton("btQueryStatus", "qstatus", l);
        addServiceSetState("btSetStatus", "setstatus", l);
        if(device.getCpFile() != null)
        	addCpControl(l); // CP devices only
        // Writing an application is offered only to administrators and only on non-virtual
        // subbuses. The button is enabled only for installed devices (index >= 0).
        if(database.getUserIdentity().getUserLevel() == UserLevel.ADMINISTRATOR && !device.getSubbusId().isVirtual())
        	addServiceButton("btWriteApp", "writeapp", l, device.getIndex() >= 0);
    }
    
    /**
     * Read and write share a nested panel. Read uses gbcButton and write uses gbcValue, so the two
     * buttons sit side by side on one row.
     */
    protected void addCpControl(ActionListener l)
    {
    	JPanel cpControl = new JPanel();
    	cpControl.setLayout(new GridBagLayout());
    	// Both CP buttons are enabled only when the device has an index, that is, when it is
    	// installed.
    	boolean enabled = device.getIndex() >= 0;
    	addServiceButton(cpControl, "btReadCpFile", "readcp", l, gbcButton, enabled);
        addServiceButton(cpControl, "btWriteCpFile", "writecp", l, gbcValue, enabled);
        serviceTab.add(cpControl, gbcValue);
    }

    protected void addConfigButtons(ActionListener l)
    {
    	// Uses the same nested-panel layout as addCpControl: configure and bind sit side by side,
    	// and the panel ends the service tab's row.
    	JPanel cpControl = new JPanel();
    	cpControl.setLayout(new GridBagLayout());
        addServiceButton(cpControl, "btConfigDevice", "configdevice", l, gbcButton);
        addServiceButton(cpControl, "btBindDatapoint", "binddatapoint", l, gbcValue);
        serviceTab.add(cpControl, gbcValue);
    }

    /**
     * The short overloads fill in serviceTab, gbcValue and enabled=true, so each such button takes
     * a full row of the service tab.
     */
    protected void addServiceButton(String key, String cmd, ActionListener l)
    {
    	addServiceButton(serviceTab, key, cmd, l, gbcValue);
    }
    
    protected void addServiceButton(String key, String cmd, ActionListener l, boolean enabled)
    {
    	addServiceButton(serviceTab, key, cmd, l, gbcValue, enabled);
    }

    protected void addServiceButton(Container cont, String key, String cmd, ActionListener l, GridBagConstraints gbc)
    {
    	addServiceButton(cont, key, cmd, l, gbc, true);
    }
    
    protected void addServiceButton(Container cont, String key, String cmd, ActionListener l, GridBagConstraints gbc, boolean enabled)
    {
        // The caption comes from the key plus "-text", and cmd is the string Worker later matches
        // to choose the cm method.
        JButton bt = new JButton(rsc.getString(key + "-text"));
        bt.setActionCommand(cmd);
        bt.addActionListener(l);
    	bt.setEnabled(enabled);
        cont.add(bt, gbc);
    }

    /**
     * Adds the combo box of device states and the button sending the selected one.
     */
    protected void addServiceSetState(String key, String cmd, ActionListener l)
    {
    	JLabel lb = new JLabel(rsc.getString(key + "-label"));
    	serviceTab.add(lb, gbcLabel);
    	
    	// The list holds every DeviceState and then one explicit-message entry, so the selected
    	// item is either a DeviceState or a MessageItem.
    	cbSetStatus = new JComboBox(new Vector(DeviceState.list()));
    	cbSetStatus.addItem(new MessageItem("clear status", ExplicitMessage.createClearStatus()));
    	// Label, combo box and button share one row. The combo takes gbcButton so that the button
    	// in gbcValue can end the row.
    	serviceTab.add(cbSetStatus, gbcButton);
        JButton bt = new JButton(rsc.getString(key + "-text"));
        bt.setActionCommand(cmd);
        bt.addActionListener(l);
        serviceTab.add(bt, gbcValue);    	
    }
    
    public void setWaitCursor()
    {
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
    }

    public void setDefaultCursor()
    {
    	setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Shows the resource message "OfflineMessage" and returns false when the database is offline,
     * so callers skip the connector.
     */
    protected boolean checkOnline() 
    {
    	if(!database.isOnline())
    		{
    		CssResourcePane.showMessage(this, "OfflineMessage", new Object[0]);
    		return false;
    		}
    	return true;
 	}

    // --------------------------------------------------------
    // --- Methods synchronized to avoid cross access to same device -------------
    
    /**
     * This method performs 'Send Wink' service. The service runs under the lock
     * of {@link Service} to allow only one service perform at same time.
     * @see Service#actionPerformed(ActionEvent)
     */
    protected void cmSendWink() 
    {
    	Debug.message("Send WINK to: " + device.getName() + " [NID:" + device.getNeuronID() + "]");
    	
    	// The connector is fetched before the online check. In the condition below, checkOnline
    	// runs first, so the offline message shows even when there is no connector.
    	CommandConnectorInterface con = database.getCommandConnector();
    	if(checkOnline() && con != null)
	    	try
		    	{
	    		setWaitCursor();
	    		con.connect();
	    		con.lonWink(device.getSubbusId(), device.getIndex());
	    		setDefaultCursor();
		    	}
	    	catch (IOException e)
		    	{
	        	setDefaultCursor();
	    		// CRLF pairs in the exception text become <BR> tags before the text goes into the
	    		// "IOException" message. The same handling is repeated in every service method.
	    		CssResourcePane.showError(this, "IOException", new Object[] { StringUtils.replace(e.getMessage(), "\r\n", "<BR>") });
		    	}
	    	finally
		    	{
		    	// Runs only when the try block was entered. Errors from closing are ignored so
		    	// they cannot replace the error already shown.
		    	try { con.close(); } catch(Exception e) {}
		    	}
    }
    
    /**
     * The method performs 'Configure Device'. 
     */
    protected void cmConfigDevice()
    {
       	// Same connect, send and close sequence as cmSendWink, but it sends configDevice for the
       	// device's subbus and index.
       	Debug.message("Config device: " + device.getName() + " [NID:" + device.getNeuronID() + "]");

       	CommandConnectorInterface con = database.getCommandConnector();
    	if(checkOnline() && con != null)
	    	try
		    	{
	    		setWaitCursor();
	    		con.connect();
				con.configDevice(device.getSubbusId(), device.getIndex());
	    		setDefaultCursor();
		    	}
	    	catch (IOException e)
		    	{
	        	setDefaultCursor();
	    		CssResourcePane.showError(this, "IOException", new Object[] { StringUtils.replace(e.getMessage(), "\r\n", "<BR>") });
		    	}
	    	finally
		    	{
		    	try { con.close(); } catch(Exception e) {}
		    	}
    }

    /**
	 * The method performs 'Bind Datapoints' command 
     */
    protected void cmBindDatapoint()
    {
    	// Same sequence again, sending bindDataPoint for the device's subbus and index.
    	Debug.message("Bind data points for device: " + device.getName() + " [NID:" + device.getNeuronID() + "]");
    	
    	CommandConnectorInterface con = database.getCommandConnector();
	    if(checkOnline() && con != null)
	    	try
		    	{
	    		setWaitCursor();
	    		con.connect();
				con.bindDataPoint(device.getSubbusId(), device.getIndex());
	    		setDefaultCursor();
		    	}
	    	catch (IOException e)
		    	{
	        	setDefaultCursor();
	    		CssResourcePane.showError(this, "IOException", new Object[] { StringUtils.replace(e.getMessage(), "\r\n", "<BR>") });
		    	}
	    	finally
		    	{
		    	try { con.close(); } catch(Exception e) {}
		    	}
    }
    
    /**
     * This method performs 'Replace Device' service. The service runs under the lock
     * of {@link Service} to allow only one service perform at same time.
     * @see Service#actionPerformed(ActionEvent)
     */
    protected void cmReplaceDevice()
    {
    	// subject names the device in the log and in both the confirm and the progress dialogs.
    	String subject = device.getName() + " [NID:" + device.getNeuronID() + "]";
    	Debug.message("Replace device: " + subject);
    	
    	CommandConnectorInterface con = database.getCommandConnector();
	    if(checkOnline() && con != null)
	    	{
			// Nothing is sent to the device until the user confirms. Any answer other than YES
			// returns before the connector is opened.
			int result = CssResourcePane.showYesNo(this, "ReplaceDeviceConfirm", new String[] { subject });
			if(result != JOptionPane.YES_OPTION)
				{
				// No, quit!
				return;
				}
			// Declared outside the try block so that the IOException handler can close the waiting
			// dialog if it is open.
			JDialog dlg = null;
	    	try
		    	{
	    		// An uninstalled device has a negative index, so index 0 is requested instead. For
	    		// example, index -1 is sent as 0, and the reply must then report 0.
	    		int tempIndex = device.getIndex();
	    		if(tempIndex < 0) // replaces non-installed device
	    			tempIndex = 0;
	    		
	    		setWaitCursor();
	    		con.connect();
				con.lonAddNode(device.getSubbusId(), tempIndex);
				// wait added node ...
				int index;
				String nid, pid;
				// The dialog is made non-modal so that show() returns and this thread can keep
				// reading replies while it is visible.
				dlg = CssResourcePane.createInfoDialog(this, "ReplaceDeviceSpin", new String[] { subject });
				dlg.setModal(false);
				dlg.show();
				String[] buf;
				// Reads lines until one parses into at least three fields: index, Neuron ID and
				// program ID. Other lines are only logged. The loop ends only on such a line or
				// when waitResponse throws.
				while (true)
					{
					String s = con.waitResponse();
					Debug.message("> " + s);
					buf = con.parseLonAddNodeResponse(s);
					if (buf != null && buf.length >= 3)
						{
						index = NumberUtils.parseInt(buf[0], -1);
						nid = buf[1];
						pid = buf[2];
						break;
						}
					} // read line ...
	
				dlg.dispose();
				
				// The node came back at the requested index but with a different program ID. The
				// user may rewrite its application, and the program ID that results is used below.
				if(index == tempIndex && !pid.equals(device.getProgramID()))
					pid = replaceApplication(device, pid, con);
				
				// The replacement is accepted only when both the index and the program ID match.
				// Otherwise the parsed fields are passed as arguments to the "ReplaceDeviceFailed"
				// message.
				if(index == tempIndex && pid.equals(device.getProgramID()))
					{
					Debug.message("Replacing by NID: " + nid);
					// update index and NID
					device.setIndex(index);
					// The new Neuron ID and index are stored on the device before the database is
					// notified, so listeners see the replaced node.
					device.setNeuronID(nid);
			    	// signal that db has changed
					if(database instanceof EditListener)
						((EditListener)database).editPerformed(this);
			    	
					// The monitor runs from 0 to 5 and advances once after each of the first four
					// commands: application offline, configure, bind, configured online. It is
					// closed after the fifth command, application online.
					ProgressMonitor monitor = new ProgressMonitor(this, rsc.getString("btReplaceDevice-text"), rsc.getString("btReplaceDevice-note"), 0, 5);
		    		con.changeDeviceState(device.getSubbusId(), device.getIndex(), DeviceState.APPL_OFFLINE);
		    		monitor.setProgress(1);
		    		con.configDevice(device.getSubbusId(), device.getIndex());
		    		monitor.setProgress(2);
		    		con.bindDataPoint(device.getSubbusId(), device.getIndex());
		    		monitor.setProgress(3);
		    		con.changeDeviceState(device.getSubbusId(), device.getIndex(), DeviceState.CHST_CNFG_ONLINE);
		    		monitor.setProgress(4);
		    		con.changeDeviceState(device.getSubbusId(), device.getIndex(), DeviceState.APPL_ONLINE);
		    		monitor.close();
		    		Debug.message("Device " + device + " replaced succesfully.");
					}
				else
					CssResourcePane.showError(this, "ReplaceDeviceFailed", buf);

	    		// Not reached when an IOException is thrown. In that case the handler below resets
	    		// the cursor.
	    		setDefaultCursor();
		    	}
	    	catch (IOException e)
		    	{
	        	setDefaultCursor();
	        	if(dlg != null)
	        		dlg.dispose();
	    		CssResourcePane.showError(this, "IOException", new Object[] { StringUtils.replace(e.getMessage(), "\r\n", "<BR>") });
		    	}
	    	finally
		    	{
		    	try { con.close(); } catch(Exception e) {}
		    	}
	    	}
	    
    }
    
    /**
     * Attemtps to replace PID mismatched devices' application by a new one. Called within replace device process.
     * User is asked for reprogramming directly if PIDs don't match.
     * @param device
     * @param pid PID received from the device
     * @param con
     * @return new device's PID or old PID if device hasn't been updated
     * @throws IOException
     */
    protected String replaceApplication(DeviceInterface device, String pid, CommandConnectorInterface con) throws IOException
    {
		// The two message arguments are the program ID the device reported and the program ID
		// stored in the database.
		int result = CssResourcePane.showYesNo(this, "ReplaceDeviceApplication", new String[] { pid, device.getProgramID() });
		if(result != JOptionPane.YES_OPTION)
			return pid; // No, quit!
		
		Progress progress = new Progress(this, rsc.getString("btWriteApp-text"), rsc.getString("btWriteApp-note"));
    	try
    		{
    		// The file chooser is filtered by the program ID stored in the database, not the one
    		// the device reported.
    		IntelHexFile hex = openDeviceApplication(new ProgramID(device.getProgramID()));
    		if(hex != null) // file was successfully opened?
	    		{
	    		DataServer ds = new DataServer(con);
	    		ds.addPropertyChangeListener(progress);
	    		// checkPid is false here, because the program IDs are already known to differ.
	    		ds.writeApplication(device, hex, false);
	    		Debug.message(this, "Updating IRC db");
	    		// Registers the node again at the same index with the program ID taken from the
	    		// written file, then reads one reply.
	    		con.lonAddNode(device.getSubbusId(), device.getIndex(), device.getNeuronID(), DataServer.extractPid(hex)); 
	    		String s = con.waitResponse();
	    		String[] buf = con.parseLonAddNodeResponse(s);
	    		// A reply that parses gives the program ID as its third field. Otherwise the ID is
	    		// taken from the hex file and formatted with NumberUtils.doubleDotter.
	    		if(buf != null) // extract new reported PID
	    			return buf[2];
	    		else // use the PID of the written application
	    			return NumberUtils.doubleDotter(DataServer.extractPid(hex));
	    		}
    		}
		finally
			{
	    	progress.monitor.close();
			}
    	// Reached when the user cancelled the file choice, so the caller gets back the program ID
    	// it passed in.
    	return pid;
    }

    /**
     * This method performs 'Query Status' service. The service runs under the lock
     * of {@link Service} to allow only one service perform at same time.
     * @see Service#actionPerformed(ActionEvent)
     */
    protected void cmQueryStatus() 
    {
    	// Unlike the wink, configure and bind commands, this path does not call checkOnline.
    	CommandConnectorInterface con = database.getCommandConnector();
    	if(con != null)
	    	try
		    	{
	    		setWaitCursor();
	    		con.connect();
	    		// The raw status bytes are decoded by QueryStatusResponse.readFrom after the
	    		// connection is closed.
	    		byte[] buffer = con.getDeviceStatus(device.getSubbusId(), device.getIndex());
	        	con.close(); // don't hold connection when dialog is shown
	        	QueryStatusResponse resp = new QueryStatusResponse();
	        	resp.readFrom(buffer);
	        	
	        	// The status box needs a JFrame owner. When the view is not inside one, a new
	        	// unshown frame is used.
	        	JFrame frame = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, this);
	        	if(frame == null) // safety 
	        		frame = new JFrame();
	    		DeviceStatusBox bx = new DeviceStatusBox(frame, true);
	    		bx.setTitle(device.toString());
	    		bx.setStatus(resp);
	    		
	    		centerBounds(bx);
	    		
	            setDefaultCursor();
	    		// The cursor is reset before the modal box opens, because show() blocks this
	    		// worker thread until the box is closed.
	    		bx.show(); // show modally
		    	}
	    	catch (IOException e)
		    	{
	        	setDefaultCursor();
	    		CssResourcePane.showError(this, "IOException", new Object[] { StringUtils.replace(e.getMessage(), "\r\n", "<BR>") });
		    	}
	    	finally
		    	{
		    	try { con.close(); } catch(Exception e) {}
		    	}
    }

	/**
	 * This method reads state from combo box and sends it to device. The service runs under the lock
	 * of {@link Service} to allow only one service perform at same time.
	 * @see Service#actionPerformed(ActionEvent)
	 */
    protected void cmSetStatus() 
    {
		CommandConnectorInterface con = database.getCommandConnector();
		if(con != null)
	    	try
		    	{
	    		setWaitCursor();
	    		con.connect();
	    		// send selected state or message
				Object sel = cbSetStatus.getSelectedItem();
				if(sel instanceof DeviceState)
					{
					DeviceState ds = (DeviceState)sel;
	    			con.changeDeviceState(device.getSubbusId(), device.getIndex(), ds);
					}
				else if(sel instanceof MessageItem)
					{
					MessageItem mi = (MessageItem)sel;
					con.sendMessage(device.getSubbusId(), device.getIndex(), mi.message);
					}
	    		setDefaultCursor();
		    	}
	    	catch (IOException e)
		    	{
	        	setDefaultCursor();
	    		CssResourcePane.showError(this, "IOException", new Object[] { StringUtils.replace(e.getMessage(), "\r\n", "<BR>") });
		    	}
	    	finally
		    	{
		    	try { con.close(); } catch(Exception e) {}
		    	}
    }

    /**
     * The copy runs on its own thread, so Worker releases the Service lock as soon as that thread
     * has started.
     */
    protected void cmWriteCpFile()
    {
    	if(database.isOnline())
    		new Thread(new writeCpFile()).start();
    	else
    		CssResourcePane.showMessage(this, "OfflineMessage", new Object[0]);
    }

    protected void cmReadCpFile()
    {
    	if(database.isOnline())
    		new Thread(new readCpFile()).start();
    	else
    		CssResourcePane.showMessage(this, "OfflineMessage", new Object[0]);
   	}

    /**
     * Writes the application only to installed devices.
     */
    protected void cmWriteApplication()
    {
    	// An uninstalled device (index < 0) only gets a log entry, and no dialog is shown.
    	if(database.isOnline())
       		if(device.getIndex() >= 0) /// check if device was installed
       			new Thread(new writeApplication()).start();
       		else
       			Debug.message(this, "Access to non-installed device " + device);
    	else
    		CssResourcePane.showMessage(this, "OfflineMessage", new Object[0]);
    }

    /**
     * Lets the user select a device application and opens it.
     * @return opened file or null if nothing was selected
     */
    protected IntelHexFile openDeviceApplication(ProgramID pid) throws IOException 
    {
		IntelHexFile hex = null;
		
		// The chooser is modal, so show() returns only after the user has chosen or cancelled. A
		// null program ID is passed through when the caller has no ID to filter by.
		DeviceFwListDialog fc = new DeviceFwListDialog((Frame)SwingUtilities.getAncestorOfClass(Frame.class, this), true);
		fc.setMode(1);
		fc.setProgramID(pid);
		fc.setDatabase(database);
	    centerBounds(fc);
		fc.show();
		DeviceFwListDialog.ApplicationItem ai = fc.getSelectedItem();
		if(ai != null)
		    	{
				InputStream is = null;
		    	try
		    		{
			        // The selected item's fileName is opened through the database's storage, and
			        // its contents are read into an IntelHexFile.
			        hex = new IntelHexFile(database.getStorage().getInputStream(ai.fileName));
		    		}
		    	finally
		    		{
		    		if(is != null)
		    			{
			    		try { is.close(); }
			    		catch (IOException e) {};
		    			}
		    		}
		    	}
		// Null when the chooser returned no item.
		return hex;
    }


    // ---------------------------------------------------------------------------
    
    /**
     * Listener which runs 'Service' commands on a worker thread
     */
    class Service implements ActionListener
    {
    	/**
    	 * One lock per Service instance. Each click runs on a new thread but waits here, so
    	 * service commands of one view run one after another.
    	 */
    	Object lock = new Object(); // synchronization of services
    	
    	public void actionPerformed(ActionEvent e) 
        {
    		// The action command is copied into the Worker, so the event itself is not used after
    		// this call returns.
    		new Thread(new Worker(lock, e.getActionCommand())).start();
        }

    }
    
    
    class Worker implements Runnable
    {
    	Object lock;
    	String command;
    	
    	public Worker(Object lock, String command) 
    	{
			this.lock = lock;
			this.command = command;
    	}

		public void run() 
		{
			// Commands from this listener run one at a time. A string that matches no branch does
			// nothing but still takes the lock briefly.
			synchronized (lock)
			{
			if(command.equals("wink"))
				cmSendWink();
			else if(command.equals("qstatus"))
				cmQueryStatus();
			else if(command.equals("writecp"))
				cmWriteCpFile();
			else if(command.equals("writeapp"))
				cmWriteApplication();
			else if(command.equals("readcp"))
				cmReadCpFile();
			else if(command.equals("setstatus"))
				cmSetStatus();
			else if(command.equals("configdevice"))
				cmConfigDevice();
			else if(command.equals("binddatapoint"))
				cmBindDatapoint();
			else if(command.equals("replace"))
				cmReplaceDevice();
			}
		}
    }

    /**
     * Forwards numeric property values from a DataServer to a ProgressMonitor scaled from 0 to
     * 100. Values that are not numbers are ignored.
     */
    class Progress implements PropertyChangeListener
    {
    	public ProgressMonitor monitor;
		
		public Progress(Component parent, String message, String note)
		{
			monitor = new ProgressMonitor(parent, message, note, 0, 100);
		}
		
		
		public void propertyChange(PropertyChangeEvent evt) 
		{
	    	Object value = evt.getNewValue();
	    	if(value instanceof Number)
		    	monitor.setProgress(((Number)value).intValue());
		}
    	
    }
    
    /**
     * Reads the CP file from the device through DataServer and then tells the database that it
     * changed. It runs outside the Service lock.
     */
    class readCpFile implements Runnable  
    {
    	public void run() 
    	{
	    	// With no connector the thread ends silently, before any progress dialog is created.
	    	CommandConnectorInterface con = database.getCommandConnector();
	    	if(con == null)
	    		return;
	    		
    		Progress progress = new Progress(DefaultDeviceView.this, rsc.getString("btReadCpFile-text"), rsc.getString("btReadCpFile-note"));
			try
				{
				setWaitCursor();
				con.connect();
		    	DataServer ds = new DataServer(con);
		    	ds.addPropertyChangeListener(progress);
	    		ds.readCpFile(device);
	
	    		// signal that db has changed
	    		if(database instanceof EditListener)
	    			((EditListener)database).editPerformed(this);
	    		
				setDefaultCursor();
				}
			catch (IOException e)
				{
				setDefaultCursor();
	        	progress.monitor.close();
				CssResourcePane.showError(DefaultDeviceView.this, "IOException", new Object[] { StringUtils.replace(e.getMessage(), "\r\n", "<BR>") });
				}
			finally
				{
		    	try { con.close(); } catch(Exception e) {};
	        	progress.monitor.close();
				}
    	}
    	
    }

    /**
     * Writes the device's CP file with DataServer, passing true as the flag, and then signals a
     * database edit with no source.
     */
    class writeCpFile implements Runnable  
    {
    	public void run() 
    	{
	    	CommandConnectorInterface con = database.getCommandConnector();
	    	if(con == null)
	    		return;
	    		
    		Progress progress = new Progress(DefaultDeviceView.this, rsc.getString("btWriteCpFile-text"), rsc.getString("btWriteCpFile-note"));
			try
				{
				setWaitCursor();
				con.connect();
		    	DataServer ds = new DataServer(con);
		    	ds.addPropertyChangeListener(progress);
	    		ds.writeCpFile(device, true);
	    		
	    		// signal that db has changed
	    		if(database instanceof EditListener)
	    			((EditListener)database).editPerformed(null); // no device specified
	    		
				setDefaultCursor();
				}
			catch (IOException e)
				{
				setDefaultCursor();
	        	progress.monitor.close();
				CssResourcePane.showError(DefaultDeviceView.this, "IOException", new Object[] { StringUtils.replace(e.getMessage(), "\r\n", "<BR>") });
				}
			finally
				{
		    	try { con.close(); } catch(Exception e) {};
	        	progress.monitor.close();
				}
    	}
    	
    }

    /**
     * Writes a chosen application image to an installed device, re-registers the node and then
     * configures it.
     */
    class writeApplication implements Runnable  
    {
    	public void run() 
    	{
	    	CommandConnectorInterface con = database.getCommandConnector();
	    	if(con == null)
	    		return;
	    		
    		Progress progress = new Progress(DefaultDeviceView.this, rsc.getString("btWriteApp-text"), rsc.getString("btWriteApp-note"));
			try
				{
	    		setWaitCursor();
				con.connect();
				// The status is queried and the result discarded, before any file dialog opens. An
				// IOException here stops the whole write.
				con.getDeviceStatus(device.getSubbusId(), device.getIndex());
				
				IntelHexFile hex = null;
				boolean checkPid = true;
				// A device found in the device list limits the chooser to its stored program ID
				// and keeps the program ID check on. A device not in the list gets an unfiltered
				// chooser and no check.
				boolean existsInDb = database.getDeviceList().contains(device);
				if(existsInDb)
					hex = openDeviceApplication(new ProgramID(device.getProgramID()));
				else
					{
					hex = openDeviceApplication(null);
					checkPid = false;
					}
	
				if(hex != null) // file was successfully opened and confirmed by the user?
		    		{
		    		// The write starts only after a second confirmation that names the device.
		    		int result = CssResourcePane.showYesNo(DefaultDeviceView.this, "UploadApplicationConfirm", new Object[] { device });
					if(result == JOptionPane.YES_OPTION)
						{
						DataServer ds = new DataServer(con);
				    	ds.addPropertyChangeListener(progress);
			    		ds.writeApplication(device, hex, checkPid);
			    		Debug.message(this, "Updating IRC db");
			    		// The node is registered again with the program ID taken from the written
			    		// file, and the single reply is read and ignored.
			    		con.lonAddNode(device.getSubbusId(), device.getIndex(), device.getNeuronID(), DataServer.extractPid(hex));
						con.waitResponse();
						
						Debug.message(this, "Configuring device " + device);
						// The device is configured and set to configured-online, and only then are
						// its data points bound.
						con.configDevice(device.getSubbusId(), device.getIndex());
						con.changeDeviceState(device.getSubbusId(), device.getIndex(), DeviceState.CHST_CNFG_ONLINE);
						con.bindDataPoint(device.getSubbusId(), device.getIndex());
						}
		    		}
		    	
	    		setDefaultCursor();
				}
			catch (IOException e)
				{
				setDefaultCursor();
	        	progress.monitor.close();
				CssResourcePane.showError(DefaultDeviceView.this, "IOException", new Object[] { StringUtils.replace(e.getMessage(), "\r\n", "<BR>") });
				}
			finally
				{
		    	try { con.close(); } catch (Exception e) { Debug.error(e); }
				}
        	progress.monitor.close();
    	}

    }

    /**
     * A combo box entry that carries an explicit message. toString returns the label, which is
     * what JComboBox displays.
     */
    class MessageItem
    {
    	public String label;
    	public ExplicitMessage message;
    	
    	public MessageItem(String label, ExplicitMessage message)
    	{
    		this.label = label;
    		this.message = message;
    	}
    	
    	public String toString()
    	{
    		return label;
    	}
    	
    }
    
    /**
     * Centers the dialog on the screen
     * @param dlg
     */
    public void centerBounds(JDialog dlg)
    {
    // The dialog keeps its size and its top-left corner is moved to the centre offset. For
    // example, a 400x300 dialog on a 1920x1080 screen goes to (760, 390).
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    int w = dlg.getWidth();
	int h = dlg.getHeight();
    dlg.setBounds((d.width - w) / 2,
			(d.height - h) / 2,
			w, h);
    }

}
