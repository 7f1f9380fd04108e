/*
 * Polls topic endpoint summaries for every Message VPN that a MessageVPNView reports and publishes
 * them as one Geneos table over XML-RPC. The constructor starts a ProbeInterface thread that loops
 * until stop() is called. On the first pass, and again after any XML-RPC failure, it checks that
 * the managed entity, sampler and view exist on the Netprobe, creating the view if it is missing.
 * Once validated, each poll pages through IMManager requests for each VPN, builds one row per
 * endpoint and replaces the whole view with updateEntireTable. Every loop then sleeps and kicks
 * the parent's watchdog.
 */
package com.dorlavan.solgeneos.solgeneosagent.archive;

import com.dorlavan.common.util.expression.Expression;
import com.dorlavan.im.IMException;
import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.AttributeFilter;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.attribute.AttributeList;
import com.dorlavan.im.attribute.NameMsgVpnPagingFilter;
import com.dorlavan.im.dn.DistinguishedName;
import com.dorlavan.im.objects.ManagedObjectDetails;
import com.dorlavan.im.objects.router.TopicEndpoint;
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

/*
 ** The TopicEndpointView class is responsible for getting data on Message VPNs on the appliance, Topic Endpoints, 
 ** and then filling and distributing the data to the Netprobe. 
 **
 */
public class TopicEndpointView
{
    private static Log       theLogger           = LogFactory.getLog(TopicEndpointView.class.getName());

    /**
     * Used both as the pause between result pages of one VPN and as the normal pause between full
     * polls.
     */
    private int              dataPollingRate     = 2000;                                                // Polling period in milliseconds.
    /**
     * Passed as the rows-per-page size of each paging filter; the debug log reports it as the row
     * count whatever a page actually returned.
     */
    private int              pageSizePerPoll     = 100;                                                 // number of rows per poll

    /**
     * Used only to kick the watchdog at ourWatchdogIndex from the polling thread.
     */
    private SolGeneosAgent   thisParent;                                                                // GeneosParent;

    private ProbeInterface   theProbeInterface;                                                         // Netprobe interface thread

    private String           managedEntity;                                                             // name of the Managed Entity as sent to the Geneos Netprobe
    private String           sampler;                                                                   // name of the Manager Entity's Sampler
    private String           viewName            = "TopicEndpoints";                                    // name of the View in Geneos.
    private String           groupHeading;                                                              // Grooup Heading to use when forming any View
    private int              ourWatchdogIndex;                                                          // index of the watchdog counter that should be "kicked" on update status

    private volatile boolean running             = true;                                                // is the program running OK (not shutting down)
    private boolean          viewExists          = false;                                               // Is the required View defined in Geneos
    private boolean          checkGeneos         = true;                                                // should the Geneos Server be dynamically checked each poll period (set to false after detection)
    /**
     * Holds the sampler check result. Because the check block is skipped while checkGeneos is
     * false, the value from the last successful check carries over and keeps the polling branch
     * enabled on later loops.
     */
    private boolean          booleanResult       = false;                                               // general purpose return from Geneos function calls
    /**
     * True suppresses the repeated warn and info messages of the check block, so a Netprobe that
     * stays unreachable is logged once rather than on every 20-second retry.
     */
    private boolean          updatedLogs         = false;                                               // was the Logs updated on last poll?
    /**
     * The single argument list shared by every XML-RPC call. Each call overwrites element 0, so
     * the vector must always hold at least one element; createView is the only call that adds a
     * second.
     */
    private Vector           parameters;

    /**
     * Set per page when rows came back, and forced true after a table write so the outer loop
     * waits dataPollingRate before the next poll.
     */
    private boolean          endpointsInMsgVpn;                                                        // do we have topic endpoints in this Message VPN?
    /**
     * Counts pages only inside the debug log statement, so it advances only when debug logging is
     * on.
     */
    private int              page;
    /**
     * Cleared at the top of each loop; any failure sets it so the end of the loop waits 20 seconds
     * instead of dataPollingRate.
     */
    private boolean          slowDownProcessing  = false;
    /**
     * Ensures the header row is added once per table even though the VPN loop visits the header
     * code for every VPN.
     */
    private boolean          createColumnNames;

    /**
     * The router this view polls, as given to its constructor.
     */
    private DistinguishedName routerDN;
    /**
     * Read at the start of every poll, so VPNs added or removed there show up on the next poll.
     */
    private MessageVPNView   theMessageVPNView;                                                         // the thread reading the Message VPNs
    /**
     * Row values are read by position, so this order must match columnNames entry for entry.
     */
    private static final AttributeId[] TOPIC_ENDPOINT_SUMMARY_ATTRS = { AttributeId.name, AttributeId.msgVpn, AttributeId.type,
                                                                       AttributeId.adCurrNumMsgsSpooled, AttributeId.adCurrDiskUsage, AttributeId.endptBindCount,
                                                                       AttributeId.ingressConfigStatus, AttributeId.egressConfigStatus, AttributeId.ingressSelectorPresent };

    /**
     * Sent as the first row of every table and becomes the Geneos column headings.
     */
    private static List<String> columnNames           = Arrays.asList(new String[] { "Topic Endpoint Name", "Message VPN", "Primary / Backup", "Messages Spooled", "Spool Usage",
                                                                                      "Bind Count", "Ingress Status", "Egress Status", "Selector" });

    private static LinkedHashSet<AttributeId> topicEndpointSummaryAttrs = new LinkedHashSet<AttributeId>();

    /**
     * Copies the array into a LinkedHashSet, which iterates in insertion order, so the set keeps
     * the same column order as the array.
     */
    static
    {
        for (int i = 0; i < TOPIC_ENDPOINT_SUMMARY_ATTRS.length; i++) {
            topicEndpointSummaryAttrs.add(TOPIC_ENDPOINT_SUMMARY_ATTRS[i]);
        }
    }

    /*
     ** Constructor for the TopicEndpointView thread. This is a thread that deals with collecting TopicEndpoint information for MessagVPNs (ENDPOINTs)
     ** and sending the information to the Geneos Netprobe.
     */
    public TopicEndpointView(SolGeneosAgent ourParent, XmlRpcClient ourClient, DistinguishedName ourRouterDN, String ourManagedEntity, String ourSampler, String ourGroupHeading,
                             MessageVPNView ourMessageVPNView, int watchdogIndex) {
        
        thisParent = ourParent;
        managedEntity = ourManagedEntity;
        sampler = ourSampler;
        groupHeading = ourGroupHeading;
        ourWatchdogIndex = watchdogIndex;
        theMessageVPNView = ourMessageVPNView;
        // parameters starts with one element holding the managed entity name, which the first
        // existence check overwrites with the same value.
        parameters = new Vector();
        parameters.addElement(managedEntity);

        routerDN = ourRouterDN;

        if (theLogger.isInfoEnabled()) {
            theLogger.info("Managed Entity: " + managedEntity + " Sampler: " + sampler);
        }

        // start the Netprobe interface thread
        theProbeInterface = new ProbeInterface(ourClient);
        // Polling begins as soon as the object is built, so a later setPollingRate call takes
        // effect only from the next page or sleep.
        theProbeInterface.start();

    }

    // ------------------------------------------------------------------
    //
    public void setPollingRate(int newPollingRate, int newPageSize) {
        // No synchronisation with the polling thread; both values are read fresh at each page
        // request and sleep.
        dataPollingRate = newPollingRate;
        pageSizePerPoll = newPageSize;
    }

    // -----------------------------------------------------------
    //
    public void stop() {
        // running is volatile, so the polling thread sees this on its next check. It then leaves
        // the paging loop, skips the table write and exits after the current sleep and watchdog
        // kick.
        running = false;
    }

    //----------------------------------------------------------------------------------------------
    // Thread that controls all operations to the Geneos Netprobe for gathering data about the Topic Endpoints.
    //
    private class ProbeInterface extends Thread
    {
        XmlRpcClient ourClient;

        /**
         * Keeps the XML-RPC client that the constructor passed in for every Netprobe call made by
         * this thread.
         */
        public ProbeInterface(XmlRpcClient theClient) {
            ourClient = theClient;
        }

        /**
         * Each pass either validates the Geneos objects, gathers and writes one full table, or
         * both, and then sleeps. Every exception is caught inside the loop, so the thread ends
         * only when running is cleared.
         */
        @Override
        @SuppressWarnings("unchecked")
        public void run() {
            Vector table;
            Vector attributeValues;
            String result = null;

            //Checks if the probe name, sampler, and view exists in Geneos
            while (running) {
                slowDownProcessing = false;

                if (checkGeneos) {

                    booleanResult = false;
                    try {
                        // Checks that the managed entity exists. A failed call leaves
                        // booleanResult false, which skips the sampler and view checks for this
                        // pass.
                        parameters.setElementAt(managedEntity, 0);
                        booleanResult = (Boolean) ourClient.execute("_netprobe.managedEntityExists", parameters);
                    } catch (XmlRpcException ee) {
                        if (!updatedLogs && theLogger.isWarnEnabled()) {
                            theLogger.warn("Geneos ManEnt exception: " + ee.code);
                        }
                        slowDownProcessing = true;
                    }
                    // Re-enables logging once the entity is found, so the results of the rest of
                    // this check are reported even after earlier failures were suppressed.
                    if (booleanResult)
                        updatedLogs = false;

                    if (!updatedLogs && theLogger.isInfoEnabled()) {
                        theLogger.info("Managed Entity exists? " + booleanResult);
                    }

                    if (booleanResult) {
                        booleanResult = false;
                        try {
                            // Samplers are addressed as entity.sampler; for example, entity "ME1"
                            // with sampler "S1" becomes "ME1.S1".
                            parameters.setElementAt(managedEntity + "." + sampler, 0);
                            booleanResult = (Boolean) ourClient.execute("_netprobe.samplerExists", parameters);
                        } catch (XmlRpcException ee) {
                            if (!updatedLogs && theLogger.isWarnEnabled()) {
                                theLogger.warn("Geneos Sampler exception: " + ee.code);
                            }
                            slowDownProcessing = true;
                        }
                    }

                    if (!updatedLogs && theLogger.isInfoEnabled()) {
                        theLogger.info("Sampler exists? " + booleanResult);
                    }

                    // Reset before the check so a failed or skipped call leaves the view marked
                    // missing.
                    viewExists = false;
                    if (booleanResult) {
                        try {
                            // The Geneos view is named groupHeading, a hyphen and viewName; a
                            // heading "Router1" gives "Router1-TopicEndpoints", the same name the
                            // update calls use.
                            parameters.setElementAt(groupHeading + "-" + viewName, 0);
                            viewExists = (Boolean) ourClient.execute(managedEntity + "." + sampler + ".viewExists", parameters);
                        } catch (XmlRpcException ee) {
                            if (!updatedLogs && theLogger.isWarnEnabled()) {
                                theLogger.warn("Geneos Viewread exception: " + ee.code);
                            }
                            slowDownProcessing = true;
                        }
                    }

                    if (!updatedLogs && theLogger.isInfoEnabled()) {
                        theLogger.info("View exists? " + viewExists);
                    }

                    // Creates view if there is a sampler, but no view
                    if (booleanResult && (!viewExists)) {
                        // createView takes the view name and the group heading as two separate
                        // arguments, so the list temporarily grows to two elements.
                        parameters.setElementAt(viewName, 0);
                        parameters.addElement(groupHeading);

                        try {
                            result = (String) ourClient.execute(managedEntity + "." + sampler + ".createView", parameters);
                            // Only reached when createView returns without an exception, so a
                            // failed create leaves viewExists false and the check repeats next
                            // loop.
                            viewExists = true;
                        } catch (XmlRpcException ee) {
                            slowDownProcessing = true;
                            if (!updatedLogs && theLogger.isWarnEnabled()) {
                                theLogger.warn("Geneos Viewcreate exception: " + ee.code);
                            }
                        }
                        // Shrinks the list back to one element so later setElementAt(..., 0) calls
                        // have a slot to overwrite.
                        parameters.removeAllElements();
                        parameters.addElement("");
                        if (!updatedLogs && theLogger.isInfoEnabled()) {
                            theLogger.info("View setup " + result);
                        }
                    }
                }
                // Suppresses check-block logging for later passes until a success or an XML-RPC
                // failure re-enables it.
                updatedLogs = true; // report future logs

                //  If Geneos validated the probe/sampler/view, continue with the information gathiring
                if (booleanResult && viewExists) {
                    // Validation is skipped from now on; only the XML-RPC catch below sets it back
                    // to true.
                    checkGeneos = false;

                    // Stage the Geneos Table
                    table = new Vector();

                    // Reused for each row and cleared after each one, so positions 0 to 8 always
                    // belong to the current endpoint.
                    attributeValues = new Vector();
                    try {
                        page = 0;
                        createColumnNames = true;
                        IMGetRequest getReq = null;
                        IMGetResponse getResp = null;
                        NameMsgVpnPagingFilter filter = null;


                        // An empty or missing VPN list causes a 20-second wait and no table write,
                        // so the Geneos view keeps whatever was last written.
                        Vector msgVPNs = theMessageVPNView.getMessageVPNs();
                        if (msgVPNs == null || msgVPNs.isEmpty()) {
                            slowDownProcessing = true;
                        } else {
                            String msgVPNname;
                            
                            for (int x = 0; x < msgVPNs.size(); x++) {
                                msgVPNname = (String)msgVPNs.get(x);
                                filter = null;
                                
                                // set up a request for topic endpoint summary data (loop if necessary)
                                getReq = null;
                                getResp = null;

                                int rowsPerPage = pageSizePerPoll;
                                String namePattern = null;
                                String vpnPattern = msgVPNname;
                                Boolean durable = null;
                                Expression expr = null;
                                if (durable != null) {
                                    AttributeFilter attrFilter = new AttributeFilter(AttributeId.durable, new Boolean(durable.booleanValue()), true);
                                    expr = new Expression();
                                    expr.add(attrFilter);
                                }
                               
                                // A fresh filter per VPN limits results to that VPN. The same
                                // instance is then passed to every page request, and its getCount
                                // decides when paging stops.
                                filter = new NameMsgVpnPagingFilter(TopicEndpoint.class, expr, rowsPerPage, "", -1L, namePattern, vpnPattern, null);

                                // insert the Field Names
                                if (createColumnNames) {
                                    table.addElement(columnNames);
                                    createColumnNames = false;
                                }

                                // now go through the list of Topic Endpoints in this Message VPN (broken into pages maybe)
                                while (running) {
                                    // A new request is built for each page but always carries the
                                    // same filter object.
                                    getReq = new IMGetRequest(routerDN, GetPolicy.RESOURCE_SUMMARY, Scope.FIRST_LEVEL_ONLY, filter);

                                    // An IMException thrown here skips to the handler below, which
                                    // still sends the rows gathered so far.
                                    getResp = IMManager.onlyInstance.performRequest(getReq);

                                    // Reset for each page so it reflects only whether this page
                                    // returned rows.
                                    endpointsInMsgVpn = false;
                                    List list = getResp.getManagedObjectDetails();
                                    if (list != null && list.size() > 0) {
                                        endpointsInMsgVpn = true;

                                        ManagedObjectDetails details = null;
                                        Iterator it = list.iterator();
                                        int count;
                                        while (it.hasNext()) {
                                            count = 0;
                                            details = (ManagedObjectDetails) it.next();
                                            AttributeList attrsList = details.getAttributeList();
                                            // prepAttributeValues has to leave at least nine
                                            // values in attributeValues, because the row below
                                            // reads positions 0 to 8.
                                            SolGeneosAgent.prepAttributeValues(attributeValues, attrsList, topicEndpointSummaryAttrs);

                                            // now the AttributeValues contains fields for one row, insert into table
                                                // Builds one Geneos row from exactly nine values, in
                                                // the same order as columnNames and
                                                // TOPIC_ENDPOINT_SUMMARY_ATTRS. Adding or removing
                                                // an attribute means changing all three together, or
                                                // the columns shift or elementAt throws.
                                                table.addElement(Arrays.asList(attributeValues.elementAt(count++),
                                                    attributeValues.elementAt(count++),
                                                    attributeValues.elementAt(count++),
                                                    attributeValues.elementAt(count++), attributeValues.elementAt(count++),
                                                    attributeValues.elementAt(count++),
                                                    attributeValues.elementAt(count++),
                                                    attributeValues.elementAt(count++), attributeValues.elementAt(count++)));
                                            // Without this the next endpoint's values would be
                                            // appended after this one's, and the row would repeat
                                            // the first endpoint's values.
                                            attributeValues.clear();
                                        }
                                        if (theLogger.isDebugEnabled()) {
                                            theLogger.debug("TEV: Prep " + pageSizePerPoll + " rows, page " + page++);
                                        }
                                    }

                                    // stop paging when the filter reports no more rows
                                    if (filter.getCount() <= 0)
                                        break;
                                    // Waits and kicks the watchdog between pages that returned
                                    // rows, so a VPN with many pages is paced and does not trip
                                    // the watchdog.
                                    if (endpointsInMsgVpn) {
                                        try {
                                            Thread.sleep(dataPollingRate);
                                        } catch (InterruptedException e) {
                                            if (theLogger.isWarnEnabled()) {
                                                theLogger.warn("Sleep exception (1): " + e);
                                            }
                                        }
                                        thisParent.kickDog(ourWatchdogIndex);
                                    }
                                }
                            }
                            // Skipped after stop() so a shutdown does not push a partial table.
                            // For example, two VPNs with three and zero endpoints produce a header
                            // plus three rows.
                            if (running) {
                                if (theLogger.isDebugEnabled()) {
                                    theLogger.debug("Writing to Probe");
                                }
                                long startTime = System.currentTimeMillis();
                                // The whole table becomes the single argument, replacing the last
                                // string left in element 0.
                                parameters.setElementAt(table, 0);
                                // Replaces every row of the view. Any endpoint missing from this
                                // poll disappears from Geneos.
                                ourClient.execute(managedEntity + "." + sampler + "." + groupHeading + "-" + viewName + ".updateEntireTable", parameters);

                                if (theLogger.isDebugEnabled()) {
                                    theLogger.debug("TEV: Updated Views " + (System.currentTimeMillis() - startTime));
                                }
                                // Forces the normal dataPollingRate wait at the end of the loop
                                // even when the last page was empty.
                                endpointsInMsgVpn = true;
                            }
                        }
                    } // end of try
                    catch (XmlRpcException ee)
                    {
                        // Any Netprobe call failure, including the table update, sends the next
                        // loop back through the existence checks and turns logging back on.
                        checkGeneos = true; // do a Geneos status check
                        updatedLogs = false;
                        if (theLogger.isWarnEnabled()) {
                            theLogger.warn("Geneos interface problem: " + ee.code);
                        }
                        // Restores the one-element argument list, since the failure may have
                        // happened while createView's two-element form or the table was in place.
                        parameters.removeAllElements();
                        parameters.addElement("");
                        slowDownProcessing = true;
                    } catch (IMException e) {
                        if (theLogger.isWarnEnabled()) {
                            theLogger.warn("IMException: is message-spool operational?");
                        }

                        slowDownProcessing = true;

                        // update the Probe table with the rows gathered so far
                        parameters.setElementAt(table, 0);

                        try {
                            ourClient.execute(managedEntity + "." + sampler + "." + groupHeading + "-" + viewName + ".updateEntireTable", parameters);
                        } catch (XmlRpcException ee1) {
                            if (theLogger.isWarnEnabled()) {
                                theLogger.warn("Geneos interface problem 2: " + ee1.code);
                            }
                            // On a failed partial write, arguments are reset and the Geneos
                            // objects are checked again on the next loop, as in the handler above.
                            parameters.removeAllElements();
                            parameters.addElement("");
                            checkGeneos = true; // do a Geneos status check
                        }
                    } catch (Exception e) {
                        if (theLogger.isWarnEnabled()) {
                            theLogger.warn("General Exception: " + e.toString());
                        }
                        slowDownProcessing = true;
                    }
                }

                // Wait before the next round of polling, then kick the dog
                if (endpointsInMsgVpn || checkGeneos || slowDownProcessing) {
                    try {
                        if (slowDownProcessing) {
                            // A fixed 20-second back-off after any failure, whatever
                            // dataPollingRate is set to.
                            Thread.sleep(20000); // 20 seconds
                        } else {
                            Thread.sleep(dataPollingRate);
                        }
                    } catch (InterruptedException e) {
                        if (theLogger.isWarnEnabled()) {
                            theLogger.warn("Sleep exception: " + e);
                        }
                    }
                }
                // Kicked on every pass, including failed ones, so the watchdog tracks that this
                // thread is still looping rather than that data was written.
                thisParent.kickDog(ourWatchdogIndex);
            } // end of while (running) loop

            if (theLogger.isInfoEnabled()) {
                theLogger.info("Exit");
            }
        }
    }
}
