/*
 * Holds a stat definition's name, type and formatter as given at construction. It formats values
 * through the formatter when one was supplied.
 */
package com.dorlavan.solgeneos.solgeneosagent.stats.impl;

import com.dorlavan.solgeneos.solgeneosagent.stats.StatDef;
import com.dorlavan.solgeneos.solgeneosagent.stats.StatFormatter;

public class StatDefImpl implements StatDef
{
	private String mName;
	private Class<?> mType;
	private StatFormatter mFormatter;
	

	public StatDefImpl(String name, Class<?> type)
	{
		// Leaves the formatter null, so toFormattedString falls back to toString.
		this (name, type, null);
	}

	public StatDefImpl(String name, Class<?> type, StatFormatter formatter)
	{
		mName = name;
		mType = type;
		mFormatter = formatter;
	}

	@Override
	public String getName()
	{
		return mName;
	}

	@Override
	public Class<?> getType()
	{
		return mType;
	}	
	
	@Override
	public StatFormatter getFormatter() 
	{
		return mFormatter;
	}

	@Override
	public String toFormattedString(Object value)
	{
	   // Without a formatter, null becomes the text "null" instead of throwing. With a formatter,
	   // null is left to it, and the default time formatter throws on null.
	   if (mFormatter == null) {
	      if (value == null) {
	         return "null";
	      } else {
	         return value.toString();
	      }
	   } else {
	      return mFormatter.format(value);
	   }
	}

	@Override
	public String toString()
	{
		// mType must be non-null here, or getSimpleName fails.
		return String.format("name=%s, type=%s", mName, mType.getSimpleName());
	}	
}
