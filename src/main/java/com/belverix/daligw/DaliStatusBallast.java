/*
 * Names the eight bits of a ballast status byte and gives each a message text. isOk checks only
 * four bits: ballast, lamp, limit and power failure. Lamp on, fade ready, reset state and a
 * missing short address are therefore not treated as errors.
 */
package com.belverix.daligw;

public class DaliStatusBallast extends DaliStatus
{	
	/**
	 * ballast failure
	 */
	public static final int BALLAST_FAILURE = 0;
	/**
	 * lamp failure
	 */
	public static final int LAMP_FAILURE = 1;
	/**
	 * lamp on
	 */
	public static final int LAMP_ON = 2;
	/**
	 * limit error
	 */
	public static final int LIMIT_ERROR = 3;
	/**
	 * fade ready
	 */
	public static final int FADE_READY = 4;
	/**
	 * reset state
	 */
	public static final int RESET_STATE = 5;
	/**
	 * missing short address
	 */
	public static final int MISSING_SHORT_ADDR = 6;
	/**
	 * power failure
	 */
	public static final int POWER_FAILURE = 7;
	
	/**
	 * Each text is indexed by its bit constant, so the order here must match the constants above.
	 */
	public static String[] MESSAGES = {
		"ballast failure",
		"lamp failure",
		"lamp on",
		"limit error",
		"fade ready",
		"reset state",
		"missing short address",
		"power failure",
	};
	
	int status;
	
	public DaliStatusBallast(byte status_)
	{
		super(status_);
	}
	
	public boolean getBallastFailure()
	{
		return getBit(BALLAST_FAILURE);
	}

	public boolean getLampFailure()
	{
		return getBit(LAMP_FAILURE);
	}

	public boolean getLampOn()
	{
		return getBit(LAMP_ON);
	}
	
	public boolean getLimitError()
	{
		return getBit(LIMIT_ERROR);
	}

	public boolean getFadeReady()
	{
		return getBit(FADE_READY);
	}

	public boolean getResetState()
	{
		return getBit(RESET_STATE);
	}

	public boolean getMissingShortAddr()
	{
		return getBit(MISSING_SHORT_ADDR);
	}

	public boolean getPowerFailure()
	{
		return getBit(POWER_FAILURE);
	}
	
	/**
	 * 0x24 (lamp on and reset state) is OK, while 0x82 (lamp failure and power failure) is not.
	 */
	public boolean isOk()
	{
		return !(getBallastFailure() || getLampFailure() || getLimitError()
		        || getPowerFailure());
	}
	
	/**
	 * Indices outside the table fall back to the plain number.
	 */
	protected String getMsgImpl(int idx)
	{
		if (0<=idx && idx<MESSAGES.length)
			return MESSAGES[idx];
		else
			return Integer.toString(idx);
	}
}
