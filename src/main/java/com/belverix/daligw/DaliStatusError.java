/*
 * Status that always reports failure and carries no bits.
 */
package com.belverix.daligw;

public class DaliStatusError extends DaliStatus
{
	public DaliStatusError()
	{
		super((byte)0);
	}
	
	public boolean isOk()
	{
		return false;
	}
}
