package com.belverix.irc;

import java.beans.PropertyChangeListener;
import java.io.IOException;

/** DataServer or database manager interface.
 *
 */
public interface DataServerInterface {
	
/** get the command connector that is used by this data server.
@return command connector
*/
	public CommandConnectorInterface getConnector();

/** format or convert raw data to string.
@param dp is the data point that is to be formatted
@param rawData contains the raw object's data image; or null for default
@return string (or byte array string in hex representation)
 */
	public String format(DataPointInterface dp, byte[] rawData);
	
/** unformat or convert string to properly sized raw data.
@param dp is the data point that is to be unformatted
@param s is the input string (or byte array string in hex representation)
@return raw data of dp's object
 */
	public byte[] unformat(DataPointInterface dp, String s);
	
/** get the raw data from IRC or from database stored object data image.
The data server will one decide from where the raw data should be obtained.
@param dp is a datapoint of that object that has valid physical IRC address. This is
needed only in case when object data is held by IRC.
@return buffer is filled with current object's data image.
@throws IOException in case of errors.
 */
	public byte[] requestRawData(DataPointInterface dp) throws IOException;

/** update specified value at the given data point and physical address.
 * 
@param dp is a datapoint of that object the data shall be written to. 
@param value is the data to write
@throws IOException in case of errors.
 */
	public void updateRawData(DataPointInterface dp, byte[] value) throws IOException;

	
/** request the value of the given data point as string.
@param dp is the data point to read
@return formatted value
@throws IOException in case of errors.
 */
	public String requestValue(DataPointInterface dp) throws IOException;

	
/** unformat or convert string to properly sized raw data and update at the given data point and physical address.
@param dp is a datapoint of that object the data shall be written to. 
@param value is the string that is to be written
@throws IOException in case of errors.
 */
	public void updateValue(DataPointInterface dp, String value) throws IOException;


	/**
	 * Writes the device's CP file to the IRC; verbose selects extra progress output.
	 */
	public void writeCpFile(DeviceInterface dev, boolean verbose) throws IOException;
	
	/**
	 * Reads the device's CP file from the IRC into the database image; DatabaseRecover calls it
	 * only for devices with an index and a NID.
	 */
	public void readCpFile(DeviceInterface dev) throws IOException;

	
	/**
	 * Writes the configuration properties of one object; with dirtyOnly true only data points
	 * marked dirty are written.
	 */
	public void writeObjectCps(ObjectInterface obj, boolean dirtyOnly) throws IOException;
	
/** create new network variable.
@param sourceDp specifies the source data point
@param devName specifies the target device name
@param dpName specifies the target data point name
@throws IOException in case of errors.
 */
	public void createNv(DataPointInterface sourceDp, String devName, String dpName) throws IOException;
	
	
	/**
	 * Listeners are told of changes to this data server's properties, either all of them or the
	 * one named.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener);

	public void addPropertyChangeListener(String name, PropertyChangeListener listener);

	public void removePropertyChangeListener(PropertyChangeListener listener);

	/**
	 * Must pass the same name used when the listener was added, or it stays registered.
	 */
	public void removePropertyChangeListener(String name, PropertyChangeListener listener);

}
