package com.dorlavan.solgeneos.solgeneosagent.archive;

import com.dorlavan.im.IMException;
import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.attribute.AttributeList;
import com.dorlavan.im.dn.DistinguishedName;
import com.dorlavan.im.objects.ManagedObjectDetails;
import com.dorlavan.im.objects.common.CurrentData;
import com.dorlavan.im.objects.router.MessageSpool;
import com.dorlavan.im.request.Filter;
import com.dorlavan.im.request.GetPolicy;
import com.dorlavan.im.request.IMGetRequest;
import com.dorlavan.im.request.IMGetResponse;
import com.dorlavan.im.request.Scope;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;

/* ------------------------------------------------------------- */
/* MessageSpoolView                                */
/* Data interface to the Geneos probe view                       */
/* ------------------------------------------------------------- */

public class MessageSpoolView {

    // private variables
    private static Log theLogger = LogFactory.getLog(MessageSpoolView.class.getName());
    private int dataPollingRate = 20000; // waiting interval between data updates (in milliseconds)
    private SolGeneosAgent thisParent; // reference to update watchdog
    private ProbeInterface theProbeInterface; // thread which performs setup/manage of data
    private String managedEntity; // managed entity
    private String sampler; // sampler
    private String viewName = "MessageSpool"; // name of this view - must be unique
    private String groupHeading; // group name
    private int ourWatchdogIndex; // numeric slot in the watchdog
    /**
     * This is written by stop() on another thread and read by the probe thread.
     */
    private volatile boolean running = true; // flag indicating whether Geneos interface running
    private boolean viewExists = false; // will be set true when view is created
    private boolean checkGeneos = true; // whether or not to check Geneos status
    private boolean booleanResult = false; // result of xmlRpc call
    private boolean updatedLogs = false; // whether or not we've reported for this state
    private Vector parameters; // parameters to include in xmlRpc call
    /**
     * The router this view polls, as given to its constructor.
     */
    private DistinguishedName routerDN;
    
    // relevant attributes for message spools
    private final static AttributeId MSG_SPOOL_ATTRS[] = { 
            AttributeId.configStatus,
            AttributeId.maxDiskUsage,
            AttributeId.operationalStatus, 
            AttributeId.datapathUp, 
            AttributeId.synchronizationStatus
    };
	
    private final static AttributeId MSG_SPOOL_STATS_ATTRS[] = { 
            AttributeId.adMsgCountUtilPercent,
            AttributeId.adRfadCurrUsage,
            AttributeId.adDiskCurrUsage,
            AttributeId.adCurrPersistUsage,
            AttributeId.adRfadMsgsCurrSpooled,
            AttributeId.adDiskMsgsCurrSpooled,
            AttributeId.adTotMsgsCurrSpooled
    }; 
    /**
     * LinkedHashSet keeps the array order. The table below reads attributeValues by position, so
     * that order must match the row order.
     */
    private static LinkedHashSet<AttributeId> msgSpoolAttrs = new LinkedHashSet<AttributeId>();
    private static LinkedHashSet<AttributeId> msgSpoolStatsAttrs;
    static {
        // Five spool attributes come first, then seven stats attributes, which gives 12 values in
        // all. Adding, removing or reordering one shifts every table row after it.
        for (int i=0; i< MSG_SPOOL_ATTRS.length; i++) {
            msgSpoolAttrs.add(MSG_SPOOL_ATTRS[i]);
        }
        msgSpoolStatsAttrs = new LinkedHashSet<AttributeId>();
        for (int i=0; i< MSG_SPOOL_STATS_ATTRS.length; i++) {
            msgSpoolStatsAttrs.add(MSG_SPOOL_STATS_ATTRS[i]);
        }
    }

    /* ------------------------------------------------------------------------------------------------ */
    /* Constructor                                                                                      */
    /* ------------------------------------------------------------------------------------------------ */
    public MessageSpoolView(SolGeneosAgent ourParent, XmlRpcClient ourClient, DistinguishedName ourRouterDN,
            String ourManagedEntity, String ourSampler, String ourGroupHeading, int watchdogIndex) {
        
        thisParent = ourParent;
        managedEntity = ourManagedEntity;
        sampler = ourSampler;
        groupHeading = ourGroupHeading;
        ourWatchdogIndex = watchdogIndex;
        parameters = new Vector();
        parameters.addElement(managedEntity); // this is specific to this view
        routerDN = ourRouterDN;
        if (theLogger.isInfoEnabled()) {
            theLogger.info("Managed Entity: "+managedEntity+" Sampler: "+sampler);
        }
        //
        // Create the thread which will perform interface to Geneos
        theProbeInterface = new ProbeInterface(ourClient);
        // The thread starts inside the constructor, so it can run before the caller has called
        // setPollingRate. The first sleep may use the 20000 ms default.
        theProbeInterface.start(); // start up
    }

    /* ------------------------------------------------------------------------------------------------ */
    /* Set the data polling rate                                                                        */
    /* ------------------------------------------------------------------------------------------------ */
    public void setPollingRate(int newPollingRate) {
        // The new rate is read at the next sleep. A sleep already in progress keeps its old
        // length.
        dataPollingRate = newPollingRate;
    }

    /* ------------------------------------------------------------------------------------------------ */
    /* Ask this class to terminate.                                                                     */
    /* ------------------------------------------------------------------------------------------------ */
    public void stop() {
        running = false;
    }
    
    /* ---------------------------------------------------------------------- */
    /* ProbeInterface class - performs interface to probe to control data     */
    /* ---------------------------------------------------------------------- */

    private class ProbeInterface extends Thread {

        XmlRpcClient ourClient; // reference to XML RPC client

        /* ------------------------------------------------------------------------------------------------ */
        /* Constructor                                                                                      */
        /* ------------------------------------------------------------------------------------------------ */
        public ProbeInterface(XmlRpcClient theClient) {
            ourClient = theClient; // pick up xmlrpc client reference
        }

        @Override
        public void run() {  // the probe interface thread

            String result = null;

            // stop() only clears this flag, so the thread exits after its current sleep, up to one
            // polling interval later.
            while (running) {  // loop until asked to stop

                if (checkGeneos) { // do various checks to see if things are set up yet

                    // first check managed entity exists
                    result = null;
                    // Each check in the chain runs only if the one before it returned true.
                    // booleanResult ends up true only when both the managed entity and the sampler
                    // exist.
                    booleanResult = false;
                    try {
                        // parameters is shared between the checks and the update, and slot 0 is
                        // reused for each call. Each call therefore overwrites it rather than
                        // appending.
                        parameters.setElementAt(managedEntity, 0); 
                        booleanResult = (Boolean) ourClient.execute("_netprobe.managedEntityExists", parameters);
                    }
                    catch (XmlRpcException e) {
                        if (!updatedLogs && theLogger.isWarnEnabled()) {
                            theLogger.warn("Geneos ManEnt exception: " + e.code);
                        }
                    }
                    // A success clears the quiet flag, so the full check results are logged once
                    // for the new state.
                    if (booleanResult) {  // reset messages if its success this time
                        updatedLogs = false;
                    }
                    if (!updatedLogs && theLogger.isInfoEnabled()) {
                        theLogger.info("Managed Entity exists? "+booleanResult);
                    }

                    // if ME exists, check sampler exists
                    if (booleanResult) {
                        booleanResult = false;
                        try {
                            parameters.setElementAt(managedEntity+"."+sampler, 0);
                            booleanResult = (Boolean) ourClient.execute("_netprobe.samplerExists", parameters);
                        }
                        catch (XmlRpcException e) {
                            if (!updatedLogs && theLogger.isWarnEnabled()) {
                                theLogger.warn("Geneos Sampler exception: " + e.code);
                            }
                        }
                    }
                    if (!updatedLogs && theLogger.isInfoEnabled()) {
                        theLogger.info("Sampler exists? "+booleanResult);
                    }

                    // if ME and Sampler exists, check view exists
                    viewExists = false;
                    if (booleanResult) {
                        try {
                            // The view is looked up by "group-viewName", but it is created with
                            // viewName and the group passed as a separate argument.
                            parameters.setElementAt(groupHeading+"-"+viewName, 0);
                            viewExists = (Boolean) ourClient.execute(managedEntity + "." + sampler + ".viewExists", parameters);
                        }
                        catch (XmlRpcException e) {
                            if (!updatedLogs && theLogger.isWarnEnabled()) {
                                theLogger.warn("Geneos Viewread exception: " + e.code);
                            }
                        }
                    }
                    if (!updatedLogs && theLogger.isInfoEnabled()) {
                        theLogger.info("View exists? "+viewExists);
                    }

                    // if ME and Sampler exists at least, check if view exists and create it if not
                    if (booleanResult && !viewExists) { // sampler exists but view doesn't exist
                        // createView takes two arguments, the view name and the group, so a second
                        // element is added here. Afterwards the vector is cut back to one element
                        // so later calls send a single argument.
                        parameters.setElementAt(viewName, 0); // now create in this group
                        parameters.addElement(groupHeading);
                        try {
                            result = (String) ourClient.execute(managedEntity + "." + sampler + ".createView", parameters);
                            // This is set only when createView returns without an exception. If it
                            // throws, viewExists stays false and the next cycle tries again.
                            viewExists = true; // we created it now
                        }
                        catch (XmlRpcException e) {
                            if (!updatedLogs && theLogger.isWarnEnabled()) {
                                theLogger.warn("Geneos Viewcreate exception: " + e.code);
                            }
                        }
                        parameters.removeAllElements(); // reset parameters
                        // The placeholder keeps slot 0 present, so setElementAt(table, 0) in the
                        // update does not throw.
                        parameters.addElement(""); // dummy parameter
                        if (!updatedLogs && theLogger.isInfoEnabled()) {
                            theLogger.info("View setup " + result);
                        }
                    }
                }
                
                // Logging stays quiet from here until a check succeeds or an XML-RPC update fails,
                // so a probe that keeps being unavailable logs once rather than on every poll.
                updatedLogs = true; // suppress repeat logs until the state changes
                // After the first success, checkGeneos stays false and later cycles skip straight
                // to the update. Only an XmlRpcException turns the checks back on.
                if (booleanResult && viewExists) { // if all exists, go ahead and update our data
                    checkGeneos = false; // so long as this is true, we assume Geneos is ready

                    try { // gather and update data
                        IMGetResponse getResp = null;
                        IMGetRequest getReq = null;
                        Filter filter = null;

                        Class msgSpoolClazz = MessageSpool.class;
                        filter = new Filter(msgSpoolClazz, null);
                        getReq = new IMGetRequest(routerDN, GetPolicy.RESOURCE_DETAIL, Scope.FIRST_LEVEL_ONLY, filter);
                        getResp = IMManager.onlyInstance.performRequest(getReq); 
                        List l = getResp.getManagedObjectDetails();
                        // Takes the first spool under the router. An empty list throws here and is
                        // logged by the general catch, and that cycle's update is skipped.
                        ManagedObjectDetails msDetails = (ManagedObjectDetails) l.get(0);
                        
                        DistinguishedName MessageSpoolDN = msDetails.getManagedObjectInstance();
                        
                        Class statsClazz = CurrentData.class;
                        filter = new Filter(statsClazz, null);
                        getReq = new IMGetRequest(MessageSpoolDN, GetPolicy.RESOURCE_DETAIL, Scope.FIRST_LEVEL_ONLY, filter);
                        getResp = IMManager.onlyInstance.performRequest(getReq);
                        l = getResp.getManagedObjectDetails();
                        ManagedObjectDetails msStatsDetails = (ManagedObjectDetails) l.get(0);


                        Vector attributeValues = new Vector();
                        AttributeList attrsList = null;
                        
                        attrsList = msDetails.getAttributeList();
                        SolGeneosAgent.prepAttributeValues(attributeValues, attrsList, msgSpoolAttrs);
                        attrsList = msStatsDetails.getAttributeList();
                        SolGeneosAgent.prepAttributeValues(attributeValues, attrsList, msgSpoolStatsAttrs);
                        
                        String datapathUp = "Down";
                        // Only the exact string "true" shows as "Up". Any other value shows as
                        // "Down".
                        if (msDetails.getAttributeList().get(AttributeId.datapathUp).getAttrValue().toString()
                                .equals("true")) {
                            datapathUp = "Up";
                        }

                        // Table of data to form the view.
                        // The datapathUp value is shown separately, so later rows skip its slot.
                        int count = 0;
                        // Builds the rows sent to the view. Slot 3 of attributeValues holds
                        // datapathUp, which is shown as "Up" or "Down" from its own value, so the
                        // rows after it read at 1 + count. For example, the Synchronization Status
                        // row reads slot 4 and the last row reads slot 11. This assumes
                        // prepAttributeValues adds exactly one entry per attribute, in set order.
                        String[][] strTable = { 
                                {"Item", "Value"}, 
                                {"Config Status", (String) attributeValues.elementAt(count++)},
                                {"Maximum Disk Usage", (String) attributeValues.elementAt(count++)},
                                {"Operational Status", (String) attributeValues.elementAt(count++)},
                                {"Datapath Status", datapathUp},
                                {"Synchronization Status", (String) attributeValues.elementAt(1 + count++)},
                                {"Spool Utilization (%) - Messages", (String) attributeValues.elementAt(1 + count++)},
                                {"Spool Utilization - ADB", (String) attributeValues.elementAt(1 + count++)},
                                {"Spool Utilization - Disk", (String) attributeValues.elementAt(1 + count++)},
                                {"Spool Utilization - Total", (String) attributeValues.elementAt(1 + count++)},
                                {"Messages Spooled - ADB", (String) attributeValues.elementAt(1 + count++)},
                                {"Messages Spooled - Disk", (String) attributeValues.elementAt(1 + count++)},
                                {"Messages Spooled - Total", (String) attributeValues.elementAt(1 + count++)},
                        };
                        //convert string[][] to vector
                        Vector table = new Vector();
                        for (int x = 0; x < strTable.length; x++) {
                            table.addElement(new Vector(Arrays.asList(strTable[x])));
                        }
                        parameters.setElementAt(table, 0);
                        // The method path is entity.sampler.group-view.updateEntireTable. Row 0 of
                        // the table is the header row.
                        ourClient.execute(managedEntity + "." + sampler+ "." + groupHeading + "-" + viewName + 
                                ".updateEntireTable", parameters);
                        if (theLogger.isDebugEnabled()) {
                            theLogger.debug("Updated View");
                        }
                    }
                    catch (XmlRpcException e) { // Geneos interface problem
                        // An XML-RPC failure may mean the managed entity, sampler or view is gone,
                        // so the next cycle rechecks all three and logs again.
                        checkGeneos = true; // so next time we'll check view status
                        updatedLogs = false;
                        if (theLogger.isWarnEnabled()) {
                            theLogger.warn("Geneos interface problem: " + e.code);
                        }
                        // The vector is reset to one element for the same reason as after
                        // createView, and then the checks run again on the next cycle.
                        parameters.removeAllElements(); // reset parameters
                        parameters.addElement(""); // dummy parameter
                    }
                    catch (IMException e) {
                        if (theLogger.isWarnEnabled()) {
                            theLogger.warn("IMException: " + e.toString());
                        }
                    }
                    catch (Exception e) {
                        if (theLogger.isWarnEnabled()) {
                            theLogger.warn("General Exception: " + e.toString());
                        }
                    }
                }
                try {
                    // The sleep runs on every pass, whether the cycle succeeded or failed, so
                    // checks and updates repeat no faster than dataPollingRate.
                    Thread.sleep(dataPollingRate); // wait a bit before next update
                }
                catch (InterruptedException e) {
                    if (theLogger.isWarnEnabled()) {
                        theLogger.warn("Sleep exception: " + e);
                    }
                }
                // The watchdog is kicked after each cycle, including failed ones. A missing kick
                // means the thread is stuck, not that Geneos is down.
                thisParent.kickDog(ourWatchdogIndex); // tell the watchdog this thread is alive
            }
            if (theLogger.isInfoEnabled()) {
                theLogger.info("Exit");
            }
        }
    }
}
