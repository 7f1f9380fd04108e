/*
 * Pairs a stat definition with one value, both fixed at construction, and prints them as
 * name=value(Type).
 */
package com.dorlavan.solgeneos.solgeneosagent.stats.impl;

import com.dorlavan.solgeneos.solgeneosagent.stats.Stat;
import com.dorlavan.solgeneos.solgeneosagent.stats.StatDef;

public class StatImpl implements Stat
{
	private StatDef mDef;
	private Object mValue;

	public StatImpl(StatDef def, Object value)
	{
		mDef = def;
		mValue = value;
	}

	@Override
	public StatDef getDef()
	{
		return mDef;
	}
	
	@Override
	public Object getValue()
	{
		return mValue;
	}
	
	@Override
	public String toString()
	{
		// A null value prints as "null". The type shown comes from the definition, not the value,
		// e.g. timesDown=3(Long).
		if (mValue == null) {
			return String.format("%s=%s(%s)", mDef.getName(), "null", mDef.getType().getSimpleName());
		} else {
			return String.format("%s=%s(%s)", mDef.getName(), mValue.toString(), mDef.getType().getSimpleName());
		}
	}	
}
