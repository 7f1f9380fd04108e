/*
 * Connects the agent to one NetProbe over XML-RPC and tracks whether that probe is reachable. Each
 * instance registers itself by name in a static registry when built. onPreInitialize defines the
 * endpoint, heartbeat and reply-timeout properties; onPostInitialize then builds the client from
 * them, starts a periodic timer and marks the service up. Requests are sent through execute, which
 * waits for a reply, moves the service up or down by the outcome, and throws on failure. Timer
 * ticks put the instance on a shared queue; a single daemon thread drains it and sends
 * asynchronous heartbeats for every cached sampler, whose replies return through handleResult and
 * handleError. The service state and the sampler cache are changed under the state-change lock.
 */
package com.dorlavan.solgeneos.solgeneosagent.service.netprobe;

import com.dorlavan.common.property.Property;
import com.dorlavan.common.property.PropertySource;
import com.dorlavan.common.property.PropertySourceChangeEvent;
import com.dorlavan.common.property.PropertyVetoException;
import com.dorlavan.common.property.VetoablePropertySourceChangeListener;
import com.dorlavan.common.property.impl.MapPropertySource;
import com.dorlavan.common.property.impl.ValueOfConverter;
import com.dorlavan.solgeneos.solgeneosagent.service.BaseService;
import com.dorlavan.solgeneos.solgeneosagent.service.Service;
import com.dorlavan.solgeneos.solgeneosagent.service.ServiceDownException;
import com.dorlavan.solgeneos.solgeneosagent.service.ServiceException;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.AsyncCallback;
import org.apache.xmlrpc.client.TimingOutCallback;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * Implements AsyncCallback so that replies to the asynchronous heartbeats sent by
 * executeAsyncHeartbeat come back to handleResult and handleError on this same instance.
 */
public final class NetProbeService extends BaseService implements AsyncCallback {

    private static final Log Logger = LogFactory.getLog(NetProbeService.class);

    /**
     * A managed-entity and sampler pair that has been signed on; mSamplers keys it as
     * "entity.sampler" and the heartbeat and re-sign-on loops read both parts back from it.
     */
    private class Sampler {

        private String mManagedEntity;
        private String mSampler;

        public Sampler(final String managedEntity, final String sampler) {
            mManagedEntity = managedEntity;
            mSampler = sampler;
        }

        public String getManagedEntity() {
            return mManagedEntity;
        }

        public String getSampler() {
            return mSampler;
        }
    }

    /**
     * Registry of every constructed instance by name, filled by addNetProbe and read by
     * getNetProbe; the first instance registered under a name keeps it.
     */
    private static final TreeMap<String, NetProbeService> NetProbes
            = new TreeMap<String, NetProbeService>();

    /**
     * Unbounded hand-off from the timer to HeartbeatThread, so the shared Timer thread only
     * enqueues and never waits on the network or on a state lock; one instance can be queued more
     * than once if the thread falls behind.
     */
    private static LinkedBlockingQueue<NetProbeService> HeartbeatQueue
            = new LinkedBlockingQueue<NetProbeService>();

    /**
     * Created and started while the class is being initialized, so it runs before any instance
     * exists and serves all of them.
     */
    private final static Thread HeartbeatThread = initializeHeartbeatThread();

    /**
     * The property prefix used for netprobes in the agent properties file.
     */
    public static final String NETPROBE_PROPERTY_PREFIX = "netprobe";

    /**
     * The NetProbe IP address property name suffix.
     *
     * @see #getPropertyName(String)
     */
    public static final String NETPROBE_IP_ADDRESS_PROPERTY_NAME = "endpoint";

    /**
     * The default NetProbe heartbeat time (in seconds) property name suffix.
     *
     * @see #getPropertyName(String)
     */
    public static final String NETPROBE_HEARTBEAT_PROPERTY_NAME = "heartbeat";

    /**
     * The NetProbe reply timeout (in seconds) property name suffix.
     *
     * @see #getPropertyName(String)
     */
    public static final String NETPROBE_REPLY_TIMEOUT_PROPERTY_NAME = "replyTimeout";

    /**
     * Loops forever: take blocks until some instance is queued, then runs its heartbeat. Every
     * Throwable is caught so that one failing probe cannot end the thread. If take itself fails,
     * netProbe is still null and nothing is logged.
     */
    private static Thread initializeHeartbeatThread() {
        final Thread t = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    NetProbeService netProbe = null;
                    try {
                        netProbe = HeartbeatQueue.take();
                        netProbe.executeAsyncHeartbeat();
                    } catch (final Throwable t) {
                        if (netProbe != null
                                && netProbe.getLogger().isErrorEnabled()) {
                            netProbe.getLogger()
                                    .error("Error in netprobe heartbeat thread", t);
                        }
                    }
                }
            }

        }, "NetProbe HeartBeat Thread");

        // A daemon thread, so this endless loop does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * A duplicate name is logged and the new instance is left out of the registry; its constructor
     * still completes, so that object exists but getNetProbe never returns it.
     */
    private static void addNetProbe(final NetProbeService netProbe) {
        if (Logger.isInfoEnabled()) {
            Logger.info("Adding NetProbe " + "\"" + netProbe.getName() + "\"");
        }

        if (NetProbes.get(netProbe.getName()) != null) {
            // Can't duplicate netprobe names
            if (Logger.isErrorEnabled()) {
                Logger.error("Duplicate NetProbe " + "\""
                        + netProbe.getName() + "\"");
            }
        } else {
            NetProbes.put(netProbe.getName(), netProbe);
        }
    }

    /**
     * Throws IllegalStateException in two separate cases, an empty registry and an unknown name,
     * so the message tells which one happened.
     */
    public static NetProbeService getNetProbe(final String name) {
        if (NetProbes.size() == 0) {
            throw new IllegalStateException("No NetProbes Configured");
        }
        final NetProbeService netProbe = NetProbes.get(name);
        if (netProbe == null) {
            throw new IllegalStateException("Unknown NetProbe: " + name);
        }
        return netProbe;
    }

    /**
     * One timer thread shared by every instance; each instance schedules its own TimerTask on it
     * in startHeartbeat. Created as a daemon so it does not block JVM exit.
     */
    public static final Timer Timer
            = new Timer("Heartbeat Timer", true);

    // --- non-static instance fields (members) ---

    // A locally unique name for this NetProbe connection
    private String mName;

    /**
     * Holds the agent properties file values; the endpoint, heartbeat and replyTimeout properties
     * read their entries from it under the keys built by getPropertyName.
     */
    private Properties mConfigProps;

    /**
     * Null until onPostInitialize runs, so execute, getClient and the heartbeat can only be used
     * after initialization.
     */
    private XmlRpcClient mClient;

    /**
     * Signed-on samplers keyed "entity.sampler". It is emptied by goUp on each change into UP and
     * by a gateway-not-connected error (code 203), after which checkSignedIn signs each sampler on
     * again.
     */
    private HashMap<String, Sampler> mSamplers;

    /**
     * The heartbeat task that is currently scheduled; each startHeartbeat call replaces it.
     */
    private TimerTask mTimerTask;

    /**
     * Registers the instance at once, before any property exists, so the name must be unique
     * across all instances.
     */
    public NetProbeService(final String name, final Properties configProps) {
        mName = name;
        mConfigProps = configProps;
        mClient = null;
        mSamplers = new HashMap<String, Sampler>();
        mTimerTask = null;
        addNetProbe(this);
    }

    @Override
    public String getJMXMBeanClassname() {
        return "com.dorlavan.solgeneos.solgeneosagent.jmx.impl.NetProbeServiceMBeanImpl";
    }

    // --- getter/setters ---

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getType() {
        return "NetProbe";
    }

    /**
     * Defines the three properties. The endpoint has no default and is read only from the
     * properties file. The heartbeat (60 s by default) and replyTimeout (30 s by default) can also
     * come from the JMX source, at SERVICE_JMX_PRIORITY against priority 100 for the file. For an
     * instance named "np1", the file keys are "netprobe.np1.endpoint", "netprobe.np1.heartbeat"
     * and "netprobe.np1.replyTimeout".
     */
    @Override
    protected void onPreInitialize()
            throws Exception {
        // adds the endpoint property
        addProperty(new Property<String>(NETPROBE_IP_ADDRESS_PROPERTY_NAME,
                null, true,
                new PropertySource[]{
                new MapPropertySource(
                        "agent properties file",
                        getPropertyName(NETPROBE_IP_ADDRESS_PROPERTY_NAME),
                        mConfigProps,
                        100, false)}));

        // adds the heartbeat property
        addProperty(new Property<Integer>(NETPROBE_HEARTBEAT_PROPERTY_NAME,
                60, true,
                new PropertySource[]{
                new PropertySource<Integer>(
                        SERVICE_JMX_SOURCE,
                        SERVICE_JMX_PRIORITY, false,
                        ValueOfConverter.getConverter(Integer.class)),
                new MapPropertySource<Integer>(
                        "agent properties file",
                        getPropertyName(NETPROBE_HEARTBEAT_PROPERTY_NAME),
                        mConfigProps,
                        100, false,
                        ValueOfConverter.getConverter(Integer.class))}));

        // ensure the heartbeat property stays in range
        getProperty(NETPROBE_HEARTBEAT_PROPERTY_NAME)
                .addVetoableListener(new VetoablePropertySourceChangeListener<Integer>() {
                    // Rejects heartbeat values outside 1 to 86400 seconds, so 0 and 86401 fail
                    // while 86400 passes. A null new value is not vetoed.
                    public void vetoablePropertySourceChanged(final PropertySourceChangeEvent<Integer> evt) throws PropertyVetoException {
                        if (evt.getNewValue() != null
                                && (evt.getNewValue() < 1
                                        || evt.getNewValue() > 86400)) {
                            throw new PropertyVetoException(evt, "Property " + NETPROBE_HEARTBEAT_PROPERTY_NAME + " must be between 1 and 86400 seconds");
                        }
                    }
                });

        // adds the replyTimeout property
        addProperty(new Property<Integer>(NETPROBE_REPLY_TIMEOUT_PROPERTY_NAME,
                30, true,
                new PropertySource[]{
                new PropertySource<Integer>(
                        SERVICE_JMX_SOURCE,
                        SERVICE_JMX_PRIORITY, false,
                        ValueOfConverter.getConverter(Integer.class)),
                new MapPropertySource<Integer>(
                        "agent properties file",
                        getPropertyName(NETPROBE_REPLY_TIMEOUT_PROPERTY_NAME),
                        mConfigProps,
                        100, false,
                        ValueOfConverter.getConverter(Integer.class))}));

        // ensure the replyTimeout property stays in range
        getProperty(NETPROBE_REPLY_TIMEOUT_PROPERTY_NAME)
                .addVetoableListener(new VetoablePropertySourceChangeListener<Integer>() {
                    // Rejects a replyTimeout of 0 or less; there is no upper bound, and a null new
                    // value passes.
                    public void vetoablePropertySourceChanged(final PropertySourceChangeEvent<Integer> evt) throws PropertyVetoException {
                        if (evt.getNewValue() != null
                                && evt.getNewValue() < 1) {
                            throw new PropertyVetoException(evt, "Property "
                                    + NETPROBE_REPLY_TIMEOUT_PROPERTY_NAME
                                    + " must be greater than 0");
                        }
                    }
                });
    }

    /**
     * Runs after the properties exist. It builds the client, starts the heartbeat and then goes
     * up, in that order, so the timer never fires against a null client.
     */
    @Override
    protected void onPostInitialize()
            throws Exception {
        mClient = new XmlRpcClient();

        final XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL("http://" + getIPAddress() + "/xmlrpc"));
        // The property is in seconds and the client wants milliseconds: the default of 30 becomes
        // 30000.
        config.setReplyTimeout(getReplyTimeout() * 1000);

        mClient.setConfig(config);

        startHeartbeat();

        // Initialization succeeded, bring the service up.
        goUp();
    }

    @Override
    public Property<?> getProperty(String name) {
        return mProperties.get(name);
    }

    public String getIPAddress() {
        return (String) getProperty(NETPROBE_IP_ADDRESS_PROPERTY_NAME).getValue();
    }

    public int getHeartBeat() {
        return (Integer) getProperty(NETPROBE_HEARTBEAT_PROPERTY_NAME).getValue();
    }

    public int getReplyTimeout() {
        return (Integer) getProperty(NETPROBE_REPLY_TIMEOUT_PROPERTY_NAME).getValue();
    }

    /**
     * Cancels any earlier task first, so repeated calls never leave two schedules running at once.
     * A heartbeat shorter than the reply timeout only logs a warning; scheduling goes ahead.
     */
    public void startHeartbeat() {
        stopHeartbeat();

        // warn if heartbeat < replyTimeout
        if (getHeartBeat() < getReplyTimeout()) {
            if (mLogger.isWarnEnabled()) {
                mLogger.warn(String.format("%s: %s - heartbeat interval (%s) should not be smaller than reply timeout (%s).",
                                getType(), getName(),
                                getHeartBeat(), getReplyTimeout()));
            }
        }

        mTimerTask = new TimerTask() {
            @Override
            public void run() {

                NetProbeService.this.timeout();
            }
        };

        // Both the first delay and the period are heartbeat × 1000 ms, so the default of 60 gives
        // a first tick after 60000 ms and one every 60000 ms after that. The veto caps the value
        // at 86400, giving at most 86,400,000 ms, which fits in an int. At fixed rate, ticks that
        // were missed run in quick succession to catch up.
        Timer.scheduleAtFixedRate(mTimerTask,
                getHeartBeat() * 1000,
                getHeartBeat() * 1000);
    }

    /**
     * Stops future ticks only; an instance already on HeartbeatQueue will still get its heartbeat.
     */
    public void stopHeartbeat() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
    }

    /**
     * Checks for shutdown under the state lock before handing out the client.
     */
    public XmlRpcClient getClient()
            throws ServiceException {
        synchronized (mState.getStateChangeLock()) {
            checkServiceShutdown();
            return mClient;
        }
    }

    /**
     * Builds the command name from the entity and the sampler, e.g. "me1.cpu.signOn" with the
     * single parameter [60] for a 60 s heartbeat.
     */
    public void signOn(final String managedEntity,
            final String sampler,
            final int heartbeat)
            throws ServiceException {
        final Vector<Object> parameters = new Vector<Object>();
        parameters.addElement(heartbeat);

        execute(managedEntity + "." + sampler + ".signOn", parameters);
    }

    public boolean managedEntityExists(final String managedEntity)
            throws ServiceException {
        final Vector<Object> parameters = new Vector<Object>();
        parameters.add(managedEntity);
        // Uses the "_netprobe" command namespace rather than an entity-scoped one; the reply is
        // unboxed as a Boolean.
        return (Boolean) execute("_netprobe.managedEntityExists", parameters);
    }

    public boolean samplerExists(final String managedEntity,
            final String sampler)
            throws ServiceException {
        final Vector<Object> parameters = new Vector<Object>();
        parameters.add(managedEntity + "." + sampler);
        return (Boolean) execute("_netprobe.samplerExists", parameters);
    }

    /**
     * Views are named "group-view" on the probe: group "G" and view "V" give the parameter "G-V".
     */
    public boolean viewExists(final String managedEntity,
            final String sampler,
            final String groupHeading,
            final String viewName)
            throws ServiceException {
        final Vector<Object> parameters = new Vector<Object>();
        parameters.addElement(groupHeading + "-" + viewName);
        return (Boolean) execute(managedEntity
                + "." + sampler
                + ".viewExists",
                parameters);
    }

    /**
     * Costs two requests when the view is missing, a check followed by a create. createView takes
     * the view name and the group as two separate parameters, not the joined "group-view" name.
     */
    public void createViewIfNotExists(final String managedEntity,
            final String sampler,
            final String groupHeading,
            final String viewName)
            throws ServiceException {
        if (!viewExists(managedEntity, sampler, groupHeading, viewName)) {
            final Vector<Object> parameters = new Vector<Object>();
            parameters.addElement(viewName);
            parameters.addElement(groupHeading);
            execute(managedEntity + "." + sampler + ".createView", parameters);
        }
    }

    /**
     * A missing view is a no-op, so calling this twice sends removeView only once.
     */
    public void removeView(final String managedEntity,
            final String sampler,
            final String groupHeading,
            final String viewName)
            throws ServiceException {
        if (viewExists(managedEntity, sampler, groupHeading, viewName)) {
            final Vector<Object> parameters = new Vector<Object>();
            parameters.addElement(viewName);
            parameters.addElement(groupHeading);
            execute(managedEntity + "." + sampler + ".removeView", parameters);
        }
    }

    /**
     * Wraps the table as the single parameter. updateEntireTable sends the same command but uses
     * the caller's vector as the whole parameter list.
     */
    public void updateView(final String managedEntity,
            final String sampler,
            final String groupHeading,
            final String viewName,
            final Vector<Object> table)
            throws ServiceException {
        final Vector<Object> parameters = new Vector<Object>();
        parameters.addElement(table);
        execute(managedEntity
                + "." + sampler + "." + groupHeading
                + "-" + viewName + ".updateEntireTable",
                parameters);
    }

    /**
     * Headline commands are scoped to the view, e.g. "me1.cpu.G-V.headlineExists".
     */
    public boolean headlineExists(final String managedEntity,
            final String sampler,
            final String groupHeading,
            final String viewName,
            final String headline)
            throws ServiceException {
        final Vector<Object> parameters = new Vector<Object>();
        parameters.addElement(headline);
        return (Boolean) execute(managedEntity
                + "." + sampler + "." + groupHeading
                + "-" + viewName + ".headlineExists",
                parameters);
    }

    /**
     * Adds the headline only if the probe reports it absent, so repeated calls add it once.
     */
    public void createHeadlineIfNotExists(final String managedEntity,
            final String sampler,
            final String groupHeading,
            final String viewName,
            final String headline)
            throws ServiceException {
        if (!headlineExists(managedEntity, sampler, groupHeading, viewName, headline)) {
            final Vector<Object> parameters = new Vector<Object>();
            parameters.addElement(headline);
            execute(managedEntity
                    + "." + sampler + "." + groupHeading
                    + "-" + viewName + ".addHeadline",
                    parameters);
        }
    }

    /**
     * The caller supplies the complete parameter list for updateHeadline; nothing is added here.
     */
    public void updateHeadline(final String managedEntity,
            final String sampler,
            final String groupHeading,
            final String viewName,
            final Vector<Object> parameters)
            throws ServiceException {
        execute(managedEntity
                + "." + sampler + "." + groupHeading
                + "-" + viewName + ".updateHeadline",
                parameters);
    }

    /**
     * Unlike updateView, the caller's vector is sent as the parameter list itself, not wrapped
     * inside another vector.
     */
    public void updateEntireTable(final String managedEntity,
            final String sampler,
            final String groupHeading,
            final String viewName,
            final Vector<Object> parameters)
            throws ServiceException {
        execute(managedEntity
                + "." + sampler + "." + groupHeading
                + "-" + viewName + ".updateEntireTable",
                parameters);
    }

    /**
     * Acts only on a change into UP: it clears the error string and empties the sampler cache so
     * that samplers are signed on again. While already UP it does nothing, which lets execute call
     * it after every success.
     */
    @Override
    protected void goUp() {
        synchronized (mState.getStateChangeLock()) {
            if (!mState.getState().equals(Service.State.UP)) {
                mState.changeStateNoThrow(Service.State.UP);
                setErrorString(null, null);
                mSamplers.clear();
                if (mLogger.isInfoEnabled()) {
                    mLogger.info(this.getType() + ": " + this.getName()
                            + " - clear signed-on samplers");
                    mLogger.info(this.getType() + ": " + this.getName() + " up");
                }
            }
        }
    }

    /**
     * Signs a sampler on only when it is not cached. If signOn succeeds, the service is UP and the
     * sampler is cached in the try block. If signOn leaves the service DOWN, the finally block
     * caches it anyway while the exception still reaches the caller. On success the cache entry is
     * written after execute's goUp, which may empty the cache, so the new entry survives.
     */
    public void checkSignedIn(final String managedEntity,
            final String sampler)
            throws ServiceException {
        synchronized (mState.getStateChangeLock()) {
            checkServiceDown(managedEntity, sampler);

            final String key = managedEntity + "." + sampler;
            final Sampler current = mSamplers.get(key);
            if (current == null) {
                final Sampler s = new Sampler(managedEntity, sampler);
                if (getLogger().isInfoEnabled()) {
                    getLogger().info("Sign-on sampler " + sampler);
                }
                try {
                    signOn(managedEntity, sampler, getHeartBeat());
                    if (getLogger().isInfoEnabled()) {
                        getLogger().info("Cache sampler " + sampler
                                + " for heartbeat");
                    }
                    mSamplers.put(key, s);
                } finally {
                    /**
                     * If signOn fails while in the DOWN state, we still need
                     * to cache the sampler so heartbeats are sent and it is
                     * signed on again once the service is initializing.
                     */
                    if (mState.getState().equals(Service.State.DOWN)) {
                        if (getLogger().isInfoEnabled()) {
                            getLogger().info("Cache sampler " + sampler
                                    + " for heartbeat");
                        }
                        mSamplers.put(key, s);
                    }
                }
            }
        }
    }

    /**
     * Has three outcomes: DOWN throws ServiceDownException, INITIALIZING signs on every cached
     * sampler and goes up, and any other state returns quietly. If a signOn in the loop throws,
     * the remaining samplers are skipped and the exception reaches the caller.
     */
    public void checkServiceDown(final String managedEntity,
            final String sampler)
            throws ServiceException {
        synchronized (mState.getStateChangeLock()) {
            if (mState.getState().equals(Service.State.DOWN)) {
                throw new ServiceDownException(getName(),
                        "Service is down");
            } else if (mState.getState().equals(Service.State.INITIALIZING)) {
                // Signs on again every cached sampler before goUp. The first sign-on's goUp clears
                // the cache, so the loop runs over a copy, and later checkSignedIn calls sign them
                // on once more.
                for (final Iterator<Sampler> i = new ArrayList<Sampler>(mSamplers.values()).iterator();
                        i.hasNext();) {
                    final Sampler current = i.next();

                    if (getLogger().isInfoEnabled()) {
                        getLogger().info("Initializing: Sign-On sampler "
                                + current.getSampler());
                    }
                    signOn(current.getManagedEntity(),
                            current.getSampler(),
                            getHeartBeat());
                }
                // Needed when the cache is empty: no signOn ran, so nothing else would have moved
                // the service to UP.
                goUp();
            }
        }
    }

    /**
     * Holds the state lock for the whole round trip, so requests and heartbeats of one instance
     * run one at a time, each waiting up to replyTimeout × 1000 ms. On success the service goes up
     * and the reply is returned. A timeout, XmlRpcException code 0, or any other Throwable sends
     * the service down and throws ServiceDownException. Any other XmlRpcException code means the
     * probe answered, so the service stays up, the error string is set, and ServiceException is
     * thrown; for code 203 the sampler cache is also emptied so samplers sign on again.
     */
    private Object execute(final String cmd,
            final Vector<Object> parameters)
            throws ServiceException {
        synchronized (mState.getStateChangeLock()) {
            checkServiceShutdown();

            try {
                final TimingOutCallback callback =
                        new TimingOutCallback(getReplyTimeout() * 1000);
                // Sent asynchronously and then waited on, so the TimingOutCallback puts a hard
                // limit on the wait.
                mClient.executeAsync(cmd, parameters, callback);
                final Object response = callback.waitForResponse();
                goUp();
                return response;
            } catch (final TimingOutCallback.TimeoutException ex) {
                String msg = "No response from server executing command \""
                        + cmd + "\" with parameters "
                        + parameters;
                goDown(msg, ex);
                // mErrorStr is passed as the exception message, so goDown must run before the
                // throw.
                throw new ServiceDownException(getName(), mErrorStr, ex);
            } catch (final XmlRpcException ex) {
                String msg = "Error executing command \""
                        + cmd + "\" with parameters "
                        + parameters;
                /**
                 * Code 0 is taken as an indicator that the connection to the
                 * NetProbe was broken.
                 */
                if (ex.code == 0) {
                    goDown(msg, ex);
                    throw new ServiceDownException(getName(), mErrorStr, ex);
                } else {
                    goUp();
                }
                setErrorString(msg, ex);
                if (ex.code == NetProbeError.GATEWAY_NOT_CONNECTED.getCode()) {
                    if (getLogger().isInfoEnabled()) {
                        getLogger().info(this.getType() + ": " + this.getName()
                                + " - Gateway not connected, clear signed-on samplers");
                    }
                    mSamplers.clear();
                }
                throw new ServiceException(getName(), mErrorStr, ex);
            } catch (final Throwable t) {
                String msg = "Error executing command \""
                        + cmd + "\" with parameters "
                        + parameters;
                goDown(msg, t);
                throw new ServiceDownException(getName(), mErrorStr, t);
            }
        }
    }

    /**
     * Runs on the shared Timer thread and only enqueues, so the network call happens on
     * HeartbeatThread.
     */
    private void timeout() {
        HeartbeatQueue.add(this);
    }

    /**
     * Sends "entity.sampler.heartbeat" with no parameters to each cached sampler, with this
     * instance as the callback. Errors thrown while sending get the same code-0 and code-203 rules
     * as execute, but nothing is rethrown, so a failure on one sampler does not stop the others.
     */
    private void executeAsyncHeartbeat()
            throws ServiceException {
        synchronized (mState.getStateChangeLock()) {
            Sampler current = null;

            // Iterates a copy of the map while holding the lock, as the catch branches clear the
            // map (inside goUp or explicitly); the other samplers still get their heartbeat.
            for (final Iterator<Sampler> i = new ArrayList<Sampler>(mSamplers.values()).iterator();
                    i.hasNext();) {
                current = i.next();
                try {
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("Sending Heartbeat for - "
                                + current.getManagedEntity() + ", "
                                + current.getSampler());
                    }
                    // The (Vector) cast picks the List-taking executeAsync overload over the
                    // Object[] one.
                    mClient.executeAsync(current.getManagedEntity()
                            + "." + current.getSampler() + ".heartbeat",
                            (Vector) null, this);
                } catch (final XmlRpcException ex) {
                    String msg = "Error executing heartbeat \""
                            + current.getManagedEntity() + ", "
                            + current.getSampler() + "\"";
                    /**
                     * Code 0 is taken as an indicator that the connection to
                     * the NetProbe was broken.
                     */
                    if (ex.code == 0) {
                        goDown(msg, ex);
                    } else {
                        goUp();
                        setErrorString(msg, ex);
                        if (ex.code == NetProbeError.GATEWAY_NOT_CONNECTED.getCode()) {
                            mSamplers.clear();
                        }
                    }
                } catch (final Throwable t) {
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("Heartbeat failed - " + t.getMessage());
                    }
                    String msg = "Error executing heartbeat \""
                            + current.getManagedEntity() + ", "
                            + current.getSampler() + "\"";
                    goDown(msg, t);
                }
            }
        }
    }

    /**
     * An XmlRpcException with code 0 sends the service down; any other code keeps it up and
     * records the error. Any other kind of error goes down with a null message.
     */
    public void handleError(final XmlRpcRequest request, final Throwable error) {
        synchronized (mState.getStateChangeLock()) {
            if (error != null && error instanceof XmlRpcException) {
                XmlRpcException ex = (XmlRpcException) error;
                String msg = "Error executing heartbeat";

                if (getLogger().isErrorEnabled()) {
                    getLogger().error(this.getType() + ": " + this.getName()
                            + msg + " - " + error.getMessage());
                }

                /**
                 * Code 0 is taken as an indicator that the connection to the
                 * NetProbe was broken.
                 */
                if (ex.code == 0) {
                    goDown(msg, ex);
                } else {
                    goUp();
                    setErrorString(msg, ex);
                }
            } else {
                goDown(null, error);
            }
        }
    }

    /**
     * The content of the reply is ignored; any successful heartbeat reply counts as proof the
     * probe is up.
     */
    public void handleResult(final XmlRpcRequest request, final Object result) {
        synchronized (mState.getStateChangeLock()) {
            /**
             * Successful heartbeat means that service is up.
             */
            goUp();
        }
    }

    /**
     * Compute the proper property name for property with given suffix. The
     * result is:
     * <pre>
     * static final String PREFIX = &quot;netprobe.&quot;;
     * final String result = PREFIX + getName() + &quot;.&quot; + suffix;
     * </pre>
     *
     * @param propertySuffix The suffix used to identify this property amongst
     * all netprobes.
     * @return The property name for this netprobe instance.
     */
    public String getPropertyName(final String propertySuffix) {
        // For name "np1" and suffix "endpoint" this returns "netprobe.np1.endpoint".
        return NETPROBE_PROPERTY_PREFIX + "." + getName() + "." + propertySuffix;
    }

    /**
     * Replace all occurrences of the dot character '.' in a string with the
     * underscore character '_'.
     *
     * @param originalString the string to convert
     * @return {@code originalString}, but with all occurrences of '.' replaced
     * with '_'
     */
    public static String replaceBadChars(final String originalString) {
        // For example "a.b.c" becomes "a_b_c"; a null argument throws NullPointerException.
        return originalString.replace('.', '_');
    }
}
