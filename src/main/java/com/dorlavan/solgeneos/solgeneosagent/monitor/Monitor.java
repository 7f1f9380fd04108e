package com.dorlavan.solgeneos.solgeneosagent.monitor;

import com.dorlavan.common.property.Property;
import com.dorlavan.solgeneos.solgeneosagent.PropertyCollection;
import com.dorlavan.solgeneos.solgeneosagent.StatsCollection;
import com.dorlavan.solgeneos.solgeneosagent.stats.StatDef;
import com.dorlavan.solgeneos.solgeneosagent.stats.StatFormatter;
import com.dorlavan.solgeneos.solgeneosagent.stats.impl.StatDefImpl;

/**
 *         General interface for a protocol/technology specific Monitor. This
 *         will control collection of data from some technology, alert listeners
 *         and update configuration.
 */
public interface Monitor extends PropertyCollection, StatsCollection {
	/**
	 * Mandatory key in every monitor properties file; MonitorConfig.load rejects a file that lacks
	 * it.
	 */
	String MONITOR_CLASS_NAME = "monitorClassName";

	String SAMPLING_RATE_PROPERTY_NAME = "samplingRate";
	String STATS_INTERVALS_PROPERTY_NAME = "statsIntervals";
	String AUTO_START_PROPERTY_NAME = "autoStart";
	String PAGE_SIZE_PROPERTY_NAME = "pageSize";

	String NUM_INTERVALS_STAT_NAME = "numIntervals";
	/**
	 * The interval counters are declared as Long stats.
	 */
	StatDef NUM_INTERVALS_STAT_DEF = new StatDefImpl(NUM_INTERVALS_STAT_NAME,
			Long.class);
	String NUM_MISSED_INTERVALS_STAT_NAME = "numMissedIntervals";
	StatDef NUM_MISSED_INTERVALS_STAT_DEF = new StatDefImpl(
			NUM_MISSED_INTERVALS_STAT_NAME, Long.class);
	String NUM_ABORTED_INTERVALS_STAT_NAME = "numAbortedIntervals";
	StatDef NUM_ABORTED_INTERVALS_STAT_DEF = new StatDefImpl(
			NUM_ABORTED_INTERVALS_STAT_NAME, Long.class);

	String COLLECTION_Q_AVG_STAT_NAME = "collectingQueueAvg";
	/**
	 * The average stats are Integer and are formatted by StatFormatter.DefaultTimeFormatter.
	 */
	StatDef COLLECTION_Q_AVG_STAT_DEF = new StatDefImpl(
			COLLECTION_Q_AVG_STAT_NAME, Integer.class,
			StatFormatter.DefaultTimeFormatter);
	String COLLECTION_AVG_STAT_NAME = "collectingAvg";
	StatDef COLLECTION_AVG_STAT_DEF = new StatDefImpl(COLLECTION_AVG_STAT_NAME,
			Integer.class, StatFormatter.DefaultTimeFormatter);
	String REPORTING_Q_AVG_STAT_NAME = "reportingQueueAvg";
	StatDef REPORTING_Q_AVG_STAT_DEF = new StatDefImpl(
			REPORTING_Q_AVG_STAT_NAME, Integer.class,
			StatFormatter.DefaultTimeFormatter);
	String REPORTING_AVG_STAT_NAME = "reportingAvg";
	StatDef REPORTING_AVG_STAT_DEF = new StatDefImpl(REPORTING_AVG_STAT_NAME,
			Integer.class, StatFormatter.DefaultTimeFormatter);
	String TOTAL_AVG_STAT_NAME = "totalAvg";
	StatDef TOTAL_AVG_STAT_DEF = new StatDefImpl(TOTAL_AVG_STAT_NAME,
			Integer.class, StatFormatter.DefaultTimeFormatter);

	/**
	 * Monitor states
	 */
	public static enum State {
		/**
		 * Per the names, the order follows a sampling cycle: waiting, queued and running
		 * collection, then queued and running reporting, then shutdown.
		 */
		WAITING, COLLECTING_QUEUE, COLLECTING, REPORTING_QUEUE, REPORTING, STOPPING, STOPPED
	}

	/**
	 * @return a name attached to this implementation class
	 */
	public String getName();

	/**
	 * initialize should be called once before start is called and at most once
	 * after stop is called. If a monitor fails to initialize an exception
	 * should be thrown. Properties should be initialized here. Only properties
	 * should be changed before initialization.
	 */
	public void initialize();

	/**
	 * An observer on this monitor.
	 * 
	 * @param listener
	 */
	public void addListener(MonitorListener listener);

	/**
	 * Remove an observer from this monitor.
	 * 
	 * @param listener
	 */
	public void removeListener(MonitorListener listener);

	/**
	 * This monitor should start periodic sampling of the underlying managed
	 * technology.
	 * 
	 * @return autoStart
	 */
	public boolean isAutoStart();

	/**
	 * Return the target sampling rate this monitor is set to.
	 * 
	 * @return The target sampling rate in seconds.
	 */
	public int getSamplingRate();

	/**
	 * The number of intervals over which stats are reported; no unit is defined here.
	 */
	public int getStatsIntervals();

	/**
	 * Add a new property to this monitor.
	 * 
	 * @param prop
	 */
	public void addProperty(Property<?> prop);

	/**
	 * BaseView calls this with short names such as "sampler", and relies on the result being a
	 * Property<String> to join sources.
	 */
	public Property<?> getProperty(String name);

	/**
	 * Get the config loaded for this monitor type.
	 * 
	 * @return
	 */
	public MonitorConfig getConfig();

	/**
	 * Get the current state of this monitor.
	 * 
	 * @return
	 */
	public State getState();

	/**
	 * This monitor should start periodic sampling of the underlying managed
	 * technology. Generally this will spawn a thread that sleeps for the
	 * collection interval, then signals the Netprobe and sleeps again.
	 */
	public void start() throws Exception;

	/**
	 * This monitor should stop periodic sampling of the underlying managed
	 * technology.
	 */
	public void stop();

	/**
	 * Collect all fresh data from the underlying managed technology. This
	 * method should not clear the Data buffer.
	 */
	public void collect();

	/**
	 * Signal the Netprobe so that it requests new data.
	 */
	public void report();
}
