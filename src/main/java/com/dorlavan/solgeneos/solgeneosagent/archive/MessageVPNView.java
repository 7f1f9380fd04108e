/*
 * Polls a router for its message VPNs on a background thread and publishes them as a summary table
 * to a Geneos netprobe over XML-RPC. The constructor stores the target names and starts the inner
 * ProbeInterface thread at once. On each cycle that thread may first confirm that the managed
 * entity, sampler and view exist, creating the view if it is missing. It then fetches first-level
 * MessageVPN summaries through IMManager, builds one row per VPN and replaces the whole view
 * table. The thread shares the parameters vector, status flags and VPN name lists with the outer
 * object, and stop() ends the loop after its current cycle.
 */
package com.dorlavan.solgeneos.solgeneosagent.archive;

import com.dorlavan.im.IMException;
import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.attribute.AttributeList;
import com.dorlavan.im.dn.DistinguishedName;
import com.dorlavan.im.objects.ManagedObjectDetails;
import com.dorlavan.im.objects.router.MessageVPN;
import com.dorlavan.im.request.Filter;
import com.dorlavan.im.request.GetPolicy;
import com.dorlavan.im.request.IMGetRequest;
import com.dorlavan.im.request.IMGetResponse;
import com.dorlavan.im.request.Scope;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;

public class MessageVPNView {

    private static Log theLogger = LogFactory.getLog(MessageVPNView.class.getName());

    /**
     * Sleep between cycles in milliseconds (default 20 s); the thread reads it on every loop, so
     * setPollingRate takes effect at the next sleep.
     */
    private int dataPollingRate = 20000;

    private SolGeneosAgent thisParent;

    private ProbeInterface theProbeInterface;

    private String managedEntity;

    private String sampler;

    private String viewName = "MessageVPN";

    private String groupHeading;

    /**
     * Passed to the parent's kickDog after every sleep, so the parent sees one kick per cycle.
     */
    private int ourWatchdogIndex;

    /**
     * Volatile so the polling thread sees the false written by stop() from another thread.
     */
    private volatile boolean running = true;

    private boolean viewExists = false;

    /**
     * When true, the next cycle re-runs the Geneos existence checks; it is cleared once polling
     * starts and set again only after an XML-RPC failure.
     */
    private boolean checkGeneos = true;

    /**
     * Ends the check chain holding whether the sampler exists (false if the entity is missing);
     * together with viewExists it gates data polling, and it keeps its value across cycles while
     * checks are skipped.
     */
    private boolean booleanResult = false;

    /**
     * Suppresses repeated check logs: set after every pass, cleared when the managed entity is
     * found or an update fails over XML-RPC.
     */
    private boolean updatedLogs = false;

    /**
     * Single argument vector reused by every XML-RPC call; each call overwrites element 0, so it
     * must always hold at least one element.
     */
    private Vector parameters;

    private int numMessageVPN = 0;

    /**
     * Snapshot returned by getMessageVPNs; it is replaced by a clone of workingMessageVPNnames
     * after each poll, not modified in place.
     */
    private Vector messageVPNnames;

    private Vector workingMessageVPNnames;

    /**
     * The router this view polls, as given to its constructor.
     */
    private DistinguishedName routerDN;

    /**
     * The row-building loop reads the values by position in this order: name, status, operational,
     * subscriptions, connections.
     */
    private static final AttributeId[] MESSAGE_VPN_SUMMARY_ATTRS = {AttributeId.name,
            AttributeId.vpnStatus, AttributeId.vpnOperational, AttributeId.vpnNumSubscriptions,
            AttributeId.vpnNumConnections};

    /**
     * A LinkedHashSet keeps the array's insertion order, which the positional reads in the loop
     * depend on.
     */
    private static LinkedHashSet<AttributeId> msgVpnSummaryAttrs = new LinkedHashSet<AttributeId>();

    static {
        for (int i = 0; i < MESSAGE_VPN_SUMMARY_ATTRS.length; i++) {
            msgVpnSummaryAttrs.add(MESSAGE_VPN_SUMMARY_ATTRS[i]);
        }
    }

    public MessageVPNView(final SolGeneosAgent ourParent, final XmlRpcClient ourClient,
            final DistinguishedName ourRouterDN, final String ourManagedEntity,
            final String ourSampler, final String ourGroupHeading, final int watchdogIndex) {
        thisParent = ourParent;
        managedEntity = ourManagedEntity;
        sampler = ourSampler;
        groupHeading = ourGroupHeading;
        ourWatchdogIndex = watchdogIndex;
        // Seeded with one element so the first setElementAt(…, 0) does not throw.
        parameters = new Vector();
        parameters.addElement(managedEntity);
        routerDN = ourRouterDN;
        // Both lists start with room for 20 names and grow by 20 at a time.
        messageVPNnames = new Vector(20, 20);
        workingMessageVPNnames = new Vector(20, 20);

        if (theLogger.isInfoEnabled()) {
            theLogger.info("Managed Entity: " + managedEntity + " Sampler: " + sampler);
        }

        // The thread starts inside the constructor, so its first cycle may begin before
        // setPollingRate is called.
        theProbeInterface = new ProbeInterface(ourClient);
        theProbeInterface.start();
    }

    public void setPollingRate(final int newPollingRate) {
        dataPollingRate = newPollingRate;
    }

    /**
     * Only clears the flag; the loop notices it after the current sleep and kick, so exit can take
     * up to one polling interval.
     */
    public void stop() {
        running = false;
    }

    /**
     * Returns the current snapshot; a later poll assigns a new vector to the field, so a vector
     * already returned is not changed by later polls.
     */
    public Vector getMessageVPNs() {
        return messageVPNnames;
    }

    private class ProbeInterface extends Thread {
        XmlRpcClient ourClient;

        public ProbeInterface(final XmlRpcClient theClient) {
            ourClient = theClient;
        }

        /**
         * Main routine.
         */
        @Override
        public void run() {

            while (running) {
                // check Geneos entities exist
                if (checkGeneos) {
                    String result = null;
                    booleanResult = false;
                    try {
                        // Element 0 may still hold the table or view name from an earlier call, so
                        // it is reset before each check.
                        parameters.setElementAt(managedEntity, 0);
                        booleanResult = (Boolean) ourClient
                                .execute("_netprobe.managedEntityExists", parameters);
                    } catch (final XmlRpcException e) {
                        if (!updatedLogs) {
                            if (theLogger.isWarnEnabled()) {
                                theLogger.warn("Geneos ManEnt exception: " + e.code);
                            }
                        }
                    }

                    // Finding the entity re-enables logging, so the outcome of every check in this
                    // pass is reported.
                    if (booleanResult) {
                        updatedLogs = false;
                    }

                    if (!updatedLogs) {
                        if (theLogger.isInfoEnabled()) {
                            theLogger.info("Managed Entity exists? " + booleanResult);
                        }
                    }

                    // The sampler is checked only if the entity exists; booleanResult is reset
                    // first so an exception leaves it false.
                    if (booleanResult) {
                        booleanResult = false;
                        try {
                            parameters.setElementAt(managedEntity + "." + sampler, 0);
                            booleanResult = (Boolean) ourClient.execute(
                                    "_netprobe.samplerExists", parameters);
                        } catch (final XmlRpcException e) {
                            if (!updatedLogs) {
                                if (theLogger.isWarnEnabled()) {
                                    theLogger.warn("Geneos Sampler exception: " + e.code);
                                }
                            }
                        }
                    }

                    if (!updatedLogs) {
                        if (theLogger.isInfoEnabled()) {
                            theLogger.info("Sampler exists? " + booleanResult);
                        }
                    }

                    viewExists = false;
                    if (booleanResult) {
                        try {
                            // The view is addressed as groupHeading-viewName, e.g. heading
                            // "Router" gives "Router-MessageVPN".
                            parameters.setElementAt(groupHeading + "-" + viewName, 0);
                            viewExists = (Boolean) ourClient.execute(managedEntity + "." + sampler
                                    + ".viewExists", parameters);
                        } catch (final XmlRpcException e) {
                            if (!updatedLogs) {
                                if (theLogger.isWarnEnabled()) {
                                    theLogger.warn("Geneos Viewread exception: " + e.code);
                                }
                            }
                        }
                    }

                    if (!updatedLogs) {
                        if (theLogger.isInfoEnabled()) {
                            theLogger.info("View exists? " + viewExists);
                        }
                    }

                    // Create view
                    if (booleanResult && !viewExists) {
                        parameters.setElementAt(viewName, 0);
                        // createView takes two arguments, the bare view name and the group
                        // heading, so the vector grows to two elements here.
                        parameters.addElement(groupHeading);
                        try {
                            result = (String) ourClient.execute(managedEntity + "." + sampler
                                    + ".createView", parameters);
                            // Reached only if createView returned without an exception.
                            viewExists = true;
                        } catch (final XmlRpcException e) {
                            if (!updatedLogs) {
                                if (theLogger.isWarnEnabled()) {
                                    theLogger.warn("Geneos Viewcreate exception: " + e.code);
                                }
                            }
                        }
                        // reset parameters array
                        parameters.removeAllElements();
                        // Shrinks the vector back to one element; otherwise later calls would also
                        // send the stale group heading as a second argument.
                        parameters.addElement("");
                        if (!updatedLogs) {
                            if (theLogger.isInfoEnabled()) {
                                theLogger.info("View setup " + result);
                            }
                        }
                    }
                }

                updatedLogs = true;

                // Geneos OK so get summary messageVPN data
                if (booleanResult && viewExists) {
                    // Checks are skipped in later cycles until an XML-RPC error sets checkGeneos
                    // again.
                    checkGeneos = false;
                    try {
                        final Vector table = new Vector();
                        // Header row; every data row below has the same four columns.
                        table.addElement(Arrays.asList("Message VPN", "Status",
                                "Number of Subscriptions", "Number of Connections"));

                        Filter vpnfilter = null;
                        IMGetRequest getReq = null;
                        IMGetResponse getResp = null;

                        final Class vpnClazz = MessageVPN.class;
                        vpnfilter = new Filter(vpnClazz, null);
                        // Asks for resource summaries of MessageVPN objects directly under the
                        // router only.
                        getReq = new IMGetRequest(routerDN, GetPolicy.RESOURCE_SUMMARY,
                                Scope.FIRST_LEVEL_ONLY, vpnfilter);

                        getResp = IMManager.onlyInstance.performRequest(getReq);

                        final Vector attributeValues = new Vector();
                        String messageVPNname;
                        String statusStr;

                        // Pull back ManagementObjects for each message VPN
                        final List list = getResp.getManagedObjectDetails();

                        // With no VPNs the table is still sent, containing just the header row.
                        if (list != null && list.size() > 0) {

                            Iterator it = list.iterator();
                            while (it.hasNext()) {
                                final ManagedObjectDetails details = (ManagedObjectDetails) it
                                        .next();

                                final AttributeList attrsList = details.getAttributeList();

                                SolGeneosAgent.prepAttributeValues(attributeValues, attrsList,
                                        msgVpnSummaryAttrs);

                                // Status mapping: enabled and operational gives Up, enabled but
                                // not operational gives Down, and not enabled gives Disabled
                                // whatever the operational value is.
                                boolean vpnStatus = false;
                                boolean vpnOperational = false;
                                int count = 0;

                                messageVPNname = attributeValues.elementAt(count++).toString();
                                workingMessageVPNnames.addElement(messageVPNname);

                                // Only an element equal to the String "true" counts as true.
                                if (attributeValues.elementAt(count++).equals("true")) {
                                    vpnStatus = true;
                                }

                                if (attributeValues.elementAt(count++).equals("true")) {
                                    vpnOperational = true;
                                }

                                if (vpnStatus && vpnOperational) {
                                    statusStr = "Up";
                                } else if (vpnStatus && !vpnOperational) {
                                    statusStr = "Down";
                                } else {
                                    statusStr = "Disabled";
                                }

                                table.addElement(Arrays.asList(messageVPNname, statusStr,
                                        attributeValues.elementAt(count++),
                                        attributeValues.elementAt(count++)));

                                // Cleared so the next VPN's values start again at index 0.
                                attributeValues.clear();
                            }
                        }

                        // The whole table is sent as the single argument, replacing every row in
                        // the view.
                        parameters.setElementAt(table, 0);
                        ourClient.execute(managedEntity + "." + sampler + "." + groupHeading + "-"
                                + viewName + ".updateEntireTable", parameters);

                        if (theLogger.isDebugEnabled()) {
                            theLogger.debug("Updated View");
                        }

                    } catch (final XmlRpcException e) {
                        // An XML-RPC failure forces the existence checks next cycle and re-enables
                        // their logging.
                        checkGeneos = true;
                        updatedLogs = false;
                        if (theLogger.isWarnEnabled()) {
                            theLogger.warn("Geneos interface problem: " + e.code);
                        }

                        // reset parameters array
                        parameters.removeAllElements();
                        parameters.addElement("");

                    } catch (final IMException e) {
                        if (theLogger.isWarnEnabled()) {
                            theLogger.warn("IMException: " + e.toString());
                        }
                    } catch (final Exception e) {
                        if (theLogger.isWarnEnabled()) {
                            theLogger.warn("General Exception: " + e.toString());
                        }
                    }

                    // Runs even after an exception, so the snapshot then holds only the names
                    // gathered before the failure.
                    messageVPNnames = (Vector) workingMessageVPNnames.clone();
                    workingMessageVPNnames.clear();
                }

                try {
                    sleep(dataPollingRate);
                } catch (final InterruptedException e) {
                    if (theLogger.isWarnEnabled()) {
                        theLogger.warn("Sleep exception: " + e);
                    }
                }
                // kick dog
                thisParent.kickDog(ourWatchdogIndex);
            }

            // Logged once when the loop ends after stop().
            if (theLogger.isInfoEnabled()) {
                theLogger.info("Exit");
            }
        }
    }
}
