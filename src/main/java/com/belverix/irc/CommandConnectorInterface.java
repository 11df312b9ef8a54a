package com.belverix.irc;

import com.belverix.lon.ExplicitMessage;
import com.belverix.lon.ProgramID;

import java.io.IOException;
import java.util.Date;

/** command connector interface extends simple connector by several commands.
 * 
 */
public interface CommandConnectorInterface extends SimpleConnectorInterface {

/** test connection to IRC.
Implementation expected to send some command and receive it's response. This method 
shall be used to create new connection (within connection pool) and test connection 
in one step by closing the connection if test fails.

@throws IOException if connection test fails.
 */
	void testConnection() throws IOException;
	
/** test if given response is ok-response.

@param response list of response lines
@return true if response begins with "OK"
 */	
	boolean isOk(String response);

/** test if given response is error-response.

@param response list of response lines
@return true if response begins with "ERROR"
 */
	boolean isError(String response);

/** statistics.

@return statistics
@throws IOException
 */
	Statistics stat() throws IOException;

/** wink irc node.
 
@param subbus subbus id whose NID shall be used
@param index specifies node to wink
@throws IOException
 */			
	void lonWink(SubbusID subbus, int index) throws IOException;

/** reset node.
@throws IOException
 */
	void lonResetNode() throws IOException;

/** backup irc configuration.
@throws IOException
 */
	void backup() throws IOException;

/** restore irc configuration from backup station.
@throws IOException
 */
	void restore() throws IOException;

/** restore irc configuration from external backup server.
@param serverspec backup server's address and port.
@throws IOException
 */
	void restore(String serverspec) throws IOException;
	
	/** add new node.
	@param subbus subbus id whose NID shall be used
	@param position specifies where to add node
	@throws IOException
	 */			
		void lonAddNode(SubbusID subbus, int position, String type, String indexSpec) throws IOException;
	/** add new node.
	@param subbus subbus id whose NID shall be used
	@param position specifies where to add node
	@throws IOException
	 */			
		void lonAddNode(SubbusID subbus, int position) throws IOException;
/** add new node.
@param subbus subbus id whose NID shall be used
@throws IOException
 */			
	void lonAddNode(SubbusID subbus) throws IOException;

/** add new node.
@throws IOException
 */
	void lonAddNode() throws IOException;

/** parse lon add node's response.
The response contains following lines:<br>
1) "Index:" {idx} ". Node ID =" {nodeid}<br>
2) "Node needs service pin before it will take part in Orion network"<br>
where<br>
{idx} is the node index<br>
{nodeid} is node's LonWorks network node ID.
<p>
This method returns the returned array if the two lines seem to be correct; null otherwise.
Where<br>
returned array[0] is the node index<br>
returned array[1] is the node ID
@param response add node command's response lines
@return null if response seems to be incorrect, string array otherwise
 */
	String[] parseLonAddNodeResponse(String response);

/** register IRC domain configuration.
@param subbus subbus id whose NID shall be used
@param index specifies node to create domain at
@param domainIndex0Based is the domain table index base
@param nroCPs is the number of connection points
@param nroEEprom is the number of eeprom nv slots
@param domainLength is the domain length?
@param id is the network id
@throws IOException
 */
	void ircDomain(SubbusID subbus, int index, int domainIndex0Based, int nroCPs, int nroEEprom, int domainLength, byte[] id) throws IOException;

	/** register IRC domain configuration.
	@throws IOException
	 */
	void ircDomain() throws IOException;

/** configure irc.
@param redundancy is the redundancy level - either 0 or 1.
@param mainSide is the main side - either 0 or 1.
@throws IOException
 */
	void ircConfig(boolean redundancy, SubbusID mainSide) throws IOException;

/** read IRC's time.
@return IRC local time
@throws IOException
 */
	Date ircTime() throws IOException;
	
/** read IRC's ip configuration.
@return IRC's ip configuration
@throws IOException
 */
	IpConfig ipConfig() throws IOException;

/** write IRC's ip configuration.
@param config IP configuration
@throws IOException
 */
	void ipConfig(IpConfig config) throws IOException;

/** read log configuration and statistics.
@return IRC's log configuration
@throws IOException
 */
	LogConfig logConfig() throws IOException;

/** write log configuration.
@param config log configuration
@throws IOException
 */
	void logConfig(LogConfig config) throws IOException;

/** update NAT address.
@param cnipHost is the cnip config server host URL
@param cnipPort is the cnip config server port
@param cnipAppPort is the cnip application port
@param cnipName is the product name
@param cnipNAT is the NAT address
@throws IOException
 */
	void cnipConfig(String cnipHost, int cnipPort, int cnipAppPort, String cnipName, String cnipNAT) throws IOException;

/** read CNIP configuration.
@return CNIP configuration
@throws IOException
 */
	CnipConfig cnipConfig() throws IOException;

/** assign program ID to given subbus.
@param subbus is the subbus ID, subbus must exist in the application
@param pid is the program ID
@throws IOException
 */
	void setProgramId(SubbusID subbus, ProgramID pid) throws IOException;

/** set ORION SD string to given node type.
@param subbus is the subbus whose SD string shall be assigned to node type
@param nodeType is the node type
@throws IOException
 */
	void setNodeSdString(SubbusID subbus, String nodeType) throws IOException;

	/** set ORION SD string to given node type.
	@param nodeType is the node type
	@throws IOException
	 */
		void setNodeSdString(String nodeType) throws IOException;

/** get main side.
@return main side
@throws IOException
 */
	SubbusID mainSide() throws IOException;

/** set main side.
@param mainSide specifies main side
@throws IOException
 */
	void mainSide(SubbusID mainSide) throws IOException;

/** start ORION.
@throws IOException
 */
	void startOrion() throws IOException;

/** stop ORION.
@throws IOException
 */
	void stopOrion() throws IOException;

/** initialize application.
@throws IOException if an I/O error occurs
 */
	void initOrion() throws IOException;

/** list nodes.
@return the list of nodes; display format depends on firmware version
@throws IOException
 */
	String lonListNodes() throws IOException;

/** delete all nodes.
@throws IOException if an I/O error occurs
 */
	void lonDeleteAllNodes() throws IOException;

/** list IRC's network variables
@return irc NV table as string
@throws IOException
 */
	String lonListNv() throws IOException;

/** list network variables 
@param domainIndex specifies domain 
@param ucptIndex if non zero specifies network variables of specified ucpt index only
@return requested NV table as string
@throws IOException
 */
	String lonListNv(SubbusID domainIndex, int ucptIndex) throws IOException;
	
/** list network variables 
@param subbus is the subbus id
@return requested NV table as string
@throws IOException
 */
	String lonListNv(SubbusID subbus) throws IOException;

/** add new network variable.
@param direction is either input (NVI) or output (NVO) or configuration property (CP)
@param network variable numbers for domain 1 and domain 2
@param type is the 22 chars long type string
@param flags specifies all required flags  
@return the network variable index.
@throws IOException in case of errors.
 */
	int lonCreateNv(DataPointDirection direction, int nvNumberArea, int declaredDeviceNumber, String type, String flags) throws IOException;

/** delete all network variables at CNIp subbus.
@throws IOException in case of errors.
 */
	void lonDeleteNvAll() throws IOException;

/** send data to network variable slot DP FT/10 TP NODE DATA.
@param declaredDeviceNumber specifies network variables slot
@param networkPriority specifies network priority (1..3)
@param data is the data that shall be sent
@throws IOException in case of errors.
 */
	void updateDataPoint(int declaredDeviceNumber, int networkPriority, byte[] data) throws IOException;

/** send data to network variable slot DP FT/10 TP NODE DATA (always with network priority 1).
@param declaredDeviceNumber specifies network variables slot
@param data is the data that shall be sent
@throws IOException in case of errors.
 */
	void updateDataPoint(int declaredDeviceNumber, byte[] data) throws IOException;

/** request data from network variable slot DP FT/10 TP NODE REQUEST.
@param declaredDeviceNumber specifies network variables slot
@return response is the response data
@throws IOException in case of errors.
 */
	byte[] requestDataPoint(int declaredDeviceNumber) throws IOException;

/** get timestamp of last DP FT/10 TP NODE REQUEST sent by requestDataPoint();.
@return timestamp of last DP FT/10 TP NODE REQUEST.
 */
	long getLastRequestTimestamp();

/** request data from given node and given polled slot.
@param subbus specifies subbus to poll
@param index specifies index to poll
@param declaredDeviceNumber specifies network variables slot
@return response is the response data
@throws IOException in case of errors.
 */
	byte[] fetchDataPoint(SubbusID subbus, int index, int declaredDeviceNumber) throws IOException;

/** remote memory read.
@param subbus is the subbus
@param declaredDeviceNumber is the declared device number
@param address is the start address
@param length is the number of bytes to read
@return data is the read data
@throws IOException in case of errors.
*/
	byte[] readMemory(SubbusID subbus, int declaredDeviceNumber, int address, int length) throws IOException;

/** remote memory write (always in 1 byte chunks).
@param subbus is the subbus (IRC main side must be identical to subbus)
@param nvNumberArea is the nv number area
@param declaredDeviceNumber is the declared device number
@param address is the start address
@param bank is the bank to write (-1 if none)
@param data is the bytes to write
@throws IOException in case of errors.
*/
	void writeMemory(SubbusID subbus, int nvNumberArea, int declaredDeviceNumber, int address, byte[] data, int bank) throws IOException;

/** send message to network variable slot (FT/10 TP EXPLICIT MESSAGE).
@param subbus is the subbus (IRC main side must be identical to subbus)
@param nvNumberArea is the network variable number area
@param declaredDeviceNumber specifies network variables slot
@param code is the transfer code (ignored by IRC)
@param msgCode is the message code from explicit message header
@param selector is the selector from explicit message header
@param data is the optional data that shall be sent
@return response data (or null if network manager does not respond)
@throws IOException in case of errors.
 */
	byte[] sendMessage(SubbusID subbus, int nvNumberArea, int declaredDeviceNumber, int code, int msgCode, int selector, byte[] data) throws IOException;

/** send message to network variable slot (FT/10 TP EXPLICIT MESSAGE RESPONSE CODE IS IGNORE).
@param subbus is the subbus (IRC main side must be identical to subbus)
@param nvNumberArea is the network variable number area
@param msg is the explicit message
@return response data (or null if network manager does not respond)
@throws IOException in case of errors.
 */
	byte[] sendMessage(SubbusID subbus, int nvNumberArea, ExplicitMessage msg) throws IOException;

/** bind data point.
@param subbus is the subbus whose node shall be bound
@param deviceIndex is the node index to bind
@throws IOException in case of errors.
 */
	void bindDataPoint(SubbusID subbus, int deviceIndex) throws IOException;

/** bind data point to all nodes.
@throws IOException in case of errors.
 */
	void bindDataPoint() throws IOException;

/** turn arount.
@param deviceIndex is the nvd id to delete
@param bindFlags specifies turn arount interval 
@throws IOException in case of errors.
 */
	void turnAround(int deviceIndex, int bindFlags) throws IOException;

/** turn arount clear command.
@throws IOException in case of errors.
 */
	void turnAroundClear() throws IOException;

/** config device.
@param subbus is the subbus specifying the device to configure
@param declaredDeviceNumber specifies domain and device
@throws IOException
 */			
	void configDevice(SubbusID subbus, int declaredDeviceNumber) throws IOException;

/** change the state of a device.
@param subbus is the subbus specifying the device
@param declaredDeviceNumber specifies domain and device
@param state is the desired state
@throws IOException
 */			
	void changeDeviceState(SubbusID subbus, int declaredDeviceNumber, DeviceState state) throws IOException;

/** get state of a device.
@param subbus is the subbus specifying the device
@param declaredDeviceNumber specifies domain and device
@return binary encoded status (int data[0] data[1])
@throws IOException
 */			
	byte[] getDeviceStatus(SubbusID subbus, int declaredDeviceNumber) throws IOException;	

/** send an SMI message.
@param port is the port
@param addr is the address
@param msg is the message 
@return response as array of strings
@throws IOException in case of comm error
 */	
	String smi(SubbusID port, String addr, String[] msg) throws IOException;
}
