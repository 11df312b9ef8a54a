package com.belverix.irc;

import com.belverix.hex.IntelHexFile;

import java.io.IOException;
import java.util.List;

/** IRC database storage interface.
 *
 */
public interface DatabaseInterface {
	
/** create a copy of the database.
 * 
@return independent database
*/
	public DatabaseInterface createCopy();
	
/** load devices and objects from storage.
@throws IOException in case of errors	 	
 */
	public void loadDevices() throws IOException;
	
/** get list of devices.
@return list of devices
 */
	public List getDeviceList();

/** get list of devices whose namespace is alike specified.
@param namespace is the namespace to compare
@return list of devices (empty list if none found)
 */
	public List getDeviceList(String namespace);

	
/** synchronize device order
@param newDeviceList is the list of devices in its new order
*/
	public void synchronizeDeviceOrder(List newDeviceList);
	
/** get list of device templates.
@return list of devices
 */
	public List getDeviceTemplateList();

/** add controller.
@param template is the template specifying the new controller
@return controller
@throws IOException in case of errors	 	
 */
	public DeviceInterface addDevice(DeviceTemplateInterface template) throws IOException;
	
/** remove controller.
@param controller is the controller to remove
 */
	public void removeDevice(DeviceInterface controller);

/** move controller one position up.
@param controller is the controller to move
 */
	public void moveDeviceUp(DeviceInterface controller);

/** move controller one position down.
@param controller is the controller to move
 */
	public void moveDeviceDown(DeviceInterface controller);

/** find object handle in database.
@param handle is the object handle to find
@return object interface
 */
	public ObjectInterface findObjectHandle(String handle);

	
/** find data point handle in database.
@param handle is the data point handle to find
@return data point interface
 */
	public DataPointInterface findDataPointHandle(String handle);

/** find IRC application opcode for given device.
@param device is the device to lookup, or null to lookup current IRC
@return intel hex string, or null
@throws IOException in case of errors	 
 */
	public IntelHexFile findDeviceApplication(DeviceInterface device) throws IOException;
	
/** load bindings from storage.
@throws IOException in case of errors	 	
 */
	public void loadBindings() throws IOException;

	/**
	 * Bindings are present only after loadBindings has run.
	 */
	public List getBindingList();
	
	public List getBindingTemplateList();

	/**
	 * Creates a binding from the template and adds it to the database; may fail on storage I/O.
	 */
	public BindingInterface createBinding(BindingTemplateInterface template) throws IOException;

	public void removeBinding(BindingInterface binding);

/** get user identity.
@return user identity
 */
	public UserIdentityInterface getUserIdentity();

	/** get plugins.
	@return list of plugin info elements
	 */
		public List getPluginInfoList();

/** get irc config
@return irc config
 */
	public IrcConfigInterface getIrcConfig();

/** get gui config
@return gui config
 */
	public GuiConfigInterface getGuiConfig();
	
/** get command connector.
@return command connector
*/
	public CommandConnectorInterface getCommandConnector();
	
/** check if command connector is online.
@return true if usable
*/
	public boolean isOnline();

	/**
	 * Monitor reporting the online state that isOnline returns.
	 */
	public OnlineMonitor getOnlineMonitor();

	/**
	 * True when there are changes not yet written; DatabaseRecover.close calls saveAll only in
	 * that case.
	 */
	public boolean isModified();

	/**
	 * Writes all database contents to the storage.
	 */
	public void saveAll() throws IOException;

/** get storage.
@return storage
*/
	public StorageInterface getStorage();

/** get config name.
@return name of config file
*/
	public String getConfigName();

}
