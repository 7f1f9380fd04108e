// Replacement for the maker's management library: the sensor readings of one chassis slot.
package com.dorlavan.im.attribute.impl;

import java.util.Collection;

/** The sensors of one slot: the slot number, the card type in it and its SensorInfo readings. */
public class SlotSensorInfo
{
	private final String mSlotNumber;
	private final String mCardType;
	private final Collection<SensorInfo> mSensors;

	public SlotSensorInfo(String slotNumber, String cardType, Collection<SensorInfo> sensors)
	{
		mSlotNumber = slotNumber;
		mCardType = cardType;
		mSensors = sensors;
	}

	public String getSlotNumber()
	{
		return mSlotNumber;
	}

	public String getCardType()
	{
		return mCardType;
	}

	/** The slot's SensorInfo readings; may be null. */
	public Collection<SensorInfo> getSensors()
	{
		return mSensors;
	}

	@Override
	public String toString()
	{
		return "Slot " + mSlotNumber + " " + mCardType + " " + mSensors;
	}
}
