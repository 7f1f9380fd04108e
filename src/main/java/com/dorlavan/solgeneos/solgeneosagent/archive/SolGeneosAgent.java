/*
 * Runs as a commons-daemon service that creates a router object through IMManager, reads the
 * router's host name and management address, signs on over XML-RPC to the sampler named in
 * geneos.properties, and then runs a set of polling views. init creates the work thread, start
 * launches it, and run calls doAllTheWork, which loads both property files, creates the router,
 * signs on and starts the views. A nine-entry watchdog array decides which views
 * startOrRestartViews builds; it is shared with callers of kickDog and guarded by synchronizing on
 * the array. When an alarms rate is configured, only the alarms view is built at first, until
 * releaseTheViews frees the rest. After that, every internalHeartbeat tics, each view whose entry
 * is still false is rebuilt and all entries are cleared.
 */
package com.dorlavan.solgeneos.solgeneosagent.archive;

import com.dorlavan.im.IMException;
import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.Attribute;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.attribute.AttributeList;
import com.dorlavan.im.attribute.NullAttributeValue;
import com.dorlavan.im.dn.DistinguishedName;
import com.dorlavan.im.objects.ManagedObjectDetails;
import com.dorlavan.im.request.Filter;
import com.dorlavan.im.request.GetPolicy;
import com.dorlavan.im.request.IMAction;
import com.dorlavan.im.request.IMActionResponse;
import com.dorlavan.im.request.IMGetRequest;
import com.dorlavan.im.request.IMGetResponse;
import com.dorlavan.im.request.Scope;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class SolGeneosAgent implements Daemon, Runnable {
    private static Log theLogger = LogFactory.getLog(SolGeneosAgent.class.getName());

    public static final int MISC_ERROR = 100;
    public static final int NUMBER_OUT_OF_RANGE = 101;
    public static final int HOST_NOT_TRUSTED = 102;
    // ///////////////////////////////////////////////////////
    // ////////// InfoMonitor specific failures
    // ////////////////////////
    // ///////////////////////////////////////////////////////
    // general
    public static final int NO_SUCH_METHOD = 200;
    public static final int WRONG_PARAM_COUNT = 201;
    public static final int NO_SUCH_SAMPLER = 202;
    public static final int GATEWAY_NOT_CONNECTED = 203;
    public static final int GATEWAY_NOT_SUPPORTED = 204;
    // SolGeneos
    public static final int SAMPLER_PARAM_NOT_FOUND = 300;
    public static final int VIEW_EXISTS = 301;
    public static final int NO_SUCH_VIEW = 302;
    public static final int NO_SUCH_STREAM = 303;
    public static final int VIEW_AND_GROUP_EQUAL = 304;
    public static final int NO_SUCH_CELL = 400;
    public static final int ROW_EXISTS = 401;
    public static final int COLUMN_EXISTS = 402;
    public static final int NO_SUCH_HEADLINE = 403;
    public static final int HEADLINE_EXISTS = 404;
    public static final int NO_SUCH_ROW = 405;
    public static final int NO_SUCH_COLUMN = 406;
    public static final int COLUMN_MISMATCH = 407;

    public static final int NO_XML_SENT = 500;

    /**
     * Exclusion lists for a Filter. The startup list is the union of the other two: the six shared
     * entries, plus configStatus from the alarm-view list and alarms from the redundancy-view
     * list. It is the one used for the host name request in doAllTheWork.
     */
    public static final AttributeId[] ROUTER_EXCLUDABLE_ATTR_REDUNDANCY_VIEW = { AttributeId.operationPowerSupplies,
            AttributeId.platform, AttributeId.powerRedundancyStatus, AttributeId.systemType,
            AttributeId.replaceDupClientConnection, AttributeId.routingInterface, AttributeId.alarms
    };

    public static final AttributeId[] ROUTER_EXCLUDABLE_ATTR_ALARM_VIEW = { AttributeId.operationPowerSupplies,
            AttributeId.platform, AttributeId.powerRedundancyStatus, AttributeId.systemType,
            AttributeId.replaceDupClientConnection, AttributeId.routingInterface,
            AttributeId.configStatus
    };

    public static final AttributeId[] ROUTER_EXCLUDABLE_ATTR_STARTUP = { AttributeId.operationPowerSupplies,
            AttributeId.platform, AttributeId.powerRedundancyStatus, AttributeId.systemType,
            AttributeId.replaceDupClientConnection, AttributeId.routingInterface,
            AttributeId.configStatus, AttributeId.alarms
    };

    private String hostName;
    private String hostIPaddress;
    private String serverPort;

    private String ourSampler;
    private String groupHeader;
    private String suffixManagedEntity = "_ManEnt";

    /**
     * Default of 60, replaced from the geneosHeartbeat property and sent as the only argument of
     * the signOn call.
     */
    private int geneosHeartbeat = 60;

    /**
     * Watchdog period counted in tics of internalTic milliseconds. With the 1000 ms tic, the
     * default of 180 is about three minutes. setClientParameters replaces it from watchDogTimeout.
     */
    private int internalHeartbeat = 180;
    private int internalTic = 1000;

    /**
     * Counts tics down to the next watchdog check. It starts from the field default of 180 and
     * takes the configured internalHeartbeat only after it first reaches zero.
     */
    private int ticCountdown = internalHeartbeat;
    /**
     * The same period in milliseconds. It is recomputed whenever internalHeartbeat is read, and
     * half of it is compared against each view's polling rate.
     */
    private int internalHeartbeatMS = internalHeartbeat * 1000;

    /**
     * Rates are held in milliseconds, so any positive configured value passes this check. A
     * negative value still builds the view but leaves its polling rate unset.
     */
    private final int minimumPollingRate = 1;

    /**
     * Polling rates in milliseconds, computed as the seconds in geneos.properties times 1000. A
     * rate of 0 keeps startOrRestartViews from building that view on its own watchdog entry.
     */
    private int messageVPNviewPollingRate;
    private static int defaultAlarmsPollRate = 20000; // only the initial value of alarmsViewPollingRate; replaced by tempAlarmsViewPollingRate in releaseTheViews()
    private int alarmsViewPollingRate = defaultAlarmsPollRate;
    /**
     * The configured alarms rate. It is held back until releaseTheViews, so the first alarms view
     * polls at 20000 ms. When it is 0, the alarms view is never built and the other views are
     * released at once.
     */
    private int tempAlarmsViewPollingRate;
    private int messageSpoolViewPollingRate;
    private int redundancyStatusViewPollingRate;
    private int clientStatsViewPollingRate;
    private int queuesViewPollingRate;
    private int topicEndpointViewPollingRate;
    private int neighborLinkViewPollingRate;
    private int neighborStatsViewPollingRate;

    /**
     * Page sizes are plain counts, not scaled by 1000, and are passed with the rate to the queue
     * and topic-endpoint views.
     */
    private int queuesViewPageSize;
    private int topicEndpointViewPageSize;

    private AlarmsView theAlarmsView;
    private MessageSpoolView theMessageSpoolView;
    private RedundancyStatusView theRedundancyStatusView;
    private ClientStatsView theClientStatsView;
    private MessageVPNView theMessageVPNView;
    private QueuesView theQueuesView;
    private TopicEndpointView theTopicEndpointView;
    private NeighborLinkView theNeighborLinkView;
    private NeighborStatisticsView theNeighborStatsView;

    private SolGeneosAgent app;

    /**
     * An entry of true means the view at that index needs nothing this pass; false makes
     * startOrRestartViews build or rebuild it. All entries start true, so nothing is built until
     * startupDog or startupFinishedDog has run.
     */
    private boolean[] watchdog = { true, true, true, true, true, true, true, true, true };
    // 0=AlarmsView (ALL)
    // 1=MessageVPNView
    // 2=MessageSpoolView
    // 3=RedundancyStatusView
    // 4=ClientStatsView
    // 5=QueuesView
    // 6=TopicEndpointView
    // 7=NeighborLinkView
    // 8=NeighborStatisticsView

    private volatile boolean running = false;
    /**
     * started is set by start and cleared by stop, and it pauses the watchdog countdown while
     * cleared. running is cleared by destroy and ends the work loops.
     */
    private volatile boolean started = false;
    /**
     * Set only after sign-on. Until then, each start() call re-arms startupDog so that the alarms
     * view goes first.
     */
    private volatile boolean initialized = false;

    /**
     * Argument list for the signOn call. It is recreated on each doAllTheWork pass, so the
     * heartbeat is appended only once per sign-on.
     */
    private Vector parameters;
    private Thread thread = null;

    /**
     * Static, so once the router exists it stays set across doAllTheWork passes, and createRouter
     * is called only while it is null.
     */
    private static DistinguishedName routerDN;

    private XmlRpcClient client;

    /**
     * @param args
     *            the command line parameters
     */

    public static void main(String[] args) {
        // Only logs and constructs an instance. Neither init nor start is called, so no work
        // thread runs when launched this way.
        if (theLogger.isInfoEnabled()) {
            theLogger.info("SolGeneosAgent: main start");
        }
        new SolGeneosAgent();
    }

    /**
     * constructor. Only logs the creation; the work is started through the
     * daemon lifecycle.
     */
    public SolGeneosAgent() {
        if (theLogger.isInfoEnabled()) {
            theLogger.info("SolGeneosAgent: created");
        }
    }

    /**
     * The destroy method is called when the implementation object needs to be
     * cleaned up before being garbage collected. Stops all views and ends the
     * work loop.
     */
    @Override
    public void destroy() {
        if (theLogger.isInfoEnabled()) {
            theLogger.info("SolGeneosAgent: destroy");
        }
        // The views are stopped first. Clearing running then lets the work thread leave its tic
        // loop after its current sleep, and run then exits.
        stopAllViews();
        running = false;
    }

    /**
     * The daemon lifecycle interface.
     * 
     * @param context
     *            the DaemonContext object provided by the taskrunner.
     * @throws java.lang.Exception
     *             If there is a problem.
     */

    @Override
    public void init(DaemonContext context) throws Exception {
        if (theLogger.isInfoEnabled()) {
            theLogger.info("SolGeneosAgent: init");
        }
        // the work itself runs in this thread, started from start()
        thread = new Thread(this);
    }

    /**
     * The daemon lifecycle interface.
     * 
     * 
     * @throws java.lang.Exception
     *             If there is a problem.
     */
    @Override
    public void start() throws Exception {
        if (theLogger.isInfoEnabled()) {
            theLogger.info("SolGeneosAgent: start");
        }
        // Before the first sign-on, the watchdog is re-armed so that only the alarms view is built
        // first.
        if (!initialized) {
            startupDog();
        }
        started = true;
        running = true;
        // After a stop() the work thread is still alive: it resumes its watchdog, which restarts the
        // stopped views.
        if (!thread.isAlive()) {
            thread.start();
        }

    }

    /**
     * The daemon lifecycle interface.
     * 
     * 
     * @throws java.lang.Exception
     *             If there is a problem.
     */
    @Override
    public void stop() throws Exception {
        if (theLogger.isInfoEnabled()) {
            theLogger.info("SolGeneosAgent: stop");
        }
        // The view fields keep their stopped objects. The work thread keeps sleeping, and
        // ticCountdown holds its value until start sets started again.
        started = false;
        stopAllViews();

    }

    /**
     * For example, with samples.home set to /opt/agent this resolves to
     * /opt/agent/config/router.properties. When the property is unset, the relative path
     * config/router.properties is used and resolved against the working directory. The value is
     * fixed when the class loads.
     */
    public static final String DEFAULTROUTERPROPSFILENAME = (System.getProperty("samples.home") == null ? ""
            : System.getProperty("samples.home") + File.separator) + "config" + File.separator + "router.properties";

    /**
     * A missing or unreadable file ends the JVM with status 1, so any caller that gets a return
     * value gets the loaded properties.
     */
    public static Properties loadRouterProperties() {
        Properties routerProps = new Properties();
        try (FileInputStream in = new FileInputStream(new File(DEFAULTROUTERPROPSFILENAME))) {
            routerProps.load(in);
        } catch (FileNotFoundException e) {
            if (theLogger.isFatalEnabled()) {
                theLogger.fatal("Failed to load routerProperties from config dir (1)");
            }
            System.exit(1);
        } catch (IOException io) {
            if (theLogger.isFatalEnabled()) {
                theLogger.fatal("Failed to load routerProperties from config dir (2)");
            }
            System.exit(1);
        }
        return routerProps;
    }

    /**
     * createRouter performs the steps to create the router in SMRP.
     */
    private static DistinguishedName createRouter() {
        // Get the router attributes from the configuration file.
        Properties p = loadRouterProperties();
        String mgmtIPAddress = p.getProperty("ipaddress");
        // A missing or non-numeric port property throws NumberFormatException, which is unchecked
        // and leaves createRouter uncaught.
        Integer mgmtPort = new Integer(p.getProperty("port"));
        String mgmtUsername = p.getProperty("username");
        String mgmtPassword = p.getProperty("password");

        // Build the Attribute list for the new router
        AttributeList actionArgs = new AttributeList();
        actionArgs.add(AttributeId.mgmtIPAddress, mgmtIPAddress);
        actionArgs.add(AttributeId.mgmtPort, mgmtPort);
        actionArgs.add(AttributeId.mgmtUsername, mgmtUsername);
        actionArgs.add(AttributeId.mgmtPassword, mgmtPassword);

        // Now build the action request
        DistinguishedName parentDn = IMManager.onlyInstance.getRootDN();
        // The action named createRouter is performed under the root DN, with the four management
        // attributes as its arguments.
        IMAction createRouterAction = new IMAction("createRouter", parentDn, actionArgs);

        DistinguishedName routerDN = null;
        // Perform the create router request
        try {
            IMActionResponse actionResp = IMManager.onlyInstance.performAction(createRouterAction);
            if (!actionResp.isSuccessful()) {
                if (theLogger.isFatalEnabled()) {
                    theLogger.fatal("Action to create router " + mgmtIPAddress + " failed for unknown reason.");
                }
            } else {
                if (theLogger.isInfoEnabled()) {
                    theLogger.info("Action to create router " + mgmtIPAddress + " succeeded.");
                }
            }
            // The result is read even when the action reports failure, so the retry loop in
            // doAllTheWork only goes on while this result is null.
            routerDN = (DistinguishedName) actionResp.getActionResult();
        } catch (IMException e) {
            if (theLogger.isFatalEnabled()) {
                theLogger.fatal("Failed: " + e.getRequest() + " failed:" + e.getMessage());
            }
        }
        // Null after an IMException. doAllTheWork calls this method again every two seconds while
        // running.
        return routerDN;
    }

    /**
     * Resolved in the same way as the router properties path, but names geneos.properties.
     */
    public static final String GENEOSPROPSFILENAME = (System.getProperty("samples.home") == null ? ""
            : System.getProperty("samples.home") + File.separator )+ "config" + File.separator + "geneos.properties";

    /**
     * Like loadRouterProperties, this exits the JVM with status 1 when the file cannot be opened
     * or read.
     */
    public static Properties loadGeneosProperties() {
        Properties geneosProps = new Properties();
        try (FileInputStream in = new FileInputStream(new File(GENEOSPROPSFILENAME))) {
            geneosProps.load(in);
        } catch (FileNotFoundException e) {
            if (theLogger.isFatalEnabled()) {
                theLogger.fatal("Failed to load geneos.properties from config dir (1)");
            }
            System.exit(1);
        } catch (IOException io) {
            if (theLogger.isFatalEnabled()) {
                theLogger.fatal("Failed to load geneos.properties from config dir (2)");
            }
            System.exit(1);
        }
        return geneosProps;
    }

    // Starts every enabled view whose watchdog entry is not set, stopping a
    // previous instance of it first.
    private void startOrRestartViews(XmlRpcClient ourClient) {
    	
        // Serves as the watchdog index for each block in turn, 0 to 8, and is passed to each view
        // constructor as that view's index.
        int viewCount = 0;
        // Set only when an existing MessageVPN view was replaced, not on its first start. It
        // forces the queue and topic-endpoint views to be rebuilt as well.
        boolean messageVPNreset = false;
        
        // The alarms view needs both rates to be nonzero: the current one, which starts at 20000,
        // and the configured one.
        if (!watchdog[viewCount] && alarmsViewPollingRate != 0 && tempAlarmsViewPollingRate != 0) {
            if (theAlarmsView != null) {
                theAlarmsView.stop();
                theAlarmsView = null;
                if (theLogger.isWarnEnabled()) {
                    theLogger.warn("SolGeneosAgent: View RESTARTED " + viewCount);
                }
            }
            // Warns when the rate exceeds half the watchdog period. With watchDogTimeout 180, half
            // is 90000 ms, so a 120 s rate (120000 ms) logs the warning. The view is still built.
            if ((internalHeartbeatMS >> 1) < alarmsViewPollingRate) {
                if (theLogger.isWarnEnabled()) {
                    theLogger.warn("SolGeneosAgent: PollingRate too short! " + viewCount);
                }
            }
            theAlarmsView = new AlarmsView(this, ourClient, routerDN, hostName, ourSampler, groupHeader, viewCount);
            // A rate below 1 ms leaves the view without a setPollingRate call.
            if (alarmsViewPollingRate >= minimumPollingRate) {
                theAlarmsView.setPollingRate(alarmsViewPollingRate);
            }
        }
        viewCount++;
        if (!watchdog[viewCount] && messageVPNviewPollingRate != 0) {
            if (theMessageVPNView != null) {
                theMessageVPNView.stop();
                theMessageVPNView = null;
                if (theLogger.isWarnEnabled()) {
                    theLogger.warn("SolGeneosAgent: View RESTARTED " + viewCount);
                }
                messageVPNreset = true;
            }
            if ((internalHeartbeatMS >> 1) < messageVPNviewPollingRate) {
                if (theLogger.isWarnEnabled()) {
                    theLogger.warn("SolGeneosAgent: PollingRate too short! " + viewCount);
                }
            }
            theMessageVPNView = new MessageVPNView(this, ourClient, routerDN, hostName, ourSampler, groupHeader,
                    viewCount);
            if (messageVPNviewPollingRate >= minimumPollingRate) {
                theMessageVPNView.setPollingRate(messageVPNviewPollingRate);
            }
            try {
                // Waits one second after building the MessageVPN view before building the queue
                // and topic-endpoint views that are handed it.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                if (theLogger.isWarnEnabled()) {
                    theLogger.warn("SolGeneosAgent: Thread Sleep exception 1");
                }
            }
        }
        viewCount++;
        if (!watchdog[viewCount] && messageSpoolViewPollingRate != 0) {
            if (theMessageSpoolView != null) {
                theMessageSpoolView.stop();
                theMessageSpoolView = null;
                if (theLogger.isWarnEnabled()) {
                    theLogger.warn("SolGeneosAgent: View RESTARTED " + viewCount);
                }
            }
            if ((internalHeartbeatMS >> 1) < messageSpoolViewPollingRate) {
                if (theLogger.isWarnEnabled()) {
                    theLogger.warn("SolGeneosAgent: PollingRate too short! " + viewCount);
                }
            }
            theMessageSpoolView = new MessageSpoolView(this, ourClient, routerDN, hostName, ourSampler, groupHeader,
                    viewCount);
            if (messageSpoolViewPollingRate >= minimumPollingRate) {
                theMessageSpoolView.setPollingRate(messageSpoolViewPollingRate);
            }
        }
        viewCount++;
        if (!watchdog[viewCount] && redundancyStatusViewPollingRate != 0) {
            if (theRedundancyStatusView != null) {
                theRedundancyStatusView.stop();
                theRedundancyStatusView = null;
                if (theLogger.isWarnEnabled()) {
                    theLogger.warn("SolGeneosAgent: View RESTARTED " + viewCount);
                }
            }
            if ((internalHeartbeatMS >> 1) < redundancyStatusViewPollingRate) {
                if (theLogger.isWarnEnabled()) {
                    theLogger.warn("SolGeneosAgent: PollingRate too short! " + viewCount);
                }
            }
            theRedundancyStatusView = new RedundancyStatusView(this, ourClient, routerDN, hostName, ourSampler,
                    groupHeader, viewCount);
            if (redundancyStatusViewPollingRate >= minimumPollingRate) {
                theRedundancyStatusView.setPollingRate(redundancyStatusViewPollingRate);
            }
        }
        viewCount++;
        if (!watchdog[viewCount] && clientStatsViewPollingRate != 0) {
            if (theClientStatsView != null) {
                theClientStatsView.stop();
                theClientStatsView = null;
                if (theLogger.isWarnEnabled()) {
                    theLogger.warn("SolGeneosAgent: View RESTARTED " + viewCount);
                }
            }
            if ((internalHeartbeatMS >> 1) < clientStatsViewPollingRate) {
                if (theLogger.isWarnEnabled()) {
                    theLogger.warn("SolGeneosAgent: PollingRate too short! " + viewCount);
                }
            }
            theClientStatsView = new ClientStatsView(this, ourClient, routerDN, hostName, ourSampler, groupHeader,
                    viewCount);
            if (clientStatsViewPollingRate >= minimumPollingRate) {
                theClientStatsView.setPollingRate(clientStatsViewPollingRate);
            }
        }
        viewCount++;
        // NOTE!! Since MessageVPNView is needed for Qs and TEs, they are restarted whenever it is restarted.
        if (messageVPNreset | (!watchdog[viewCount] && queuesViewPollingRate != 0 && theMessageVPNView != null)) {
            if (theQueuesView != null) {
                theQueuesView.stop();
                theQueuesView = null;
                if (theLogger.isWarnEnabled()) {
                    theLogger.warn("SolGeneosAgent: View RESTARTED " + viewCount);
                }
            }
            if ((internalHeartbeatMS >> 1) < queuesViewPollingRate) {
                if (theLogger.isWarnEnabled()) {
                    theLogger.warn("SolGeneosAgent: PollingRate too short! " + viewCount);
                }
            }
            // Receives the MessageVPN view built in this same pass when it was replaced, otherwise
            // the existing one.
            theQueuesView = new QueuesView(this, ourClient, routerDN, hostName, ourSampler, groupHeader,
                    theMessageVPNView, viewCount);
            if (queuesViewPollingRate >= minimumPollingRate) {
                theQueuesView.setPollingRate(queuesViewPollingRate, queuesViewPageSize);
            }
        }
        viewCount++;
        // NOTE!! Since MessageVPNView is needed for Qs and TEs, they are restarted whenever it is restarted.
        if (messageVPNreset | (!watchdog[viewCount] && topicEndpointViewPollingRate != 0 && theMessageVPNView != null)) {
            if (theTopicEndpointView != null) {
                theTopicEndpointView.stop();
                theTopicEndpointView = null;
                if (theLogger.isWarnEnabled()) {
                    theLogger.warn("SolGeneosAgent: View RESTARTED " + viewCount);
                }
            }
            if ((internalHeartbeatMS >> 1) < topicEndpointViewPollingRate) {
                if (theLogger.isWarnEnabled()) {
                    theLogger.warn("SolGeneosAgent: PollingRate too short! " + viewCount);
                }
            }
            theTopicEndpointView = new TopicEndpointView(this, ourClient, routerDN, hostName, ourSampler, groupHeader,
                    theMessageVPNView, viewCount);
            if (topicEndpointViewPollingRate >= minimumPollingRate) {
                theTopicEndpointView.setPollingRate(topicEndpointViewPollingRate, topicEndpointViewPageSize);
            }
        }
        viewCount++;
        if (!watchdog[viewCount] && neighborLinkViewPollingRate != 0) {
            if (theNeighborLinkView != null) {
                theNeighborLinkView.stop();
                theNeighborLinkView = null;
                if (theLogger.isWarnEnabled()) {
                    theLogger.warn("SolGeneosAgent: View RESTARTED " + viewCount);
                }
            }
            if ((internalHeartbeatMS >> 1) < neighborLinkViewPollingRate) {
                if (theLogger.isWarnEnabled()) {
                    theLogger.warn("SolGeneosAgent: PollingRate too short! " + viewCount);
                }
            }
            theNeighborLinkView = new NeighborLinkView(this, ourClient, routerDN, hostName, ourSampler, groupHeader,
                    viewCount);
            if (neighborLinkViewPollingRate >= minimumPollingRate) {
                theNeighborLinkView.setPollingRate(neighborLinkViewPollingRate);
            }
        }
        viewCount++;
        if (!watchdog[viewCount] && neighborStatsViewPollingRate != 0) {
            if (theNeighborStatsView != null) {
                theNeighborStatsView.stop();
                theNeighborStatsView = null;
                if (theLogger.isWarnEnabled()) {
                    theLogger.warn("SolGeneosAgent: View RESTARTED " + viewCount);
                }
            }
            if ((internalHeartbeatMS >> 1) < neighborStatsViewPollingRate) {
                if (theLogger.isWarnEnabled()) {
                    theLogger.warn("SolGeneosAgent: PollingRate too short! " + viewCount);
                }
            }
            theNeighborStatsView = new NeighborStatisticsView(this, ourClient, routerDN, hostName, ourSampler,
                    groupHeader, viewCount);
            if (neighborStatsViewPollingRate >= minimumPollingRate) {
                theNeighborStatsView.setPollingRate(neighborStatsViewPollingRate);
            }
        }
    }

    /**
     * Marks the view at index as alive for the current watchdog period. An index of 9 or more is
     * ignored.
     */
    public void kickDog(int index) {
        if (index < watchdog.length) {
            synchronized (watchdog) {
                watchdog[index] = true;
            }
        }
    }

    /**
     * Sets every entry to the given value while holding the array lock.
     */
    public void resetDog(boolean setting) {
        synchronized (watchdog) {
            for (int x = 0; x < watchdog.length; x++) {
                watchdog[x] = setting;
            }
        }
    }

    /**
     * Leaves only entry 0 false, so the next startOrRestartViews builds the alarms view alone.
     */
    public void startupDog() {
        synchronized (watchdog) {
            watchdog[0] = false; // AlarmsView is set to false at startup to prevent other startup until AlarmsView
                                 // loads it's startup values and signals it is done!
            for (int x = 1; x < watchdog.length; x++) {
                watchdog[x] = true;
            }
        }
    }

    /**
     * The inverse of startupDog: the alarms view keeps running and every other view is built on
     * the next pass.
     */
    public void startupFinishedDog() {
        synchronized (watchdog) {
            watchdog[0] = true;
            for (int x = 1; x < watchdog.length; x++) {
                watchdog[x] = false;
            }
        }
    }

    /**
     * The configured alarms rate must be copied before the watchdog is flipped, so that later
     * rebuilds of the alarms view use it. theAlarmsView must be non-null here. The views are built
     * with the client field that doAllTheWork created.
     */
    public void releaseTheViews() {
    	alarmsViewPollingRate = tempAlarmsViewPollingRate;
    	startupFinishedDog();
        if (alarmsViewPollingRate >= minimumPollingRate) {
            theAlarmsView.setPollingRate(alarmsViewPollingRate);
        }
    	startOrRestartViews(client);
    }
    
    /**
     * The MessageVPN view is stopped first. The fields keep their objects, so the next
     * startOrRestartViews calls stop on them again and logs RESTARTED before replacing them.
     */
    private void stopAllViews() {
        if (theMessageVPNView != null) {
            theMessageVPNView.stop();
        }
        if (theAlarmsView != null) {
            theAlarmsView.stop();
        }
        if (theMessageSpoolView != null) {
            theMessageSpoolView.stop();
        }
        if (theRedundancyStatusView != null) {
            theRedundancyStatusView.stop();
        }
        if (theClientStatsView != null) {
            theClientStatsView.stop();
        }
        if (theQueuesView != null) {
            theQueuesView.stop();
        }
        if (theTopicEndpointView != null) {
            theTopicEndpointView.stop();
        }
        if (theNeighborLinkView != null) {
            theNeighborLinkView.stop();
        }
        if (theNeighborStatsView != null) {
            theNeighborStatsView.stop();
        }
    }

    /**
     * Each numeric property without a default must be present and an integer. A missing one makes
     * new Integer(null) throw NumberFormatException.
     */
    private void setClientParameters() {
    	
        Properties p = loadGeneosProperties();

        ourSampler = p.getProperty("sampler");
        serverPort = p.getProperty("serverport");
        groupHeader = p.getProperty("groupheader");
        // Falls back to _ManEnt when the property is absent.
        suffixManagedEntity = p.getProperty("suffixmanagedentity", suffixManagedEntity);

        // Seconds are converted to milliseconds. For example, messageVPNviewPollingRate=30 gives
        // 30000.
        messageVPNviewPollingRate = new Integer(p.getProperty("messageVPNviewPollingRate")).intValue() * 1000;
        tempAlarmsViewPollingRate = new Integer(p.getProperty("alarmsViewPollingRate")).intValue() * 1000;
        messageSpoolViewPollingRate = new Integer(p.getProperty("messageSpoolViewPollingRate")).intValue() * 1000;
        redundancyStatusViewPollingRate = new Integer(p.getProperty("redundancyStatusViewPollingRate")).intValue() * 1000;
        clientStatsViewPollingRate = new Integer(p.getProperty("clientStatsViewPollingRate")).intValue() * 1000;
        queuesViewPollingRate = new Integer(p.getProperty("queuesViewPollingRate")).intValue() * 1000;
        queuesViewPageSize = new Integer(p.getProperty("queuesViewPageSize"));
        topicEndpointViewPollingRate = new Integer(p.getProperty("topicEndPointViewPollingRate")).intValue() * 1000;
        topicEndpointViewPageSize = new Integer(p.getProperty("topicEndPointViewPageSize"));
        neighborLinkViewPollingRate = new Integer(p.getProperty("neighborLinkViewPollingRate")).intValue() * 1000;
        neighborStatsViewPollingRate = new Integer(p.getProperty("neighborStatsViewPollingRate")).intValue() * 1000;

        // Recomputes the millisecond form as well. ticCountdown is not reloaded here.
        internalHeartbeat = new Integer(p.getProperty("watchDogTimeout")).intValue();
        internalHeartbeatMS = internalHeartbeat * 1000;
        geneosHeartbeat = new Integer(p.getProperty("geneosHeartbeat")).intValue();

    }

    /**
     * Appends exactly one string to results for each id in attrFiltered, in the set's insertion
     * order, so columns line up with the filter. Missing attributes and null values become empty
     * strings.
     */
    public static void prepAttributeValues(Vector<String> results, AttributeList attrsList,
            LinkedHashSet<AttributeId> attrFiltered) {
        Iterator<AttributeId> it = attrFiltered.iterator(); // iterate through my filter
        while (it.hasNext()) {
            AttributeId attrId = it.next();
            Attribute attrToDisplay = attrsList.get(attrId);
            if (attrToDisplay != null) {
                Object value = attrToDisplay.getAttrValue();
                if (value instanceof NullAttributeValue) {
                    results.addElement("");
                } else if (value instanceof DistinguishedName) {
                    // Only the RDN value of a distinguished name is shown, not the full name.
                    String valStr = ((DistinguishedName) value).getRDNValue().toString();
                    // client usernames and ACL profiles: drop everything from the last '?'
                    if (attrId.equals(AttributeId.clientUsername) || attrId.equals(AttributeId.aclProfile)) {
                        // For example, user1?vpnA becomes user1. A value without '?' is kept
                        // unchanged.
                        int index = valStr.lastIndexOf("?");
                        if (index >= 0) {
                            valStr = valStr.substring(0, index);
                        }
                    }
                    results.addElement(valStr);
                } else {
                    // Any other value is shown through its own toString.
                    results.addElement(attrToDisplay.getAttrValue().toString());
                }
            } else {
                results.addElement("");
            }
        }
    }

    /**
     * Calls doAllTheWork while running is set. doAllTheWork returns only once running is false, so
     * normally this loop makes a single pass.
     */
    @Override
    public void run() {
        if (theLogger.isInfoEnabled()) {
            theLogger.info("Run!");
        }
        while (running) {
            doAllTheWork(false);
        }
    }

    /**
     * Runs the whole lifecycle of one pass. It loads settings, waits for started, creates the
     * router, reads the host name, signs on and starts the views, and then runs the watchdog tic
     * loop until running is cleared. With startWithoutRun it calls start itself; any exception
     * from start is only logged.
     */
    void doAllTheWork(boolean startWithoutRun) {
        setClientParameters();

        // Create the connection
        client = new XmlRpcClient();
        
        try {
            if (startWithoutRun) {
                start();
            }
        } catch (Exception e) {
            if (theLogger.isFatalEnabled()) {
                theLogger.fatal("SolGeneosAgent: start exception");
            }
        }
        // Wait for start if init
        while (true) {
            // started is set by start(), so this loop polls once a second until then.
            if (started) {
                break;
            } else {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    if (theLogger.isWarnEnabled()) {
                        theLogger.warn("SolGeneosAgent: Thread Sleep exception 2");
                    }
                }
            }
        }

        // Skipped when destroy has already cleared running. hostName then stays null, and the pass
        // ends.
        if (running) {
            parameters = new Vector();
            // Retry until the router object has been created.
            while (running) {
                if (routerDN == null) {
                    // Create the router object
                    routerDN = createRouter();
                    try {
                        // Sleeps two seconds after every attempt, including the one that succeeds.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }
                } else {
                    break;
                }
            }

            if (routerDN != null) {
                // Retry until the router's host name has been read.
                while (running) {
                    if (hostName == null) {
                        Filter filter = null;
                        IMGetRequest getReq = null;
                        IMGetResponse getResp = null;
                        try {
                            // Build the view filter
                            filter = new Filter(ROUTER_EXCLUDABLE_ATTR_STARTUP);
                            // BASE_OBJECT asks for the router object alone, with full details,
                            // minus the excluded attributes.
                            getReq = new IMGetRequest(routerDN, GetPolicy.RESOURCE_DETAIL, Scope.BASE_OBJECT, filter);
                            getResp = IMManager.onlyInstance.performRequest(getReq);
                            List list = getResp.getManagedObjectDetails();
                            // Only the first returned object is read.
                            ManagedObjectDetails details = (ManagedObjectDetails) list.get(0);
                            AttributeList attrsList = details.getAttributeList();

                            Attribute attrToDisplay = attrsList.get(AttributeId.hostname);
                            if (attrToDisplay != null) {
                                // For example, a hostname of router1 with the default suffix gives
                                // router1_ManEnt. If the attribute is absent, hostName stays null
                                // and the request is repeated two seconds later.
                                hostName = (attrToDisplay.getAttrValue().toString()) + suffixManagedEntity;
                            }
                            attrToDisplay = attrsList.get(AttributeId.mgmtIPAddress);
                            if (attrToDisplay != null) {
                                hostIPaddress = (attrToDisplay.getAttrValue().toString());
                            }

                        } catch (IMException e) {
                            if (theLogger.isFatalEnabled()) {
                                theLogger.fatal("Bad host IP address");
                            }
                        }
                        // As with router creation, the two-second sleep also follows the request
                        // that succeeds.
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        if (hostName != null) {
            XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
            try {
                config.setServerURL(new URL("http://" + hostIPaddress + ":" + serverPort + "/xmlrpc"));
            } catch (MalformedURLException e) {
                // On a malformed URL, only a log entry is made and startup goes on with the config
                // as it stands.
                if (theLogger.isFatalEnabled()) {
                    theLogger.fatal("Bad URL");
                }
            }

            client.setConfig(config);

            String signOnMethod = null;
            try {
                parameters.addElement(geneosHeartbeat);
                // For example, router1_ManEnt with sampler sampler1 gives
                // router1_ManEnt.sampler1.signOn.
                signOnMethod = hostName + "." + ourSampler + "." + "signOn";
                String result = (String) client.execute(signOnMethod, parameters);
            } catch (XmlRpcException e) {
                // A failed sign-on is logged with its fault code, and the views are still started.
                if (theLogger.isFatalEnabled()) {
                    theLogger.fatal("Geneos set heartbeat exception on " + signOnMethod + ": " + e.code);
                }
            }

            // From here on, start() no longer re-arms startupDog.
            initialized = true;
            // Now start up all the data gathering views. Without an alarms view
            // the other views are released at once; otherwise they wait for it.
            if (tempAlarmsViewPollingRate==0){
            	startupFinishedDog();
            } else{
            	startupDog();
            }
            startOrRestartViews(client);
        } else {
            // Without a host name the pass ends at once, and run's loop exits as well.
            running=false;
        }

        // Each tic is one internalTic sleep. While stopped, tics pass without counting down.
        while (running) {
            try {
                Thread.sleep(internalTic);
            } catch (InterruptedException e) {
                if (theLogger.isWarnEnabled()) {
                    theLogger.warn("SolGeneosAgent: Thread Sleep exception 3");
                }
            }
            if (started) {
                // Counts down once per tic. With internalHeartbeat 180 and a 1000 ms tic, the
                // check runs about every 180 seconds.
                if (--ticCountdown <= 0) {
                    ticCountdown = internalHeartbeat;
                    // Views first rebuild whatever is still false from the last period, then every
                    // entry is cleared. Each view must call kickDog again before the next check,
                    // or it is rebuilt.
                    startOrRestartViews(client);
                    resetDog(false);
                }
            }
        }
        if (theLogger.isInfoEnabled()) {
            theLogger.info("Exiting");
        }

    }
}
