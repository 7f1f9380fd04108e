// Replacement for the maker's management library: one external disk LUN seen by a host bus adapter blade.
package com.dorlavan.im.attribute.impl;

/** An external disk LUN: its number and state. */
public class ExternalDiskLun
{
	private final String mNumber;
	private final String mState;

	public ExternalDiskLun(String number, String state)
	{
		mNumber = number;
		mState = (state == null) ? "" : state;
	}

	public String getNumber()
	{
		return mNumber;
	}

	/** Never null. */
	public String getState()
	{
		return mState;
	}

	@Override
	public String toString()
	{
		return "LUN " + mNumber + " " + mState;
	}
}
