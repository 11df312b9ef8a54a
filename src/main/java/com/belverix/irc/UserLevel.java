/*
 * A closed set of four named access levels, each a single shared instance compared by identity;
 * getLevel turns a name back into its constant.
 */
package com.belverix.irc;

/**
 * A simple strongly typed access level class.
 */
public class UserLevel
{
	protected UserLevel(String name)
	{
		this.name = name;
	}

 	public String toString() { return name; }

	private final String name;
	public static final UserLevel ADMINISTRATOR = new UserLevel("Administrator");
	public static final UserLevel OPERATOR = new UserLevel("Operator");
	public static final UserLevel GUEST = new UserLevel("Guest");
	public static final UserLevel MANUFACTURER = new UserLevel("Manufacturer");

	private static final UserLevel[] PRIVATE_VALUES =
	{
		ADMINISTRATOR, OPERATOR, GUEST, MANUFACTURER
	};

	/**
	 * Matching ignores case, so "guest" returns GUEST; a name matching no level, or null, returns
	 * null.
	 */
	public static UserLevel getLevel(String name)
	{
		for (int i = 0; i < PRIVATE_VALUES.length; i++)
		{
			if (PRIVATE_VALUES[i].name.equalsIgnoreCase(name))
				return PRIVATE_VALUES[i];
		}
		return null;
	}
}
