// Replacement for the maker's management library: one alarm of a router's alarm set (alarmsR1, alarms).
package com.dorlavan.im.attribute.impl;

/** An alarm: where it was raised, the slot it concerns and its message. */
public class AlarmR1
{
	private final String mSource;
	private final String mSlotNum;
	private final String mMessage;

	public AlarmR1(String source, String slotNum, String message)
	{
		mSource = source;
		mSlotNum = slotNum;
		mMessage = message;
	}

	public String getSource()
	{
		return mSource;
	}

	public String getSlotNum()
	{
		return mSlotNum;
	}

	public String getMessage()
	{
		return mMessage;
	}

	@Override
	public String toString()
	{
		return mSource + " | " + mSlotNum + " | " + mMessage;
	}
}
