package com.dorlavan.solgeneos.solgeneosagent.monitor;

/**
 * Callbacks are made by the Monitor implementation, possibly from its own sampling thread.
 */
public interface MonitorListener {
	/**
	 * Called whenever the monitors state changes
	 * 
	 * @param monitor
	 * @param oldState
	 * @param newState
	 */
	public void onMonitorStateChange(Monitor monitor, Monitor.State oldState,
			Monitor.State newState);

	/**
	 * Whenever the monitor misses a collection or flush interval due to some
	 * condition this method should be called. It will be up to the listener to
	 * decide what action to take.
	 * 
	 * @param monitor
	 */
	public void onMonitorMissedInterval(Monitor monitor);
}
