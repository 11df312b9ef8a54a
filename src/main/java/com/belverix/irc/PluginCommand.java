package com.belverix.irc;

import java.util.Arrays;
import java.util.List;


/**
 * Typesafe pattern plugin commands.
*/
public class PluginCommand {

	/**
	 * The very command name string.
	 * Private final field cannot be modified after construction.
	*/
	private final String command;

	/**
	 * Construct an immutable command name substring.
	 * Immutable object ensures that application cannot change its property.
	*/
	private PluginCommand(String command) {
		// The constructor is private, so the four constants below are the only instances and can
		// be compared by identity.
		this.command = command;
	}

	/**
	 * Get the command name.
	*/
	public String toString() {
		return command;
	}

	/**
	 * Gets the command name substring.
	*/
	public String getCommand() {
		return command;
	}

	/**
	 * Information unit to show read-only details.
	*/
	public static final PluginCommand INFO = new PluginCommand("info");

	/**
	 * Browsable version of the object or device.
	*/
	public static final PluginCommand BROWSE = new PluginCommand("browse");

	/**
	 * Configuration view allows to make changes and affects the storage data.
	*/
	public static final PluginCommand CONFIGURE = new PluginCommand("configure");

	/**
	 * Point to point or multicast binding.
	*/
	public static final PluginCommand BINDING = new PluginCommand("binding");

	/**
	 * Array for internal enumeration.
	 * Should be declared after all enumeration names.
	*/
	private static final PluginCommand[] PRIVATE_VALUES = new PluginCommand[] {
		INFO, BROWSE, CONFIGURE, BINDING
	};

	/**
	 * Gets all known command names.
	*/
	public static List list() {
		// The list is fixed-size and backed by the private array; set on it would change the
		// array.
		return Arrays.asList(PRIVATE_VALUES);
	}
}
