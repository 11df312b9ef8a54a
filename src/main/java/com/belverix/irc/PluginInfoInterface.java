package com.belverix.irc;


/**
 * Plugin passport that identifies the plugin and creates actual instances.
*/
public interface PluginInfoInterface {

	/**
	 * Get unique plugin name to identify it in a collection.
	*/
	public String getName();

	/**
	 * Get plugin short description string.
	*/
	public String getDescription();

	/**
	 * Get supported command string provided by the plugin.
	*/
	public String getCommand();


	/**
	 * Test if this plugin can be used for the specified device.
	 * @param device Any device type.
	*/
	public boolean match(DeviceInterface device);

	/**
	 * Test if this plugin can be used for the specified object.
	 * @param object Any object type.
	*/
	public boolean match(ObjectInterface object);

	/**
	 * Test if the plugin supports specified command.
	*/
	public boolean match(PluginCommand command);


	/**
	 * Creates an instance to visualize or manipulate the device.
	*/
	public PluginViewInterface getInstanceFor(DeviceInterface device) throws ClassNotFoundException;

	/**
	 * Creates an instance to visualize or manipulate an object.
	*/
	public PluginViewInterface getInstanceFor(ObjectInterface object) throws ClassNotFoundException;

}
