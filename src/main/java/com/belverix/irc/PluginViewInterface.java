package com.belverix.irc;

import java.awt.Image;


/**
 * Actual plug-ins should implement this interface.
 * Callback method for specified command.
*/
public interface PluginViewInterface {

	/**
	 * Get short name of this plugin to uniquely identify it from others.
	*/
	public String getName();

	/**
	 * Get actual name to place at the plugin application frame.
	*/
	public String getTitle();

	/**
	 * Get icon image of the plugin.
	*/
	public Image getIconImage();

	/**
	 * Get attached client hash beans.
	*/
	public Object getClientProperty(Object key);

	/**
	 * Attach client hash beans.
	*/
	public void putClientProperty(Object key, Object value);

	/**
	 * Process the command inside the plugin.
	*/
	public void processCommand(PluginCommand cmd);

	/**
	 * Check if this instance can be closed in the context of its permanent content.
	*/
	public boolean canClose();
}
