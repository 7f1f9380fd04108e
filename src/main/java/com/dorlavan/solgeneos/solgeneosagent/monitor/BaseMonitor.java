/*
 * Runs the periodic collect-and-report cycle shared by monitors. A fixed-rate task on the shared
 * daemon Timer calls timeout(), which queues a collection, whose result queues a report, after
 * which the monitor waits again: with the hook defaults the states go WAITING, COLLECTING_QUEUE,
 * COLLECTING, REPORTING_QUEUE, REPORTING and back to WAITING. Every transition goes through a
 * StateService whose lock is held for state changes, listener changes and stats updates. The
 * subclass hooks onTimeout, onCollect and onReport run outside that lock, so stop() can interleave
 * with them and is completed by whichever step next sees STOPPING. initialize() must run first; it
 * builds the configurable properties, creates views declared in the monitor's properties and
 * registers the monitor for JMX.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor;

import com.dorlavan.common.property.Property;
import com.dorlavan.common.property.PropertySource;
import com.dorlavan.common.property.PropertySourceChangeEvent;
import com.dorlavan.common.property.PropertyVetoException;
import com.dorlavan.common.property.VetoablePropertySourceChangeListener;
import com.dorlavan.common.property.impl.MapPropertySource;
import com.dorlavan.common.property.impl.ValueOfConverter;
import com.dorlavan.solgeneos.solgeneosagent.NetprobeManagedEntityMapping;
import com.dorlavan.solgeneos.solgeneosagent.SolGeneosAgent;
import com.dorlavan.solgeneos.solgeneosagent.context.ExecutionContext;
import com.dorlavan.solgeneos.solgeneosagent.monitor.stats.MonitorStatsInterval;
import com.dorlavan.solgeneos.solgeneosagent.monitor.stats.impl.MonitorStats;
import com.dorlavan.solgeneos.solgeneosagent.monitor.stats.impl.MonitorStatsIntervalList;
import com.dorlavan.solgeneos.solgeneosagent.service.ServiceException;
import com.dorlavan.solgeneos.solgeneosagent.service.netprobe.NetProbeService;
import com.dorlavan.solgeneos.solgeneosagent.stats.Stat;
import com.dorlavan.solgeneos.solgeneosagent.stats.StatDef;
import com.dorlavan.solgeneos.solgeneosagent.stats.impl.StatImpl;
import com.dorlavan.solgeneos.solgeneosagent.util.logging.LoggingContext;
import com.dorlavan.solgeneos.solgeneosagent.util.state.StateChangeListener;
import com.dorlavan.solgeneos.solgeneosagent.util.state.StateService;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Passes itself to its StateService as the state-change listener, so transitions made through
 * mState reach onStateChange, which runs onStop and notifies the monitor listeners.
 */
public abstract class BaseMonitor implements  Monitor, StateChangeListener<Monitor.State> {
	/*** Class Variables ***/
	public static final Timer Timer = new Timer("Monitor Timer", true);

    /*** Instance Variables ***/
	private boolean mInitialized = false;
	/**
	 * Starts in STOPPED. Its state-change lock is the one lock taken by every synchronized block
	 * here, and MonitorStats is built on the same lock.
	 */
	private StateService<State> mState = null;
	/**
	 * Null means collect() runs inline on the calling thread. initialize() assigns the agent
	 * defaults before calling onPreInitialize, so a subclass can replace them there.
	 */
	private ExecutionContext mCollectingContext = null;
	/**
	 * Same as the collecting context, for report().
	 */
	private ExecutionContext mReportingContext = null;
	private Log mLogger = null;
	private Log mStateChangeLogger = null;
	private Log mStatsLogger = null;
	private Log mPropertiesLogger;
	/**
	 * Replaced by each start(), and cancelTimer only cancels the most recent task.
	 */
	private TimerTask mTimerTask = null;
	private MonitorConfig mConfig = null;
	/**
	 * Keyed by property id, so iteration and the debug dump are in sorted order; addView also
	 * copies each view's properties into this map.
	 */
	private TreeMap<String, Property<?>> mProperties = null;
	private MonitorStats mStats = null;
	/**
	 * Created on first addListener; initialize adds the MonitorStats object as the first entry.
	 */
	private ArrayList<MonitorListener> mListeners = null;
	/**
	 * Keyed by view name and created on first addView; onReport walks it in key order.
	 */
	private TreeMap<String, View> mViewMap = null;

	/*
	 * Exception message text of the last failed collection and report.
	 */
	private String mLastCollectError = null;
	/**
	 * Each is cleared when its step next succeeds, and getLastError prefers the collect message.
	 */
	private String mLastReportError = null;

	/*** Construction and Initialization  ***/
	protected BaseMonitor() {}

	/**
	 * Simple class name, used as the prefix of the log messages and in the JMX registration name.
	 */
	@Override
	public String getName() { return this.getClass().getSimpleName(); }

	@Override
	public MonitorConfig getConfig() { return mConfig; }

	@Override
	public final void initialize() {
		// The four loggers share the class name as their category root, so state-change, stats and
		// property output can be enabled separately, e.g. under a category ending in .statechange.
		mLogger = LogFactory.getLog(this.getClass());
		mStateChangeLogger = LogFactory.getLog(this.getClass().getName() + ".statechange");
		mStatsLogger = LogFactory.getLog(this.getClass().getName() + ".stats");
		mPropertiesLogger = LogFactory.getLog(this.getClass().getName() + ".properties");

		// Created before mStats and addListener because both use the state-change lock;
		// addListener would fail on a null mState.
		mState = new StateService<State>(State.STOPPED, this);
		mState.setLoggingContext(new LoggingContext() {
			public Log getLog() { return mStateChangeLogger; }
			public String formatLog(String msg) { return msg; }
		});

		mStats = new MonitorStats(mState.getStateChangeLock(), mStatsLogger);
		// Registers the stats as an ordinary monitor listener, so it receives the same
		// state-change and missed-interval calls as any other listener.
		addListener(mStats);

		// Loaded before initializeProperties, which reads its Properties for the file-backed
		// sources and the view declarations.
		mConfig = SolGeneosAgent.onlyInstance.getMonitorConfig(this);
		mProperties = new TreeMap<String, Property<?>>();

		// Also creates the views declared in the monitor properties; addView merges their
		// properties into mProperties here, so the loop below initializes them too.
		initializeProperties();

		mCollectingContext = SolGeneosAgent.DefaultCollectingContext;
		mReportingContext = SolGeneosAgent.DefaultReportingContext;

		try {
			// Runs after the built-in properties exist but before they are initialized, so
			// properties a subclass adds here with addProperty are initialized as well; a failure
			// is logged and initialization continues.
			onPreInitialize();
		} catch (Throwable t) {
			if (mLogger.isErrorEnabled())
				mLogger.error(getName() + " - Error in preInitialize()", t);
		}

		// A property that fails to initialize is logged by message only and the rest still
		// initialize. Properties added after this loop, for example in onPostInitialize or by a
		// later addView, are not initialized here.
		for (Property<?> property : mProperties.values()) {
			try {
				property.initialize();
			} catch (Exception e) {
				if (mLogger.isErrorEnabled())
					mLogger.error(getName() + " - Error initializing property: "+e.getMessage());
			}
		}

		try {
			onPostInitialize();
		} catch (Throwable t) {
			if (mLogger.isErrorEnabled())
				mLogger.error(getName() + " - Error in postInitialize()", t);
		}

		if (mPropertiesLogger.isDebugEnabled()) {
			mPropertiesLogger.debug(mProperties);
		}

		// Registers under the name monitor=<getName()> with the given MBean implementation class.
		SolGeneosAgent.onlyInstance.register(this,
				String.format("monitor=%s", getName()),
				"com.dorlavan.solgeneos.solgeneosagent.jmx.impl.MonitorMBeanImpl");

		// Set last, so start(), stop() and resetStats() return without effect until every step
		// above has run.
		mInitialized = true;
	}
	protected void onPreInitialize() throws Exception {}
	protected void onPostInitialize() throws Exception {}

	@Override
	public Map<String, Property<?>> getPropertyMap() { return mProperties; }

	@Override
	public void addProperty(Property<?> property) { mProperties.put(property.getId(), property); }

	@Override
	public Property<?> getProperty(String name) { return mProperties.get(name); }
	
    /**
     * Returns the collect error if there is one, otherwise the report error, or null when both
     * steps last succeeded.
     */
    public String getLastError() {
    	if (mLastCollectError != null) return mLastCollectError;
    	return mLastReportError;
    }

    /*** Stats ***/
	/** Fills the given map with the current stat snapshot */
	@Override
	public final void getStatSnapshot(Map<String, Stat> stats) {
		// Holding the state lock keeps the counts, the current state and the interval data
		// consistent with one another for the whole snapshot.
		synchronized (mState.getStateChangeLock()) {
	        Stat stat = new StatImpl(NUM_INTERVALS_STAT_DEF, mStats.getNumIntervals());
	        stats.put(NUM_INTERVALS_STAT_DEF.getName(), stat);

	        stat = new StatImpl(NUM_MISSED_INTERVALS_STAT_DEF, mStats.getNumMissedIntervals());
	        stats.put(NUM_MISSED_INTERVALS_STAT_DEF.getName(), stat);

	        stat = new StatImpl(NUM_ABORTED_INTERVALS_STAT_DEF, mStats.getNumAbortedIntervals());
	        stats.put(NUM_ABORTED_INTERVALS_STAT_DEF.getName(), stat);

	        // Add the current state
	        stat = new StatImpl(StatDef.STATE_STAT_DEF, getState().toString());
	        stats.put(StatDef.STATE_STAT_DEF.getName(), stat);

	        // Add the last error message (if any)
	        stat = new StatImpl(StatDef.LAST_ERROR_STAT_DEF, getLastError());
	        // getLastError may be null, in which case the stat is put with a null value.
	        stats.put(StatDef.LAST_ERROR_STAT_DEF.getName(), stat);

	        // Averages, time-in-state and the onStatsSnapshot hook are only added when
	        // statsIntervals is above zero; with the default of 0 the snapshot holds just the
	        // three counts, the state and the last error.
	        if (getStatsIntervals() > 0) {
		        // Add rolling average stats
		        MonitorStatsIntervalList previous = mStats.getIntervalList();

		        // With no interval list the five averages are left out of the map.
		        if (previous != null) {
			        stat = new StatImpl(COLLECTION_Q_AVG_STAT_DEF, previous.getCollectionQueueAvg());
			        stats.put(COLLECTION_Q_AVG_STAT_DEF.getName(), stat);

			        stat = new StatImpl(COLLECTION_AVG_STAT_DEF, previous.getCollectionAvg());
			        stats.put(COLLECTION_AVG_STAT_DEF.getName(), stat);

			        stat = new StatImpl(REPORTING_Q_AVG_STAT_DEF, previous.getReportingQueueAvg());
			        stats.put(REPORTING_Q_AVG_STAT_DEF.getName(), stat);

			        stat = new StatImpl(REPORTING_AVG_STAT_DEF, previous.getReportingAvg());
			        stats.put(REPORTING_AVG_STAT_DEF.getName(), stat);

			        stat = new StatImpl(TOTAL_AVG_STAT_DEF, previous.getTotalAvg());
			        stats.put(TOTAL_AVG_STAT_DEF.getName(), stat);
		        }

	        	// Add time in state
	        	MonitorStatsInterval current = mStats.getCurrentInterval();
	        	if (current != null) {
	        		// Each case asks the current interval for the time spent in the state the
	        		// monitor is in now, measured up to this one timestamp.
	        		long currentTime = System.currentTimeMillis();
	        		State state = getState();
	        		switch (state) {
						case WAITING:
							stat = new StatImpl(StatDef.TIME_IN_STATE_STAT_DEF, current.getWaitingTime(currentTime));
							break;
						case STOPPING:
							stat = new StatImpl(StatDef.TIME_IN_STATE_STAT_DEF, current.getStoppingTime(currentTime));
							break;
						case STOPPED:
							stat = new StatImpl(StatDef.TIME_IN_STATE_STAT_DEF, current.getStoppedTime(currentTime));
							break;
						case COLLECTING_QUEUE:
							stat = new StatImpl(StatDef.TIME_IN_STATE_STAT_DEF, current.getCollectionQueueTime(currentTime));
							break;
						case COLLECTING:
							stat = new StatImpl(StatDef.TIME_IN_STATE_STAT_DEF, current.getCollectionTime(currentTime));
							break;
						case REPORTING_QUEUE:
							stat = new StatImpl(StatDef.TIME_IN_STATE_STAT_DEF, current.getReportingQueueTime(currentTime));
							break;
						case REPORTING:
							stat = new StatImpl(StatDef.TIME_IN_STATE_STAT_DEF, current.getReportingTime(currentTime));
							break;
					}
		        	stats.put(StatDef.TIME_IN_STATE_STAT_DEF.getName(), stat);
	        	}

	        	try {
					// Runs after the base stats are in the map, so a subclass that puts an entry
					// under a base stat's name overwrites it; a failure is logged and the entries
					// already put stay.
					onStatsSnapshot(stats);
				} catch (Throwable t) {
					if (mLogger.isErrorEnabled())
						mLogger.error(getName() + " - Error in onStatsSnapshot()", t);
				}
	        }
		}
	}
	protected void onStatsSnapshot(Map<String, Stat> stats) {}

	/** Resets stats (to clear all time averaged stats). */
	@Override
	public void resetStats() {
		// No-op before initialize, when mStats and mState are still null.
		if (!mInitialized) {
			return;
		}
		synchronized (mState.getStateChangeLock()) {
			// Runs under the state lock so no transition updates the stats mid-reset; onResetStats
			// runs under the same lock.
			mStats.reset();

			try {
				onResetStats();
			} catch (Throwable t) {
				if (mLogger.isErrorEnabled())
					mLogger.error(getName() + " - Error in resetting stats", t);
			}
		}
	}
	protected void onResetStats() {}
	
	/** Logs current configuration properties. */
	public void logProperties() {
		if (mLogger.isInfoEnabled()) {
			for (Property<?> property : mProperties.values()) {
				mLogger.info(property);
			}
		}
	}

	/*** Properties ***/
	/** Gets the auto start property. */
	@Override
	public boolean isAutoStart() { return (Boolean)getProperty("autoStart").getValue(); }

	/** Sets the autoStart property (for subclasses to call). */
	@SuppressWarnings("unchecked")
	protected void setAutoStart(boolean autoStart) {
		// Unlike the other setters, a vetoed value is silently ignored here and the property keeps
		// its previous value.
		Property<Boolean> autoStartProp = (Property<Boolean>)getProperty("autoStart");
		try {
			autoStartProp.getSource("monitor programmatic").setValue(autoStart);
		} catch (PropertyVetoException exp) {}
	}

	/** Gets the samplingRate property. */
	@Override
	public int getSamplingRate() { return (Integer)getProperty("samplingRate").getValue(); }

	/** Sets the samplingRate property (for subclasses to call). */
	@SuppressWarnings("unchecked")
	protected void setSamplingRate(int samplingRate) throws PropertyVetoException {
		// Writes the monitor programmatic source; the veto listener from initializeProperties may
		// reject the value with PropertyVetoException. The timer keeps its old period until the
		// next start(), since startTimer is the only reader that schedules.
		Property<Integer> samplingRateProp = (Property<Integer>)getProperty("samplingRate");
		samplingRateProp.getSource("monitor programmatic").setValue(samplingRate);
	}

	/** Gets the statsIntervals property. */
	@Override
	public int getStatsIntervals() { return (Integer)getProperty("statsIntervals").getValue(); }

	/** Sets the statsIntervals property (for subclasses to call). */
	@SuppressWarnings("unchecked")
	protected void setStatsIntervals(int statsIntervals) throws PropertyVetoException {
		// Vetoed below zero. MonitorStats is given this value only in start(), so a change reaches
		// it from the next start.
		Property<Integer> statsIntervalsProp = (Property<Integer>)getProperty("statsIntervals");
		statsIntervalsProp.getSource("monitor programmatic").setValue(statsIntervals);
	}

	/** Gets the pageSize property. */
	public int getPageSize() {
		return (Integer)getProperty("pageSize").getValue();
	}

	/** Sets the pageSize property (for subclasses to call). */
	@SuppressWarnings("unchecked")
	protected void setPageSize(int pageSize) throws PropertyVetoException {
		// Vetoed at zero or below by the listener added in initializeProperties.
		Property<Integer> pageSizeProp = (Property<Integer>)getProperty("pageSize");
		pageSizeProp.getSource("monitor programmatic").setValue(pageSize);
	}
	
	/** Gets the managedEntities property. */
	public String getManagedEntities() {
		return (String)getProperty("managedEntities").getValue();
	}

	/** Sets the managedEntities property (For subclasses to call). */
	@SuppressWarnings("unchecked")
	protected void setManagedEntities(String managedEntities) throws PropertyVetoException {
		// Checked by SolGeneosAgent.PeriodInNameVeto before it is accepted.
		Property<String> managedEntityProp = (Property<String>)getProperty("managedEntities");
		managedEntityProp.getSource("monitor programmatic").setValue(managedEntities);
	}

	/** Gets the managedEntities property in a mapped form. */
	public Set<NetprobeManagedEntityMapping> getNetprobeManagedEntityMappings() {
		// Returns null for an unset or empty value, and also when parsing throws, after logging
		// the error.
		String entities = (String)getProperty("managedEntities").getValue();
		if (entities == null || entities.length() == 0)
			return null;
		try {
			Set<NetprobeManagedEntityMapping> mappings =
					NetprobeManagedEntityMapping.getNetprobeManagedEntityMappings(entities);
			return mappings;
		} catch (Exception e) {
			if (mLogger.isErrorEnabled())
				mLogger.error(getName() + " - Invalid value for managed entity to netprobe mapping - " + e.getMessage(), e);
		}
		return null;
	}

	/** Sets a mapped form of netprobe to managed entity mapping. */
	@SuppressWarnings("unchecked")
	protected void setNetprobeManagedEntityMappings(Set<NetprobeManagedEntityMapping> mappings) throws PropertyVetoException {
		// Converts the mappings back to the string form and stores it through the same
		// programmatic source as setManagedEntities.
		String entities = NetprobeManagedEntityMapping.getManagedEntities(mappings);
		Property<String> managedEntityProp = (Property<String>)getProperty("managedEntities");
		managedEntityProp.getSource("monitor programmatic").setValue(entities);
	}
	

	/** Gets the Sampler property. */
	public String getSampler() {
		return (String)getProperty("sampler").getValue();
	}

	/** Sets the Sampler property (for subclasses to call). */
	@SuppressWarnings("unchecked")
	protected void setSampler(String sampler) throws PropertyVetoException {
		Property<String> samplerProp = (Property<String>)getProperty("sampler");
		samplerProp.getSource("monitor programmatic").setValue(sampler);
	}

	/** Gets the GroupHeader property. */
	public String getGroupHeader() {
		return (String)getProperty("groupHeader").getValue();
	}

	/** Sets the GroupHeader property (for subclasses to call). */
	@SuppressWarnings("unchecked")
	protected void setGroupHeader(String groupHeader) throws PropertyVetoException {
		Property<String> groupHeaderProp = (Property<String>)getProperty("groupHeader");
		groupHeaderProp.getSource("monitor programmatic").setValue(groupHeader);
	}

	/*** Monitor States ***/
	/** Handles state changes. If the monitor is stopped then it fires onStop() then
	 * fires all listeners.*/
	@Override
	public final void onStateChange(State oldState, State newState, Object userData) {
		// onStop runs before the listeners hear of the change, on every entry to STOPPED whichever
		// path led there, e.g. stop() from WAITING or collect() finding STOPPING.
		if (newState.equals(State.STOPPED)) {
			try {
				onStop();
			} catch (Throwable t) {
				if (mLogger.isErrorEnabled())
					mLogger.error(getName() + " - Error calling onStop()", t);
			}
		}

		// Listeners are called in the order they were added, and one listener's exception is
		// logged without stopping the others.
		if (mListeners != null)
			for (int i = 0; i < mListeners.size(); i++) {
				try {
					mListeners.get(i).onMonitorStateChange(this, oldState, newState);
				} catch (Throwable t) {
					if (mLogger.isErrorEnabled())
						mLogger.error(getName() + " - Error calling listener", t);
				}
			} // Of for listeners
	} // Of onStateChange

	@Override
	public void addListener(MonitorListener listener) {
		// Guarded by the state lock so additions do not interleave with the stats and state
		// updates done under it.
		synchronized (mState.getStateChangeLock()) {
			if (mListeners == null) { mListeners = new ArrayList<MonitorListener>(); }
			mListeners.add(listener);
		} // Of synchronized
	} // Of addListener

	@Override
	public void removeListener(MonitorListener listener) {
		synchronized (mState.getStateChangeLock()) {
			if (mListeners != null) { mListeners.remove(listener); }
		}
	} // Of removeListener
	
	/**
	 * Takes the lock itself so callers without it can use it; timeout() calls it while already
	 * holding the lock, which Java's reentrant monitors allow.
	 */
	public void incrementNumIntervals() {
		synchronized (mState.getStateChangeLock()) {
			mStats.incrementNumIntervals();
		}
	}
	
	public void incrementNumAbortedIntervals() {
		synchronized (mState.getStateChangeLock()) {
			mStats.incrementNumAbortedIntervals();
		}
	}

	@Override
	public State getState() { return mState.getState(); }

	@Override
	public final void start() throws Exception {
		// Silently does nothing before initialize.
		if (!mInitialized) {
			return;
		}
		synchronized(mState.getStateChangeLock()) {
			// Only STOPPED starts the monitor. STOPPING throws IllegalStateException, and any
			// other state is left as it is, so start() on a running monitor is a no-op.
			switch (mState.getState()) {
				case STOPPING:
					throw new IllegalStateException("Monitor Stopping");

				case STOPPED:
					// onStart runs first: if it throws, the exception propagates, the state stays
					// STOPPED and no timer is scheduled.
					onStart();
					mStats.setStatsIntervals(getStatsIntervals());
					mState.changeStateNoThrow(State.WAITING);
					// Scheduled after the change to WAITING, so the first tick finds the monitor
					// waiting.
					startTimer();
					break;
			}
		} // Of synchronized
	} // Of start

	protected void onStart() throws Exception { }

	@Override
	public final void stop() {
		if (!mInitialized) {
			return;
		}
		synchronized(mState.getStateChangeLock()) {
			// The timer is cancelled in every state, so no further ticks arrive even when the stop
			// completes later.
			cancelTimer();

			switch (mState.getState()) {
				// Nothing is in progress, so the stop completes at once; both transitions are made
				// so listeners see STOPPING before STOPPED.
				case WAITING:
					mState.changeStateNoThrow(State.STOPPING);
					mState.changeStateNoThrow(State.STOPPED);
					break;

				// A step is in progress, so only STOPPING is set here; collect(), report(), the
				// done handlers or timeout() move it to STOPPED when they next check the state.
				case COLLECTING_QUEUE:
				case COLLECTING:
				case REPORTING_QUEUE:
				case REPORTING:
					mState.changeStateNoThrow(State.STOPPING);
					break;
			}
		}
	}

	protected void onStop() {}

	/**
	 * Called by the timer task on each tick, in three phases: under the lock it counts the
	 * interval and returns early unless the monitor is WAITING; outside the lock it calls
	 * onTimeout; then under the lock again it rechecks the state, because stop() may have run in
	 * between.
	 */
	public final void timeout() {
		// Use this block to increment NumIntervals and NumMissedIntervals, or to handle stopping.
		synchronized(mState.getStateChangeLock()) {
			// Counted on every tick, including missed ticks and ticks that finish a stop.
			incrementNumIntervals();

			switch (mState.getState()) {
				case STOPPING:
					mState.changeStateNoThrow(State.STOPPED);
					return;

				case STOPPED:
					// Should never happen
					return;

				// The previous cycle has not returned to WAITING, so this tick is reported to
				// listeners as missed and no new cycle starts; e.g. at a 60 second rate, a
				// collection taking 90 seconds makes the next tick a missed one.
				case COLLECTING_QUEUE:
				case COLLECTING:
				case REPORTING_QUEUE:
				case REPORTING:
					onMissedInterval();
					return;
			} //Of switch
		} // Of synchronized

		// Call onTimeout
		State newState;
		try {
			// A null result takes the normal path of queueing a collection; a throw counts as an
			// aborted interval and sends the monitor back to WAITING.
			newState = onTimeout();
			if (newState == null) {
				newState = State.COLLECTING_QUEUE;
			}
		} catch (Throwable t) {
			if (mLogger.isErrorEnabled())
				mLogger.error(getName() + " - Error in calling monitor onTimeout()", t);
			newState = State.WAITING;
			incrementNumAbortedIntervals();
		}

		// Handle result
		synchronized(mState.getStateChangeLock()) {
			// Only WAITING applies the result, through handleNewState; a STOPPING set by stop()
			// during onTimeout is completed here instead.
			switch (mState.getState()) {
				case WAITING:
					handleNewState("timeout()", newState, true);
					break;

				case STOPPING:
					mState.changeStateNoThrow(State.STOPPED);
					break;

				case COLLECTING_QUEUE:
				case COLLECTING:
				case REPORTING_QUEUE:
				case REPORTING:
					handleIllegalStateChange("timeout()", mState.getState(), newState, true);
					break;
			}	// Of switch
		} // Of synchronized
	} // Of timeout

	protected State onTimeout() { return null; }

	@Override
	public final void collect() {
		// Expected to be entered in COLLECTING_QUEUE, set by startNewCollection. STOPPING
		// completes a stop requested while the collection was queued, and the other states are
		// logged as illegal without throwing.
		synchronized(mState.getStateChangeLock()) {
			switch (mState.getState()) {
				case WAITING:
				case COLLECTING:
				case REPORTING_QUEUE:
				case REPORTING:
					// This should normally not happen unless called after stop was previously called
					handleIllegalStateChange("collect()", mState.getState(), State.COLLECTING, true);
					return;

				case STOPPING:
					mState.changeStateNoThrow(State.STOPPED);
					return;

				case STOPPED:
					// No need to do anything
					return;

				case COLLECTING_QUEUE:
					// Ok - to be expected
					mState.changeStateNoThrow(State.COLLECTING);
					break;
			} // Of switch
		} // Of synchronized
		
		State newState;
		try {
			// onCollect runs outside the lock; a null result means go on to reporting.
			newState = onCollect();
			if (newState == null)
				newState = State.REPORTING_QUEUE;
			mLastCollectError = null;
		} catch (Throwable t) {
			// Falls back to the exception class name when there is no message, so msg is never
			// null and the equals check below works.
			String msg;
			if (t.getMessage() == null) {
				msg = t.getClass().getSimpleName();
			}
			else
				msg = t.getMessage();
			
			// Logs a failure only when its text differs from the previous collect error, so the
			// same message failing every minute is logged once, until a success clears
			// mLastCollectError or the text changes.
			if (mLogger.isErrorEnabled() && !msg.equals(mLastCollectError))
				mLogger.error(getName() + " - Error in calling monitor onCollect() - " + msg);
			
			newState = State.WAITING;
			incrementNumAbortedIntervals();
			mLastCollectError = msg;
		}

		// Reacquires the lock; if stop() ran during onCollect, handleDoneCollecting finds STOPPING
		// and completes it instead of applying newState.
		handleDoneCollecting("collect()", newState, true);		
	}

	/** Called when collect is first fired. Throws an exception if interrupted.
	 * The return state must be one of WAITING, COLLECTING_QUEUE, REPORTING_QUEUE, STOPPING. Default is REPORTING_QUEUE. */
	protected State onCollect() throws Exception { return null; }

	/**
	 * Passes logOnly false, so calling this when the monitor is not COLLECTING throws
	 * IllegalStateException to the caller rather than only logging; null defaults to
	 * REPORTING_QUEUE as in collect().
	 */
	protected final void doneCollecting(State newState) {
		State state = newState;
		if (newState == null) { state = State.REPORTING_QUEUE; }
		handleDoneCollecting("doneCollecting()", state, false);
	}

	@Override
	public final void report() {
		// Mirrors collect(): expects REPORTING_QUEUE, set by startNewReporting, and completes a
		// pending stop on STOPPING.
		synchronized(mState.getStateChangeLock()) {
			switch (mState.getState()) {
				case WAITING:
				case COLLECTING_QUEUE:
				case COLLECTING:
				case REPORTING:
					// This should normally not happen unless called after stop was previously called
					handleIllegalStateChange("report()", mState.getState(), State.REPORTING, true);
					return;

				case STOPPING:
					mState.changeStateNoThrow(State.STOPPED);
					return;

				case STOPPED:
					// No need to do anything
					return;

				case REPORTING_QUEUE:
					// Ok - to be expected
					mState.changeStateNoThrow(State.REPORTING);
					break;
			} // of switch
		} // of synchronized

		State newState;
		try {
			// A null result ends the cycle, and the monitor waits for the next tick.
			newState = onReport();
			if (newState == null) {
				newState = State.WAITING;
			}
			mLastReportError = null;
		} catch (Throwable t) {
			String msg;
			if (t.getMessage() == null) {
				msg = t.getClass().getSimpleName();
			}
			else
				msg = t.getMessage();
			
			// Same repeat-suppression as collect(), keyed on mLastReportError.
			if (mLogger.isErrorEnabled() && !msg.equals(mLastReportError))
				mLogger.error(getName() + " - Error in calling monitor onReport() - " + msg);
			
			newState = State.WAITING;
			incrementNumAbortedIntervals();
			mLastReportError = msg;
		}

		handleDoneReporting("report()", newState, true);
	} // Of report
	
	/** Called when report is first fired. Throws an exception if interrupted. */
	protected State onReport() throws Exception {
		// Reports every view to every netprobe in its own managed-entity mappings, in view-name
		// order. A ServiceException for one target is collected and the loop goes on; any other
		// exception from reportView leaves the loop and propagates to report().
		if (mViewMap != null && mViewMap.size() > 0) {
			StringBuilder buf = new StringBuilder();
			boolean addSeparator = false;
			
			Iterator<String> it = mViewMap.keySet().iterator();
			while (it.hasNext()) {
				View view = mViewMap.get(it.next());
				
				Set<NetprobeManagedEntityMapping> mappings = view.getNetprobeManagedEntityMappings();
				if (mappings != null) {
					Iterator<NetprobeManagedEntityMapping> mappingIter = mappings.iterator();
					while (mappingIter.hasNext()) {
						NetprobeManagedEntityMapping mapping = mappingIter.next();
						
						NetProbeService netprobe = NetProbeService.getNetProbe(mapping.getNetprobeAlias());
						try {
							if (mLogger.isDebugEnabled())
								mLogger.debug(String.format("Report to %s for %s(%s): sampler %s, groupheader %s, managedEntity %s",
										      netprobe.getName(), view.getViewName(), view.getName(), view.getSampler(), view.getGroupHeader(), mapping.getManagedEntity()));

							reportView(view, netprobe, mapping.getManagedEntity());

						} catch (ServiceException e) {
							if (mLogger.isDebugEnabled())
								mLogger.debug(String.format("Exception when report to %s for %s(%s): %s",
										      netprobe.getName(), view.getViewName(), view.getName(), e.getMessage()));
							
							// Messages are appended only while the buffer is under 1024
							// characters, so it can pass that by one message: at 1000 characters a
							// 200-character message plus its separator makes 1201, and later ones
							// are dropped.
							if (buf.length() < 1024) {
								if (addSeparator) {
									// add a semicolon separator
									buf.append(";");
								} else {
									addSeparator = true;
								}
								buf.append(String.format("Exception when report to %s for %s(%s): %s",
								                         netprobe.getName(), view.getViewName(), view.getName(), e.getMessage()));
							} // Of if buf.length
						} // Of try...catch
					} // Of while mappingIter
				}
				
				// Each view's headlines and table are cleared after its mappings are processed,
				// even when some of them failed with ServiceException, so the data is sent at most
				// once and must be refilled before the next report.
				view.setHeadlines(null);
				view.setTableContent(null);
			} // Of while it
			
			// The joined messages become one exception, which report() records as the last report
			// error and counts as an aborted interval.
			if (buf.length() > 0) {
				throw new Exception(buf.toString());
			}
		}
		
		return State.WAITING;
	} // Of onReport
	
	/**
	 * Pushes one view to one managed entity. checkSignedIn runs first in every case, including for
	 * an inactive view. For an active view it removes the view when a reset is pending, makes sure
	 * the view exists, creates and updates each headline, then replaces the whole table.
	 */
	protected void reportView(View view, NetProbeService netprobe, String managedEntity) throws Exception {
		final String viewName = view.getViewName();
		final String sampler = view.getSampler();
		final String groupHeader = view.getGroupHeader();
		final Map<String, Object> headlines = view.getHeadlines();
		final Vector<Object> tableContent = view.getTableContent();
		
		netprobe.checkSignedIn(managedEntity, sampler);
		
		if (view.isActive()) {
			// An active view with no name is skipped with a warning, and nothing is sent for it.
			if (viewName == null || viewName.length() == 0) {
				if (mLogger.isWarnEnabled())
					mLogger.warn(getName() + " - View name is not specified");
				return;
			}

			// The reset flag is cleared only after removeView returns, so a removal that throws
			// leaves the reset pending for the next report.
			if (view.isReset()) {
				// Reset the view - currently this just removes it
				netprobe.removeView(managedEntity, sampler, groupHeader, viewName);
				view.setReset(false);
			}

			// If this is the first time we are putting this view, create it.
			netprobe.createViewIfNotExists(managedEntity,  sampler, groupHeader, viewName);

			Vector<Object> parameters = null;
			// put all the headlines into the view on the netprobe
			if (headlines != null && headlines.size() > 0) {
				Set<String> keys = headlines.keySet();
				Iterator<String> iter = keys.iterator();
				while (iter.hasNext()) {
					String headlineLabel = iter.next();
					// create headline if not exists
					netprobe.createHeadlineIfNotExists(managedEntity,  sampler, groupHeader, viewName, headlineLabel);

					// One parameter vector is reused as [label, value] for every headline, with
					// the value sent as its toString().
					if (parameters == null) {
						parameters = new Vector<Object>();
						parameters.addElement(headlineLabel);
						parameters.addElement(headlines.get(headlineLabel).toString());
					} else {
						parameters.setElementAt(headlineLabel, 0);
						parameters.setElementAt(headlines.get(headlineLabel).toString(), 1);
					}

					// update headline
					netprobe.updateHeadline(managedEntity,  sampler, groupHeader, viewName, parameters);						
				}
				// Drops the value slot so the vector holds one element, which the table step
				// overwrites with the table content.
				parameters.removeElementAt(1);
			}

			// update entire table contents
			if (tableContent != null) {
				// The table goes as a single-element vector holding the whole content, and is
				// skipped when the content is null.
				if (parameters == null) {
					parameters = new Vector<Object>();
					parameters.addElement(tableContent);
				} else {
					parameters.setElementAt(tableContent, 0);
				}

				// Replace the whole table all at once.
				netprobe.updateEntireTable(managedEntity,  sampler, groupHeader, viewName, parameters);
			}
		} else {
			// the view is inactive, remove any existing view on the netprobe
			netprobe.removeView(managedEntity, sampler, groupHeader, viewName);
		}		
	} // Of reportView

	protected final void doneReporting(State newState) {
		State state = newState;
		if (newState == null) { state = State.WAITING; }
		handleDoneReporting("doneReporting()", state, false);
	}

	/**
	 * Called from timeout() while the state lock is held; each listener's error is logged on its
	 * own.
	 */
	protected void onMissedInterval() {
		if (mListeners != null)
			for (int i = 0; i < mListeners.size(); i++) {
				try {
					mListeners.get(i).onMonitorMissedInterval(this);
				} catch (Throwable t) {
					if (mLogger.isErrorEnabled())
						mLogger.error(getName() + " - Error calling listener", t);
				}
			} // Of for listeners
	} // Of onMissedInterval

	/*** Helper Functions ***/
	private void startTimer() {
		// A sampling rate of 0 or below schedules nothing, leaving the monitor WAITING with no
		// ticks. The rate is in seconds: 60 gives a 60000 ms period and a random first delay in
		// [0, 60000) ms, raised to at least 1000 ms, which spreads out first ticks. Timer is one
		// daemon java.util.Timer shared by every BaseMonitor, so all their timeout() calls run one
		// after another on its single thread.
		if(getSamplingRate() > 0) {
			mTimerTask = new TimerTask() {
				public void run(){ timeout(); }
			};

			long timeout = TimeUnit.MILLISECONDS.convert(getSamplingRate(), TimeUnit.SECONDS);
			long delay = (long)(Math.random() * timeout);
			// Wait at least 1 second before calling run the first time
			if (delay < 1000) {
				delay = 1000;
			}
			Timer.scheduleAtFixedRate(mTimerTask, delay, timeout);
		}
	} // Of startTimer

	/**
	 * Cancelling stops future runs; a run already executing finishes.
	 */
	private void cancelTimer() {
		if (mTimerTask != null)
			mTimerTask.cancel();
	} // Of cancelTimer

	/**
	 * The queue state is set before handing off because collect() only proceeds from
	 * COLLECTING_QUEUE. With no context, collect() runs at once on this thread while the caller's
	 * lock is still held, so a whole cycle can run nested inside timeout().
	 */
	private void startNewCollection() {
		mState.changeStateNoThrow(State.COLLECTING_QUEUE);
		if (mCollectingContext == null) {
			collect();
		} else {
			mCollectingContext.executeCollection(this);
		}
	} // Of startNewCollection

	/**
	 * Same pattern as startNewCollection, for report() and REPORTING_QUEUE.
	 */
	private void startNewReporting() {
		mState.changeStateNoThrow(State.REPORTING_QUEUE);
		if (mReportingContext == null) {
			report();
		} else {
			mReportingContext.executeReporting(this);
		}
	} // Of startNewReporting
	
	/**
	 * Applies the result only from COLLECTING. STOPPING means stop() ran during the collection, so
	 * it is finished here as STOPPED and newState is dropped.
	 */
	private void handleDoneCollecting(String source, State newState, boolean logOnly) {
		synchronized (mState.getStateChangeLock()) {
			switch (mState.getState()) {
				// Only allow from collecting
				case WAITING:
				case COLLECTING_QUEUE:
				case REPORTING_QUEUE:
				case REPORTING:
					// This should normally not happen unless done() called, then timeout()
					handleIllegalStateChange(source, mState.getState(), newState, logOnly);
					break;
	
				case STOPPING:
					mState.changeStateNoThrow(State.STOPPED);
					break;
	
				case COLLECTING:
					handleNewState(source, newState, logOnly);
					break;
			}
		} // Of synchronized
	} // Of handleDoneCollecting
	
	private void handleDoneReporting(String source, State newState, boolean logOnly) {
		synchronized (mState.getStateChangeLock()) {
			switch (mState.getState()) {
				// Only allow from reporting
				case WAITING:
				case COLLECTING_QUEUE:
				case COLLECTING:
				case REPORTING_QUEUE:
					// This should normally not happen unless done() called, then timeout()
					handleIllegalStateChange(source, mState.getState(), newState, logOnly);
					break;
	
				case STOPPING:
					mState.changeStateNoThrow(State.STOPPED);
					break;
	
				case REPORTING:
					handleNewState(source, newState, logOnly);
					break;
			}
		} // Of synchronized
	} // Of handleDoneReporting
	
	/**
	 * Maps a requested next state to an action: WAITING just waits, STOPPED or STOPPING cancel the
	 * timer and stop fully, a queue state starts that step, and COLLECTING or REPORTING are
	 * accepted only as a no-op when already in that state. E.g. onCollect returning COLLECTING
	 * leaves the monitor collecting, which doneCollecting can then finish.
	 */
	private void handleNewState(String source, State newState, boolean logOnly) {
		switch (newState) {
			case WAITING: mState.changeStateNoThrow(State.WAITING);
				break;

			case STOPPED:
			case STOPPING:
				// Cancels the timer here because this stop comes from a step's result rather than
				// through stop().
				cancelTimer();
				mState.changeStateNoThrow(State.STOPPING);
				mState.changeStateNoThrow(State.STOPPED);
				break;

			case COLLECTING_QUEUE:
				startNewCollection();
				break;

			case COLLECTING:
				// If newState and oldState are the same do nothing, otherwise default to handleIllegalStateChange
				if (!mState.getState().equals(State.COLLECTING)) {
					handleIllegalStateChange(source, mState.getState(), newState, logOnly);
				}
				break;

			case REPORTING_QUEUE:
				startNewReporting();
				break;

			case REPORTING:
				if (!mState.getState().equals(State.REPORTING)) {
					handleIllegalStateChange(source, mState.getState(), newState, logOnly);
				}
				break;
		}
	} // Of handleNewState
	
	/**
	 * Defines the built-in properties, each with a default and sources named monitor jmx, monitor
	 * properties file and monitor programmatic, numbered 60, 70 and 80; the file source reads the
	 * same key from the monitor's Properties. Then creates one view per alias declared in those
	 * Properties.
	 */
	private void initializeProperties() {
		Properties monitorProps = mConfig.getProperties();
		
		addProperty(new Property<Integer>("samplingRate", 60, true,
			new PropertySource[] {
			     new PropertySource<Integer>("monitor jmx", 60, false,
			            ValueOfConverter.getConverter(Integer.class)),
			     new MapPropertySource<Integer>("monitor properties file", "samplingRate", monitorProps, 70,
			            ValueOfConverter.getConverter(Integer.class)),
			     new PropertySource<Integer>("monitor programmatic", 80, false,
			    	ValueOfConverter.getConverter(Integer.class))
		}));
		// The floor is read once here, and a null new value is not checked. With a floor of 30, 10
		// is rejected by the floor check; with a floor of 1, 0 and negatives also fail the floor
		// check, so the positivity check matters only for a floor of 0 or below.
		final int samplingRateFloor = getSamplingRateFloor();
		getProperty("samplingRate").addVetoableListener(new VetoablePropertySourceChangeListener<Integer>() {
			public void vetoablePropertySourceChanged(PropertySourceChangeEvent<Integer> event) throws PropertyVetoException {
				if (event.getNewValue() != null) {
					if (event.getNewValue().intValue() < samplingRateFloor) {
						throw new PropertyVetoException(event,
							"Property samplingRate must be greater than or equal to " + samplingRateFloor);
					} else if (event.getNewValue().intValue() <= 0) {
						throw new PropertyVetoException(event,
							"Property samplingRate must be greater than 0");
					}
				}
			}
		});

		// The default of 0 turns off the rolling-average stats in getStatSnapshot.
		addProperty(new Property<Integer>("statsIntervals", 0, true,
			new PropertySource[] {
			     new PropertySource<Integer>("monitor jmx", 60, false,
			            ValueOfConverter.getConverter(Integer.class)),
			     new MapPropertySource<Integer>("monitor properties file", "statsIntervals", monitorProps, 70,
			            ValueOfConverter.getConverter(Integer.class)),
			     new PropertySource<Integer>("monitor programmatic", 80, false,
			    	ValueOfConverter.getConverter(Integer.class))
		}));
		getProperty("statsIntervals").addVetoableListener(new VetoablePropertySourceChangeListener<Integer>() {
			public void vetoablePropertySourceChanged(PropertySourceChangeEvent<Integer> event) throws PropertyVetoException {
				if (event.getNewValue() != null && event.getNewValue().intValue() < 0) {
					throw new PropertyVetoException(event,
						"Property statsIntervals must be greater than or equal to 0");
				}
			}
		});

		// autoStart has no jmx source and no veto listener.
		addProperty(new Property<Boolean>("autoStart", true, true,
			new PropertySource[] {
			     new MapPropertySource<Boolean>("monitor properties file", "autoStart", monitorProps, 70,
			            ValueOfConverter.getConverter(Boolean.class)),
			     new PropertySource<Boolean>("monitor programmatic", 80, false,
			            ValueOfConverter.getConverter(Boolean.class))
		}));

		// Default 500; the veto below rejects 0 and negatives.
		addProperty(new Property<Integer>("pageSize", 500, true,
			    new PropertySource[] {
	            new PropertySource<Integer>("monitor jmx", 60, false,
	            		           ValueOfConverter.getConverter(Integer.class)),
				new MapPropertySource<Integer>("monitor properties file", "pageSize",
					getConfig().getProperties(), 70,
					               ValueOfConverter.getConverter(Integer.class)),
				new PropertySource<Integer>("monitor programmatic", 80, false,
					               ValueOfConverter.getConverter(Integer.class))
			    }));
		getProperty("pageSize").addVetoableListener(new VetoablePropertySourceChangeListener<Integer>() {
			public void vetoablePropertySourceChanged(PropertySourceChangeEvent<Integer> event) throws PropertyVetoException {
				if (event.getNewValue() != null && event.getNewValue().intValue() <= 0) {
					throw new PropertyVetoException(event, "Property pageSize must be greater than 0");
				}
			}
		});

		// One map, marking monitor jmx as the writeable source, is shared by the three string
		// properties below.
		HashMap<String, Object> userData = new HashMap<String, Object>();
		userData.put("writeableSource", "monitor jmx"); 

		Property<String> p = new Property<String>("sampler", "SolaceSampler", true, new PropertySource[] {
				            new PropertySource<String>("monitor jmx", 60, false),
				            new MapPropertySource<String>("monitor properties file", "sampler", monitorProps, 70),
				            new PropertySource<String>("monitor programmatic", 80, false)
				        });
		p.addVetoableListener(SolGeneosAgent.PeriodInNameVeto);
		p.setUserDataMap(userData);
		// Combine with the agent-level property of the same name
		SolGeneosAgent.concatStringPropertySources((Property<String>)SolGeneosAgent.onlyInstance.getPropertyMap().get("sampler"), p);
		addProperty(p);
		
		p = new Property<String>("managedEntities", null, true, new PropertySource[] {
			            new PropertySource<String>("monitor jmx", 60, false),
			            new MapPropertySource<String>("monitor properties file", "managedEntities", monitorProps, 70),
			            new PropertySource<String>("monitor programmatic", 80, false)
		        });
		p.addVetoableListener(SolGeneosAgent.PeriodInNameVeto);
		p.setUserDataMap(userData);
		// Combine with the agent-level property of the same name
		SolGeneosAgent.concatStringPropertySources((Property<String>)SolGeneosAgent.onlyInstance.getPropertyMap().get("managedEntities"), p);
		addProperty(p);

		p = new Property<String>("groupHeader", "SolOS", true, new PropertySource[] {
					    new PropertySource<String>("monitor jmx", 60, false),
					    new MapPropertySource<String>("monitor properties file", "groupHeader", monitorProps, 70),
					    new PropertySource<String>("monitor programmatic", 80, false)
		});
		p.addVetoableListener(SolGeneosAgent.PeriodInNameVeto);
		p.setUserDataMap(userData);
		// Combine with the agent-level property of the same name
		SolGeneosAgent.concatStringPropertySources((Property<String>)SolGeneosAgent.onlyInstance.getPropertyMap().get("groupHeader"), p);
		addProperty(p);

		// Collects view aliases from property names of the form view.<alias>.<key>; only the view
		// prefix and a count of three dot-separated tokens are checked. E.g.
		// view.queues.viewClassName and any other view.queues.<key> yield the alias queues, which
		// is set up once.
		ArrayList<String> viewAliases = new ArrayList<String>();
		Enumeration<?> enumeration = monitorProps.propertyNames();
		while (enumeration.hasMoreElements()) {
			String name = (String) enumeration.nextElement();
			if (name.startsWith("view")) {
				String[] tokens = name.split("\\.");
				if (tokens.length == 3) {
					if (!viewAliases.contains(tokens[1])) {
						viewAliases.add(tokens[1]);
						
						// pull out the viewClassName property
						String viewClassName = monitorProps.getProperty("view."+tokens[1]+"."+"viewClassName");
			            // With a viewClassName, the class is loaded through the agent's monitor
			            // class loader and built with its (String, Monitor, boolean) constructor,
			            // passing the alias, this monitor and true; any failure is logged and no
			            // view is added for that alias. Without one, a BaseView is built with
			            // reset true.
			            if (viewClassName != null && viewClassName.length() > 0) {
			            	try {
			            		Class<?> theClass =
			                        SolGeneosAgent.onlyInstance.getMonitorClassLoader().loadClass(viewClassName);
			                    Class<?>[] paramClassArray1 = {String.class, Monitor.class, boolean.class};
			                    java.lang.Object[] paramValueArray1 = {tokens[1], this, true};
			                    Constructor<?> theConstructor = theClass.getConstructor(paramClassArray1);
			                    java.lang.Object theInstance = theConstructor.newInstance(paramValueArray1);
			                    
			                    addView((View)theInstance);
			            	} catch (Throwable t) {
			            		if (mLogger.isErrorEnabled())
			            			mLogger.error(String.format("Error initilizing monitor \"%s\" - %s", getName(), t));
			            	}
			            } else {
			            	addView(new BaseView(tokens[1], this, true));
			            }
					} // Of if aliases contains
				} // Of if tokens.length
			} // Of if name.startWith
		} // Of while enumeration hasMoreElements
	} // Of initializeProperties
	
	/** Handles an illegal state change (error if logOnly is set, otherwise throw exception). */
	private void handleIllegalStateChange(String source, State oldState, State newState, boolean logOnly) {
		// With logOnly the monitor stays in its current state; otherwise the IllegalStateException
		// reaches the caller, which only the doneCollecting and doneReporting paths request.
		String message = String.format("Illegal State Change from %s to %s in %s", oldState, newState, source);
		if (mLogger.isErrorEnabled()) { mLogger.error(message); }
		if (!logOnly) { throw new IllegalStateException(message); }
	}

	protected ExecutionContext getCollectingContext() { return mCollectingContext; }

	/**
	 * Setting null makes startNewCollection call collect() directly on the current thread. A value
	 * set before initialize() is overwritten by its default assignment.
	 */
	protected void setCollectingContext(ExecutionContext mCollectingContext) { this.mCollectingContext = mCollectingContext; }

	protected ExecutionContext getReportingContext() { return mReportingContext; }

	protected void setReportingContext(ExecutionContext mReportingContext) { this.mReportingContext = mReportingContext; }

	protected boolean isInitialized() {
		return mInitialized;
	}
	
	/** Adds a view to this monitor. */
	protected void addView(View view) {
		// A view with an existing name replaces the earlier one in the map. Its properties are
		// copied into the monitor's map, replacing any with the same id.
		if (mViewMap == null) {
			mViewMap = new TreeMap<String, View>();
		}
		
		mViewMap.put(view.getName(), view);
		mProperties.putAll(view.getPropertyMap());
	}

	/* Adds a default view to this monitor given the alias name. */
	protected void addView(String viewAliasName, boolean reset) {
		BaseView view = new BaseView(viewAliasName, this, reset);
		addView(view);
	}

	/* Adds a default view to this monitor given the alias name. */
	protected void addView(String viewAliasName) {
		// Reset defaults to false here; views declared in the properties file are created with
		// true instead.
		addView(viewAliasName, false);
	}

	/** Removes the view from this monitor. */
	protected View removeView(String viewAliasName) {
		// Returns the removed view, or null when there are no views or none under that name; the
		// properties addView copied in stay in the property map.
		if (mViewMap != null)
			return mViewMap.remove(viewAliasName);
		return null;
	}

	protected TreeMap<String, View> getViewMap() {
		return mViewMap;
	}
	
	/** Gets the minimum sampling rate (in seconds). */
	protected int getSamplingRateFloor() {
		// Floor in seconds: 1 in the agent's dev mode, otherwise 30. Subclasses may override it,
		// and it is read once, when the samplingRate veto is built.
		if (SolGeneosAgent.onlyInstance.isDevMode()) {
			return 1;
		}

		return 30;
	}

	public Log getLogger() {
		return mLogger;
	}
	
}
