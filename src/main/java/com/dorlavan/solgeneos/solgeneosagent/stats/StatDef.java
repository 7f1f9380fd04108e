/*
 * Describes a statistic by name, value type and optional formatter. It also provides four shared
 * definitions built from the names in Stat. toFormattedString turns a raw value into display text.
 */
package com.dorlavan.solgeneos.solgeneosagent.stats;

import com.dorlavan.solgeneos.solgeneosagent.stats.impl.StatDefImpl;

/**
 * Defines a statistic.
 */
public interface StatDef
{
	// set of pre-defined SolGeneos stat definitions
	final static StatDef STATE_STAT_DEF = 			new StatDefImpl(Stat.STATE_STAT_NAME, String.class);
	/**
	 * Only the time-in-state definition carries a formatter, so its Long millisecond values show
	 * as durations while the others fall back to toString.
	 */
	final static StatDef TIME_IN_STATE_STAT_DEF = 	new StatDefImpl(Stat.CURRENT_TIME_IN_STATE_STAT_NAME, Long.class, StatFormatter.DefaultTimeFormatter);
	final static StatDef LAST_ERROR_STAT_DEF = 		new StatDefImpl(Stat.LAST_ERROR_MSG_STAT_NAME, String.class);
	final static StatDef TIMES_DOWN_STAT_DEF = 		new StatDefImpl(Stat.TIMES_DOWN_STAT_NAME, Long.class);
	
	
	String getName();
	Class<?> getType();
	StatFormatter getFormatter();
	String toFormattedString(Object value);
}
