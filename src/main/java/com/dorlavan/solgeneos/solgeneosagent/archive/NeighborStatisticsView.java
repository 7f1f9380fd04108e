/*
 * Publishes per-neighbor link statistics of one router as a table on an XML-RPC netprobe,
 * refreshed on a fixed polling interval. The constructor starts a ProbeInterface thread that loops
 * until stop() is called. When needed, a pass first checks over XML-RPC that the managed entity,
 * sampler and view exist, creating the view if it is absent. It then looks up the router's
 * CSPFConfig object through IMManager, runs the RetrieveCSPFNeighborStats action on it and sends
 * the whole table with updateEntireTable. The thread shares the outer object's flags and
 * parameters vector, and each pass ends with a sleep and a watchdog kick on the parent agent.
 */
package com.dorlavan.solgeneos.solgeneosagent.archive;

import com.dorlavan.im.IMException;
import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.attribute.AttributeList;
import com.dorlavan.im.dn.DistinguishedName;
import com.dorlavan.im.objects.ManagedObjectDetails;
import com.dorlavan.im.objects.router.CSPFConfig;
import com.dorlavan.im.request.Filter;
import com.dorlavan.im.request.GetPolicy;
import com.dorlavan.im.request.IMAction;
import com.dorlavan.im.request.IMActionResponse;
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

public class NeighborStatisticsView {
    
    private static Log theLogger = LogFactory.getLog(NeighborStatisticsView.class.getName());

    /**
     * Milliseconds the probe thread sleeps after each pass; the default 20000 gives one update
     * every 20 seconds plus the time the pass itself takes.
     */
    private int dataPollingRate = 20000;

    private SolGeneosAgent thisParent;
    private ProbeInterface theProbeInterface;

    private String managedEntity;
    private String sampler;
    /**
     * Base view name; the netprobe view is checked and updated as groupHeading-NeighborStats but
     * created as NeighborStats with groupHeading passed as a second argument.
     */
    private String viewName = "NeighborStats";

    private String groupHeading;
    private int ourWatchdogIndex;    // Watchdog slot kicked after every polling cycle

    /**
     * Written by stop() from another thread and read at the top of each pass by the probe thread;
     * clearing it ends the loop only after the current pass, including its sleep and watchdog
     * kick.
     */
    private volatile boolean running = true;
    /**
     * viewExists and booleanResult keep their values from the last check phase; while checkGeneos
     * is false that phase is skipped, and those retained true values let each pass go straight to
     * the table update.
     */
    private boolean viewExists = false;
    /**
     * Starts true so the first pass checks the netprobe; set false once the view is usable, and
     * true again only after an XML-RPC failure during an update.
     */
    private boolean checkGeneos = true;
    private boolean booleanResult = false;
	/**
	 * Suppresses repeated check-phase logging: it becomes true at the end of every pass, so only
	 * the first check after start or after a failure is logged, unless the managed entity is
	 * found, which clears it again.
	 */
	private boolean updatedLogs = false;
	
	/**
	 * Shared XML-RPC argument list; element 0 is overwritten before each call, so it must always
	 * hold at least one element.
	 */
	private Vector parameters;

    /**
     * The router this view polls, as given to its constructor.
     */
    private DistinguishedName routerDN = null;

	/**
	 * The order of these 26 attributes fixes table columns 1 through 26 and must match columnNames
	 * after its leading Neighbor entry.
	 */
	private static final AttributeId[] NEIGHBORSTATS_SUMMARY_ATTRS = {
	        AttributeId.physicalRouterName,
	        AttributeId.connectVia,
	        AttributeId.port,
	        AttributeId.controlPort,
	        AttributeId.totalMsgsRecvd,
	        AttributeId.totalMsgsSent,
	        AttributeId.ctrlMsgsRecvd,
	        AttributeId.ctrlMsgsSent,
	        AttributeId.dataMsgsRecvd,
	        AttributeId.dataMsgsSent,
	        AttributeId.totalBytesRecvd,
	        AttributeId.totalBytesSent,
	        AttributeId.ctrlBytesRecvd,
	        AttributeId.ctrlBytesSent,
	        AttributeId.dataBytesRecvd,
	        AttributeId.dataBytesSent,
	        AttributeId.currIngressRatePerSec,
	        AttributeId.currEgressRatePerSec,
	        AttributeId.avgIngressRatePerMin,
	        AttributeId.avgEgressRatePerMin,
	        AttributeId.currIngressByteRatePerSec,
	        AttributeId.currEgressByteRatePerSec,
	        AttributeId.avgIngressByteRatePerMin,
	        AttributeId.avgEgressByteRatePerMin,
	        AttributeId.inDscrdTotal,
	        AttributeId.egDscrdTotal
	};
	/**
	 * Header row of the table: 27 names, the first for the 1-based neighbor index and the rest for
	 * NEIGHBORSTATS_SUMMARY_ATTRS in order.
	 */
	private static List<String> columnNames = Arrays.asList(new String[] {
			"Neighbor",
			"Router Name",
			"IP Address",
			"Data Port",
			"Control Port",
			"Total Messages Received",
			"Total Messages Sent",
			"Control Messages Received",
			"Control Messages Sent",
			"Data Messages Received",
			"Data Messages Sent",
			"Total Bytes Received",
			"Total Bytes Sent",
			"Control Bytes Received",
			"Control Bytes Sent",
			"Data Bytes Received",
			"Data Bytes Sent",
			"Current Ingress Message Rate",
			"Current Egress Message Rate",
			"Average Ingress Message Rate",
			"Average Egress Message Rate",
			"Current Ingress Byte Rate",
			"Current Egress Byte Rate",
			"Average Ingress Byte Rate",
			"Average Egress Byte Rate",
			"Total Ingress Discards",
			"Total Egress Discards"});

	// Ordered set of AttributeIds handed to SolGeneosAgent.prepAttributeValues() to pick out
	// the neighbor stats values in column order.

	private static LinkedHashSet<AttributeId> neighborStatsSummaryAttrs = new LinkedHashSet<AttributeId>();

	static {
		// Copies the array in order; the set keeps insertion order, and since the ids are distinct
		// it holds all 26.
		for (int i=0; i < NEIGHBORSTATS_SUMMARY_ATTRS.length; i++) {
			neighborStatsSummaryAttrs.add(NEIGHBORSTATS_SUMMARY_ATTRS[i]);
		} // for
	}

    /**
     * Stores the settings and starts the polling thread at once, so polling begins before the
     * constructor returns.
     */
    public NeighborStatisticsView(SolGeneosAgent ourParent, XmlRpcClient ourClient, DistinguishedName ourRouterDN,
    		String ourManagedEntity, String ourSampler, String ourGroupHeading, int watchdogIndex) {
        this.thisParent = ourParent;
        
        this.managedEntity = ourManagedEntity;
        this.sampler = ourSampler;
        
        this.groupHeading = ourGroupHeading;
        this.ourWatchdogIndex = watchdogIndex;
        
        // One placeholder slot, first holding the entity name for the entity existence check.
        this.parameters = new Vector();
    	this.parameters.addElement(this.managedEntity);

		routerDN = ourRouterDN;
        
        if ( theLogger.isInfoEnabled() )  theLogger.info("Managed Entity: " + managedEntity + " Sampler: " + sampler);
        
        this.theProbeInterface = new ProbeInterface(ourClient);
        this.theProbeInterface.start();
	} // NeighborStatisticsView
	
	/**
	 * The new rate is read at the next call to sleep, so a sleep already in progress still waits
	 * the old interval.
	 */
	public void setPollingRate( int newPollingRate ) {
		this.dataPollingRate = newPollingRate;
	} // setPollingRate
    
    public void stop() {
    	running = false;
    } // stop


    /**
     * Runs the check-and-update loop on its own thread, keeping all its state in the outer
     * instance's fields.
     */
    private class ProbeInterface extends Thread {
        XmlRpcClient ourClient;

        public ProbeInterface(XmlRpcClient theClient) {
            ourClient = theClient;
        } // ProbeInterface

        @Override
        public void run() {
            while( running ) {
                if( checkGeneos ) {
                    String sResult = null;
                    booleanResult = false;
                    // Does managed entity exist?
                    try {
                    	// Each existence call reuses element 0: first the entity name, then
                    	// entity.sampler, then the view name.
                    	parameters.setElementAt(managedEntity, 0);
                        booleanResult = (Boolean)ourClient.execute("_netprobe.managedEntityExists", parameters);
                    } catch (XmlRpcException e) {
                        if( !updatedLogs ) { if( theLogger.isWarnEnabled() ) theLogger.warn("Geneos ManEnt exception: " + e.code); } 
                    }
                    // A found entity re-enables logging for this pass, so the sampler and view
                    // results are logged as well.
                    if( booleanResult ) updatedLogs = false;
                    if( !updatedLogs ) { if( theLogger.isInfoEnabled() ) theLogger.info("Managed Entity exists? " + booleanResult); }
                    // booleanResult is reused: after this block it is true only when both the
                    // entity and the sampler exist.
                    if( booleanResult ) {
                    	booleanResult = false;
                        // Does sampler exist?
                        try {
                        	parameters.setElementAt(managedEntity + "." + sampler, 0);
                            booleanResult = (Boolean)ourClient.execute("_netprobe.samplerExists", parameters);
                        } catch (XmlRpcException e) {
                        	if( !updatedLogs ) { if( theLogger.isWarnEnabled() ) theLogger.warn("Geneos Sampler exception: " + e.code); }
                        }
                    }
                    if( !updatedLogs ) { if( theLogger.isInfoEnabled() ) theLogger.info("Sampler exists? " + booleanResult); }
                    // Does view exist?
                    viewExists = false;
                    if( booleanResult ) {
                        try {
                        	// With entity ME1, sampler S1 and heading G, this asks
                        	// ME1.S1.viewExists about G-NeighborStats, and later updates go to
                        	// ME1.S1.G-NeighborStats.updateEntireTable.
                        	parameters.setElementAt(groupHeading + "-" + viewName, 0);
                            viewExists = (Boolean)ourClient.execute(managedEntity + "." + sampler + ".viewExists", parameters);
                        } catch (XmlRpcException e) {
                        	if( !updatedLogs ) { if( theLogger.isWarnEnabled() ) theLogger.warn("Geneos Viewread exception: " + e.code); }
                        }
                    }
                    if( !updatedLogs ) { if( theLogger.isInfoEnabled() ) theLogger.info("View exists? " + viewExists); }
                    // viewExists turns true only if createView returns without an XML-RPC
                    // exception; otherwise checkGeneos stays true and the next pass repeats every
                    // check.
                    if( booleanResult && !viewExists ) {
                        // Create the view
                    	parameters.setElementAt(viewName, 0);
                    	parameters.addElement(groupHeading);
                        try {
                            sResult = (String)ourClient.execute(managedEntity + "." + sampler + ".createView", parameters);
                            viewExists = true;
                        } catch (XmlRpcException e) {
                        	if( !updatedLogs ) { if( theLogger.isWarnEnabled() ) theLogger.warn("Geneos Viewcreate exception: " + e.code); }
                        }
                       	// createView grew the list to two elements; resetting it to a single empty
                       	// slot restores the one-argument shape the update call needs.
                       	parameters.removeAllElements();
                       	parameters.addElement("");
                        if( !updatedLogs ) { if( theLogger.isInfoEnabled() ) theLogger.info("View setup " + sResult); }
                    }
                } // if
			    updatedLogs = true;
                // Also reached when the checks were skipped, since booleanResult and viewExists
                // remain true from the last successful check.
                if( booleanResult && viewExists ) {
                    // Then this view is good to be updated
                    checkGeneos = false;
                    try {
                        // Update the Geneos view
                        // Create a table unique to XML-RPC
                        Vector table = new Vector();
                        table.addElement( columnNames );
                    	
                    	IMGetRequest getReq = null;
                    	IMGetResponse getResp = null;

                    	IMAction getAction = null;
                    	IMActionResponse getActionResp = null;
                    	
                    	ManagedObjectDetails msDetails = null;

        	    		// Step 1: Retrieve the DN to target the IM Action at, in this case the CSPFConfig MO's DN

                    	Class configClazz = CSPFConfig.class;
                        
                        Filter configfilter = null;
                    	configfilter = new Filter(configClazz, null);
                    	
                    	// Asks for the router's direct children filtered to CSPFConfig objects
                    	// with full detail; the first match's DN becomes the target of the
                    	// neighbor-stats action.
                    	getReq = new IMGetRequest(routerDN, GetPolicy.RESOURCE_DETAIL, Scope.FIRST_LEVEL_ONLY, configfilter);
            			getResp = IMManager.onlyInstance.performRequest(getReq);
                    
            			List list = getResp.getManagedObjectDetails();
                    	// An empty result throws IndexOutOfBoundsException here, which the general
                    	// handler logs, so that pass sends nothing.
                    	msDetails = (ManagedObjectDetails) list.get(0);
                    	DistinguishedName CSPFConfigDN = msDetails.getManagedObjectInstance();
                    	
 
                        // Target a DN and action string.
                        getAction = new IMAction("RetrieveCSPFNeighborStats", CSPFConfigDN);
                        getActionResp = IMManager.onlyInstance.performAction(getAction);

                        Vector<String> attributeValues = new Vector();
            			int neighborCount = 0;
                        // The action result is read as a list of ManagedObjectDetails, one per
                        // neighbor; null or empty leaves only the header row, which is still sent.
                        list = (List)getActionResp.getActionResult();

                        if( list != null && list.size() > 0 ) {
				            // Generic function to extract List values into the Vector passed down
							Iterator it = list.iterator();
		                	while(it.hasNext()){
		                		ManagedObjectDetails details = (ManagedObjectDetails)it.next();
		                		AttributeList attrsList = details.getAttributeList();
		                		// Appends this neighbor's values to attributeValues in
		                		// neighborStatsSummaryAttrs order; reading 26 of them assumes each
		                		// attribute yields exactly one entry.
		                		SolGeneosAgent.prepAttributeValues( attributeValues, attrsList, neighborStatsSummaryAttrs );
			            		// count restarts at 0 because attributeValues is cleared after
			            		// each neighbor, so it holds only this neighbor's values.
			            		int count = 0;
	                			String[] ss = new String[27];
	                			neighborCount++;
	                			// Column 0 is the neighbor's position in the result, for example
	                			// "2" for the second one, not a value read from the router.
	                			ss[0] = Integer.toString(neighborCount);
	                			ss[1] = attributeValues.elementAt(count++);
	                			ss[2] = attributeValues.elementAt(count++);
	                			ss[3] = attributeValues.elementAt(count++);
	                			ss[4] = attributeValues.elementAt(count++);
	                			ss[5] = attributeValues.elementAt(count++);
	                			ss[6] = attributeValues.elementAt(count++);
	                			ss[7] = attributeValues.elementAt(count++);
	                			ss[8] = attributeValues.elementAt(count++);
	                			ss[9] = attributeValues.elementAt(count++);
	                			ss[10] = attributeValues.elementAt(count++);
	                			ss[11] = attributeValues.elementAt(count++);
	                			ss[12] = attributeValues.elementAt(count++);
	                			ss[13] = attributeValues.elementAt(count++);
	                			ss[14] = attributeValues.elementAt(count++);
	                			ss[15] = attributeValues.elementAt(count++);
	                			ss[16] = attributeValues.elementAt(count++);
	                			ss[17] = attributeValues.elementAt(count++);
	                			ss[18] = attributeValues.elementAt(count++);
	                			ss[19] = attributeValues.elementAt(count++);
	                			ss[20] = attributeValues.elementAt(count++);
	                			ss[21] = attributeValues.elementAt(count++);
	                			ss[22] = attributeValues.elementAt(count++);
	                			ss[23] = attributeValues.elementAt(count++);
	                			ss[24] = attributeValues.elementAt(count++);
	                			ss[25] = attributeValues.elementAt(count++);
	                			ss[26] = attributeValues.elementAt(count++);
	                			// Each row is a list of 27 strings, aligned with the header row.
	                			table.addElement( Arrays.asList(ss) );
	                			attributeValues.clear();
                			}  // while    							
                        } // if
                        // Create a vector of values
                        parameters.setElementAt(table, 0);
                        // Send them to the Geneos netprobe via the XML-RPC client
                        ourClient.execute(managedEntity + "." + sampler + "." + groupHeading + "-" + viewName + ".updateEntireTable", parameters);
                        if( theLogger.isDebugEnabled() ) theLogger.debug("Updated View");
                    } catch (XmlRpcException e) {
                        // An XML-RPC failure sends the next pass back through the existence
                        // checks, re-enables their logging and resets the argument list to one
                        // slot.
                        checkGeneos = true;
                        updatedLogs = false;
                        if( theLogger.isWarnEnabled() ) theLogger.warn("Geneos interface problem: " + e.code);
                        parameters.removeAllElements();
                        parameters.addElement("");
                    } catch(IMException e) {
                    	 // IM failures leave checkGeneos false, so the next pass retries the
                    	 // router query without rechecking the netprobe.
                    	 if( theLogger.isWarnEnabled() ) theLogger.warn("IMException: " + e.toString());
                    } catch(Exception e) {
                        if( theLogger.isWarnEnabled() ) theLogger.warn("General Exception: " + e.toString());
                    }
                } // if
                // An interruption is only logged, and the loop continues while running is true.
                try {
                    Thread.sleep(dataPollingRate);
                } catch (InterruptedException e) {
                    if( theLogger.isWarnEnabled() ) theLogger.warn("Thread Sleep exception");
                }
                // The watchdog is kicked once per pass, after the sleep, whether or not the update
                // succeeded.
                thisParent.kickDog(ourWatchdogIndex);
            }  // while
            if( theLogger.isInfoEnabled() ) theLogger.info("Exit");
        } // run
    } // ProbeInterface

} // class NeighborStatisticsView
