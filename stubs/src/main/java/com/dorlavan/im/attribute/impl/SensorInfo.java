// Replacement for the maker's management library: one environment sensor reading (mainboard or slot).
package com.dorlavan.im.attribute.impl;

/** A sensor reading: its type (e.g. "Temperature"), name, value and unit. */
public class SensorInfo
{
	private final String mType;
	private final String mName;
	private final String mValue;
	private final String mUnit;

	public SensorInfo(String type, String name, String value, String unit)
	{
		mType = (type == null) ? "" : type;
		mName = name;
		mValue = value;
		mUnit = unit;
	}

	/** Never null. */
	public String getType()
	{
		return mType;
	}

	public String getName()
	{
		return mName;
	}

	public String getValue()
	{
		return mValue;
	}

	public String getUnit()
	{
		return mUnit;
	}

	@Override
	public String toString()
	{
		return mType + " " + mName + " " + mValue + " " + mUnit;
	}
}
