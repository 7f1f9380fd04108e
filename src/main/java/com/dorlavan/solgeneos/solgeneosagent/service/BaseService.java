/*
 * Provides the shared lifecycle, state tracking and base statistics for services. initialize sets
 * up the logger and an empty property map, and creates a StateService that starts in INITIALIZING
 * and is given this object. It then calls onPreInitialize, where subclasses call addProperty,
 * initializes each property, calls onPostInitialize, and registers the service for JMX. goUp,
 * goDown and shutdown change state under the StateService's state-change lock. getStatSnapshot and
 * resetStats take the same lock, so the base stats are read and reset consistently.
 */
package com.dorlavan.solgeneos.solgeneosagent.service;

import com.dorlavan.common.property.Property;
import com.dorlavan.solgeneos.solgeneosagent.SolGeneosAgent;
import com.dorlavan.solgeneos.solgeneosagent.stats.Stat;
import com.dorlavan.solgeneos.solgeneosagent.stats.StatDef;
import com.dorlavan.solgeneos.solgeneosagent.stats.impl.StatImpl;
import com.dorlavan.solgeneos.solgeneosagent.util.logging.LoggingContext;
import com.dorlavan.solgeneos.solgeneosagent.util.state.StateChangeListener;
import com.dorlavan.solgeneos.solgeneosagent.util.state.StateService;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base Service implementation class
 */
public abstract class BaseService implements Service, StateChangeListener<Service.State>
{
	public static final String SERVICE_JMX_SOURCE = "service jmx";
	public static final int SERVICE_JMX_PRIORITY = 10;

	/**
	 * Set only at the very end of initialize; resetStats does nothing until then.
	 */
	protected boolean mInitialized = false;
	protected StateService<State> mState = null;
	/**
	 * Time in milliseconds at which the current state was entered; the time-in-state stat is the
	 * current time minus this value.
	 */
	protected long mStartTimeInState = 0L;
	/**
	 * Last recorded error text: goUp sets it to empty, goDown overwrites it on every call, and
	 * shutdown sets it once.
	 */
	protected String mErrorStr = "";
	protected long mTimesDown = 0L;
	protected Log mLogger = null;
	/**
	 * Keyed by property id; the TreeMap keeps the ids sorted for iteration and for the debug log.
	 */
	protected TreeMap<String, Property<?>> mProperties = null;

	/**
	 * Constructor
	 */
	protected BaseService()
	{
	}

	public String getJMXMBeanClassname()
	{
		return "com.dorlavan.solgeneos.solgeneosagent.jmx.impl.ServiceMBeanImpl";
	}
	
	@Override
	public String getType()
	{
		return "";
	}
	
	/**
	 * @see Service#initialize()
	 */
	@Override
	public final void initialize()
	{
		// Record logger
		mLogger = LogFactory.getLog(getClass());
		
		// Log initialization
		if (mLogger.isInfoEnabled())
			mLogger.info("Initializing " + getType() + ": " + getName());
		
		// Initial state and state change logging context		
		mState = new StateService<Service.State>(Service.State.INITIALIZING, this);
		mState.setLoggingContext(new LoggingContext()
		{	
			@Override
			public Log getLog()
			{
				// Use the service's log instance for any state warnings
				return mLogger;
			}
			
			@Override
			public String formatLog(String msg)
			{
				// Don't alter the logged message
				return msg;
			}
		});
		
		// Record initial start time
		mStartTimeInState = System.currentTimeMillis();
		
		// Initialize runtime state
		mErrorStr = "";

		// Initialize config
		mProperties = new TreeMap<String, Property<?>>();
		
		// Any throwable from the hooks puts the service into SHUTDOWN instead of propagating, and
		// registration below still runs.
		try
		{
			// Pre-initialize - do service specific initialization
			onPreInitialize();
			
			// Initialize properties
			Iterator<Property<?>> it = mProperties.values().iterator();
			while (it.hasNext()) {
				final Property<?> p = it.next();
				// A failing property is logged and skipped, so the remaining properties are still
				// initialized.
				try {
					p.initialize();
				} catch (Throwable t) {
					if (mLogger.isErrorEnabled())
						mLogger.error(getType() + ": " + getName() + " - Error initializing property \"" + p.getId() + "\" - " + t.getMessage());
				}
			}
		
			// Post-initialize - do service specific initialization 
			onPostInitialize();
		}
		catch (Throwable t)
		{
			shutdown("Error initializing service", t);
		}
		
		if (mLogger.isDebugEnabled())
			mLogger.debug(mProperties);
		
		String serviceName;
		// Example: an empty type with the name "ApplianceService" gives "ApplianceService", while
		// the type "appliance" gives "appliance(ApplianceService)".
		if (getType() == null || getType().length() == 0) {
			serviceName = getName();
		}
		else {
			serviceName = getType() + "(" + getName() + ")";
		}
		
		// Register in Service MBean
		SolGeneosAgent.onlyInstance.register(this, String.format("service=%s", serviceName), getJMXMBeanClassname());
		
		// Set after registration, even if initialization moved the service to SHUTDOWN.
		mInitialized  = true;
	}
			
	protected void onPreInitialize() throws Exception {}
	protected void onPostInitialize() throws Exception {}
	
	/**
	 * @see Service#getName()
	 */
	@Override
	public String getName()
	{
		return getClass().getSimpleName();
	}
	
	/**
	 * Returns the current state of the service.
	 */
	public final State getState()
	{
		return mState.getState();
	}
	
	public Log getLogger()
	{
		return mLogger;
	}
		
	protected void addProperty(Property<?> property)
	{
		// A property whose id is already present replaces the earlier one. Properties added after
		// the initialize loop, such as in onPostInitialize, are never initialized.
		mProperties.put(property.getId(), property);
	}
	
	/**
	 * @see StateChangeListener#onStateChange(Object, Object, Object)
	 */
	@Override
	public void onStateChange(State oldState, State newState, Object userData)
	{
		// Record start time
		mStartTimeInState = System.currentTimeMillis();
		
		// Increment down times counter
		if (newState.equals(State.DOWN))
			++mTimesDown;
	}
	
	/**
	 * @see Service#getStatSnapshot(Map)
	 */
	@Override
	public final void getStatSnapshot(Map<String, Stat> stats)
	{
		// Synchoronize for consistent snapshot
		synchronized(mState.getStateChangeLock())
		{
			// State stat
			Stat stat = new StatImpl(StatDef.STATE_STAT_DEF, mState.getState().toString());
			// Holding the lock keeps a state change from landing between reading the state and
			// reading its start time.
			stats.put(StatDef.STATE_STAT_DEF.getName(), stat);
			
			// Time in state stat
			stat = new StatImpl(StatDef.TIME_IN_STATE_STAT_DEF, (System.currentTimeMillis() - mStartTimeInState));
			// Example: a state entered at 1,000 ms and snapshotted at 4,500 ms reports 3,500.
			stats.put(StatDef.TIME_IN_STATE_STAT_DEF.getName(), stat);
			
			// Last error stat
			stat = new StatImpl(StatDef.LAST_ERROR_STAT_DEF, mErrorStr);
			stats.put(StatDef.LAST_ERROR_STAT_DEF.getName(), stat);
			
			// Times down stat
			stat = new StatImpl(StatDef.TIMES_DOWN_STAT_DEF, mTimesDown);
			stats.put(StatDef.TIMES_DOWN_STAT_DEF.getName(), stat);
			
			// If the subclass hook fails, the failure is logged and the four base stats already
			// put in the map remain.
			try
			{
				// Allow service specific stats
				onStatsSnapshot(stats);
			}
			catch (Throwable t)
			{
				if (mLogger.isErrorEnabled())
					mLogger.error(getType() + ": " + getName() + " - Error getting stats snapshot", t);
			}
		}
	}
	
	protected void onStatsSnapshot(Map<String, Stat> stats) {}
	
	/**
	 * @see Service#resetStats()
	 */
	@Override
	public final void resetStats()
	{
		// Before initialize, mState is null, so this guard keeps the synchronized block below from
		// dereferencing it.
		if (!mInitialized) return;
		
		// Synchronize against stats snapshotting
		synchronized(mState.getStateChangeLock())
		{
			// Reset Base stats
			mTimesDown = 0L;
			
			try {
				// Reset service implementation stats
				onResetStats();
			}
			catch (Throwable t)
			{
				if (mLogger.isErrorEnabled())
					mLogger.error(getType() + ": " + getName() + " - Error resetting stats", t);			
			}
		}
	}
	
	protected void onResetStats() {}
	
	public Property<?> getProperty(String name)
	{
		return mProperties.get(name);
	}
	
	@Override
	public final Map<String,Property<?>> getPropertyMap()
	{
		// Returns the field itself rather than a copy, so changes made by callers alter this
		// service's properties.
		return mProperties;
	}
	
	/**
	 * @throws ServiceShutdownException if the service is shut down
	 */
	public void checkServiceShutdown() throws ServiceShutdownException
	{
		synchronized(mState.getStateChangeLock())
		{
			// The check and the read of mErrorStr share the lock, so the state cannot change
			// between them.
			if (mState.getState().equals(Service.State.SHUTDOWN)) {
				throw new ServiceShutdownException(getName(), mErrorStr);
			}
		}
	}

	protected void goUp()
	{
		synchronized(mState.getStateChangeLock())
		{
			if (!mState.getState().equals(Service.State.UP)) {
				// The error is cleared only on an actual transition to UP; repeated calls while UP
				// change nothing.
				mState.changeStateNoThrow(Service.State.UP);
				setErrorString(null, null);
				
				if (mLogger.isInfoEnabled())
					mLogger.info(getType() + ": " + getName() + " up");
			}
		}
	}
	
	protected void goDown(String msg, Throwable t)
	{
		synchronized(mState.getStateChangeLock())
		{
			// The error is recorded on every call, even when already DOWN, so the latest failure
			// is kept; the transition and the log entry happen only once.
			setErrorString(msg, t);
			if (!mState.getState().equals(Service.State.DOWN)) {
				mState.changeStateNoThrow(Service.State.DOWN);
				
				if (mLogger.isErrorEnabled())
					mLogger.error(getType() + ": " + getName() + " down - " + mErrorStr);
			}
		}
	}
	
	protected void shutdown(String msg, Throwable t)
	{
		synchronized(mState.getStateChangeLock())
		{
			// Unlike goDown, the first shutdown error is kept, and later calls change nothing.
			if (!mState.getState().equals(Service.State.SHUTDOWN)) {
				mState.changeStateNoThrow(Service.State.SHUTDOWN);
				setErrorString(msg, t);
				
				if (mLogger.isErrorEnabled())
					mLogger.error(getType() + ": " + getName() + " - " + mErrorStr);
			}
		}
	}
	
	protected void setErrorString(String msg, Throwable t)
	{
		// Example: "Error initializing service" with the exception message "timeout" gives "Error
		// initializing service - timeout". A null msg with a message-less NullPointerException
		// gives "NullPointerException", and both null gives an empty string.
		StringBuilder bldr = new StringBuilder();
		if (msg != null)
			bldr.append(msg);

		if (t != null)
		{
			if (msg != null)
				bldr.append(" - ");

			if (t.getMessage() == null)
				bldr.append(t.getClass().getSimpleName());
			else
				bldr.append(t.getMessage());
		}
		mErrorStr = bldr.toString();
	}
}
