package com.dorlavan.solgeneos.solgeneosagent.stats;

/**
 * Used for keeping track of statistics.
 */
public interface Stat
{
	// set of pre-defined SolGeneos stat names
	final static String STATE_STAT_NAME = "state";
	/**
	 * Stat names double as the keys of the predefined StatDef constants, so renaming one changes
	 * the name those definitions report.
	 */
	final static String CURRENT_TIME_IN_STATE_STAT_NAME = "currentTimeInState";
	final static String LAST_ERROR_MSG_STAT_NAME = "lastErrorMsg";
	final static String TIMES_DOWN_STAT_NAME = "timesDown";
	
	StatDef getDef();	
	/**
	 * May be null; StatImpl.toString prints "null" for it.
	 */
	Object getValue();
}
