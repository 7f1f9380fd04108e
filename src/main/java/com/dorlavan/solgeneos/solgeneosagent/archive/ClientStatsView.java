/*
 * Polls a router's global client statistics through an IM get request and publishes them over
 * XML-RPC into a netprobe sampler view, on a background thread that the constructor starts. While
 * running is true, each cycle first checks (when checkGeneos is set) that the managed entity,
 * sampler and view exist, and creates the view with two headlines if it is missing. Once the view
 * is confirmed, later cycles skip the checks and only fetch CurrentData attributes, update both
 * headlines and replace the whole table. An XML-RPC failure while publishing sets checkGeneos
 * again. Each call reuses and reshapes the one shared parameters Vector, and every cycle ends with
 * a sleep and a watchdog kick.
 */
package com.dorlavan.solgeneos.solgeneosagent.archive;

import com.dorlavan.im.IMException;
import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.attribute.AttributeList;
import com.dorlavan.im.dn.DistinguishedName;
import com.dorlavan.im.objects.ManagedObjectDetails;
import com.dorlavan.im.objects.common.CurrentData;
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

public class ClientStatsView {

    private static Log theLogger = LogFactory.getLog(ClientStatsView.class.getName());
    private int dataPollingRate;
    private SolGeneosAgent thisParent;
    private ProbeInterface theProbeInterface;
    private String managedEntity, sampler, viewName, groupHeading;
    private int ourWatchdogIndex;
    private volatile boolean running;
    private boolean viewExists, checkGeneos;
    private boolean booleanResult;
    private boolean updatedLogs;
    private Vector parameters;
    private DistinguishedName routerDN;
    private static String headline1 = "Clients Connected - Non-compressed";
    private static String headline2 = "Clients Connected - Compressed";

    /**
     * The publishing code reads attribute values by position, so it relies on this order: entries
     * 0 and 1 feed the two headlines and entries 2 to 28 feed the 27 table rows in the same
     * sequence.
     */
    private static final AttributeId[] GLOBAL_CLIENT_STATS_ATTRS = {
	AttributeId.totalClientsConnectedNoCompress,
	AttributeId.totalClientsConnectedCompress,
	AttributeId.totalClientMsgsRecvd,
	AttributeId.clientCtrlMsgsRecvd,
	AttributeId.persistentMsgsRecvd,
	AttributeId.nonPersistentMsgsRecvd,
	AttributeId.directMsgsRecvd,
	AttributeId.avgIngressRatePerMin,
	AttributeId.avgIngressByteRatePerMin,
	AttributeId.inDscrdTotal,
	AttributeId.inDscrdNoSubscrptnMatch,
	AttributeId.inDscrdTopicParseErr,
	AttributeId.inDscrdParseErr,
	AttributeId.inDscrdMsgTooBig,
	AttributeId.inDscrdRelTTLExp,
	AttributeId.deniedPublishTopicACL,
	AttributeId.inDscrdMsgSpool,
	AttributeId.totalClientMsgsSent,
	AttributeId.clientCtrlMsgsSent,
	AttributeId.persistentMsgsSent,
	AttributeId.nonPersistentMsgsSent,
	AttributeId.directMsgsSent,
	AttributeId.avgEgressRatePerMin,
	AttributeId.avgEgressByteRatePerMin,
	AttributeId.egDscrdTotal,
	AttributeId.egDscrdCongestn,
	AttributeId.egDscrdCompressionCongestn,
	AttributeId.egDscrdMsgPromotnCongestn,
	AttributeId.egDscrdMsgSpool
	};
    /**
     * A LinkedHashSet iterates in insertion order, so it follows the array; a duplicate entry
     * would be dropped and shift every later position by one.
     */
    private static LinkedHashSet<AttributeId> globalClientStatsAttrs = new LinkedHashSet<AttributeId>();

    static {
	for (int i = 0; i < GLOBAL_CLIENT_STATS_ATTRS.length; i++) {
	    globalClientStatsAttrs.add(GLOBAL_CLIENT_STATS_ATTRS[i]);
	}
    }

    /**
     * The probe thread starts at the end, so every field must be assigned before then. The default
     * poll is 20000 ms (20 s), and parameters starts as a single element holding the managed
     * entity, as the first existence check expects.
     */
    public ClientStatsView(SolGeneosAgent ourParent, XmlRpcClient ourClient, DistinguishedName ourRouterDN, String ourManagedEntity, String ourSampler, String ourGroupHeading, int watchdogIndex) {
	running = true;
	dataPollingRate = 20000;
	viewName = "ClientStats";
	viewExists = false;
	checkGeneos = true;
	booleanResult = false;
	updatedLogs = false;
	thisParent = ourParent;
	managedEntity = ourManagedEntity;
	sampler = ourSampler;
	groupHeading = ourGroupHeading;
	ourWatchdogIndex = watchdogIndex;
	parameters = new Vector();
	parameters.addElement(managedEntity);
	routerDN = ourRouterDN;
	if (theLogger.isInfoEnabled()) {
            theLogger.info("Managed Entity: " + managedEntity + " Sampler: " + sampler);
	}
	theProbeInterface = new ProbeInterface(ourClient);
	theProbeInterface.start();
    }

    /**
     * The value is read at each sleep, so a change applies from the next sleep onwards.
     */
    public void setPollingRate(int newPollingRate) {
	dataPollingRate = newPollingRate;
    }

    /**
     * The thread is not interrupted: the loop ends only after the current cycle finishes, which
     * can include up to one full polling sleep.
     */
    public void stop(){
	running = false;
    }

    private class ProbeInterface extends Thread {

	XmlRpcClient ourClient;

	public ProbeInterface(XmlRpcClient theClient) {
	    ourClient = theClient;
	}

	public void run() {
	    while (running) {
		if (checkGeneos) {
		    String result = null;
		    // Cleared first so that a failed call leaves it false and every later check and the
		    // publish step are skipped.
		    booleanResult = false;
		    try {
			// Element 0 is rewritten before every check because the later steps leave other values
			// in the shared vector.
			parameters.setElementAt(managedEntity, 0);
			booleanResult = (Boolean) ourClient.execute("_netprobe.managedEntityExists", parameters);
		    } catch (XmlRpcException e) {
			if (!updatedLogs) {
			    if (theLogger.isWarnEnabled()){
				theLogger.warn("Geneos ManEnt exception: " + e.code);
			    }
			}
		    }
		    // A confirmed entity re-enables the check-result logging below. Otherwise repeated
		    // failures are logged only once, until updatedLogs is set after the checks.
		    if (booleanResult) {
			updatedLogs = false;
		    }
		    if (!updatedLogs) {
			if (theLogger.isInfoEnabled()) {
			    theLogger.info("Managed Entity exists? " + booleanResult);
			}
		    }
		    if (booleanResult) {
			booleanResult = false;
			try {
			    parameters.setElementAt(managedEntity + "." + sampler, 0);
			    booleanResult = (Boolean) ourClient.execute("_netprobe.samplerExists", parameters);
			} catch (XmlRpcException e) {
			    if (!updatedLogs) {
				if (theLogger.isWarnEnabled()){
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
		    // Cleared on each pass so that a failed sampler check or view read cannot leave an
		    // earlier true in place.
		    viewExists = false;
		    if (booleanResult) {
			try {
			    // The view is addressed as groupHeading-viewName, for example "Group-ClientStats"
			    // when groupHeading is "Group".
			    parameters.setElementAt(groupHeading + "-" + viewName, 0);
			    viewExists = (Boolean) ourClient.execute(managedEntity + "." + sampler + ".viewExists", parameters);
			} catch (XmlRpcException e) {
			    if (!updatedLogs) {
				if (theLogger.isWarnEnabled()){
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
		    // createView takes two arguments (name, group), while addHeadline takes one. The
		    // second element is therefore removed before the headlines are added and re-added
		    // afterwards.
		    if (booleanResult && !viewExists) {
			parameters.setElementAt(viewName, 0);
			parameters.addElement(groupHeading);
			try {
			    result = (String) ourClient.execute(managedEntity + "." + sampler + ".createView", parameters);
			    parameters.removeElementAt(1);
			    parameters.setElementAt(headline1, 0);
			    result = (String) ourClient.execute(managedEntity + "." + sampler + "." + groupHeading + "-" + viewName + ".addHeadline", parameters);
			    parameters.setElementAt(headline2, 0);
			    result = (String) ourClient.execute(managedEntity + "." + sampler + "." + groupHeading + "-" + viewName + ".addHeadline", parameters);
			    parameters.addElement(groupHeading);
			    viewExists = true;
			} catch (XmlRpcException e) {
			    if (!updatedLogs) {
				if (theLogger.isWarnEnabled()){
				    theLogger.warn("Geneos Viewcreate exception: " + e.code);
				}
			    }
			}
			// Whatever happened, the vector is reset to one placeholder element, because the
			// publish step writes element 0 and appends its own second element.
			parameters.removeAllElements();
			parameters.addElement("");
			if (!updatedLogs) {
			    if (theLogger.isInfoEnabled()) {
				theLogger.info("View setup " + result);
			    }
			}
		    }
		}
		// After one pass of checks, their log lines are suppressed until a confirmed entity or an
		// XML-RPC publish failure clears this again.
		updatedLogs = true;
		if (booleanResult && viewExists) {
		    // Clearing the flag makes later cycles go straight to publishing. It stays cleared
		    // after IM or other failures, so those cycles retry the fetch without rechecking.
		    checkGeneos = false;
		    try {
			Filter filter = null;
			IMGetRequest getReq = null;
			IMGetResponse getResp = null;
			Class statsClazz = CurrentData.class;
			filter = new Filter(statsClazz, null);	// get ALL entities
			// Only the first level of objects under the router DN is requested.
			getReq = new IMGetRequest(routerDN, GetPolicy.RESOURCE_DETAIL, Scope.FIRST_LEVEL_ONLY, filter);
			getResp = IMManager.onlyInstance.performRequest(getReq);
			List list = getResp.getManagedObjectDetails();
			// Only the first returned object is used. An empty list throws here and is caught by
			// the general handler, so the view simply stays stale for that cycle.
			ManagedObjectDetails details = (ManagedObjectDetails) list.get(0);
			Vector attributeValues = new Vector();
			AttributeList attrsList = details.getAttributeList();

			SolGeneosAgent.prepAttributeValues(attributeValues,attrsList,globalClientStatsAttrs);
			int count = 0;
			// updateHeadline takes (headline name, value): the vector grows to two elements, the
			// second is overwritten for the other headline, and it is then removed so
			// updateEntireTable gets a single argument.
			parameters.setElementAt(headline1, 0);
			parameters.addElement((String) attributeValues.elementAt(count++));
			ourClient.execute(managedEntity + "." + sampler + "." + groupHeading + "-" + viewName + ".updateHeadline", parameters);
			parameters.setElementAt(headline2, 0);
			parameters.setElementAt((String) attributeValues.elementAt(count++), 1);
			ourClient.execute(managedEntity + "." + sampler + "." + groupHeading + "-" + viewName + ".updateHeadline", parameters);
			parameters.removeElementAt(1);
			// The first row is the column header. The count continues from 2 and ends at 28,
			// matching the 27 statistic rows.
			String[][] strTable = {
			{"Item", "Value"},
			{"Rx Client Messages Total", (String) attributeValues.elementAt(count++)},
			{"Rx Client Messages - Control", (String) attributeValues.elementAt(count++)},
			{"Rx Client Messages - Persistent", (String) attributeValues.elementAt(count++)},
			{"Rx Client Messages - Non-persistent", (String) attributeValues.elementAt(count++)},
			{"Rx Client Messages - Direct", (String) attributeValues.elementAt(count++)},
			{"Rx Client Message Rate", (String) attributeValues.elementAt(count++)},
			{"Rx Client Byte Rate", (String) attributeValues.elementAt(count++)},
			{"Ingress Discards", (String) attributeValues.elementAt(count++)},
			{"Ingress Discards - No Subscription Match", (String) attributeValues.elementAt(count++)},
			{"Ingress Discards - Topic Parse Error", (String) attributeValues.elementAt(count++)},
			{"Ingress Discards - Parse Error", (String) attributeValues.elementAt(count++)},
			{"Ingress Discards - Message Too Big", (String) attributeValues.elementAt(count++)},
			{"Ingress Discards - TTL Exceeded", (String) attributeValues.elementAt(count++)},
			{"Ingress Discards - Publish Topic ACL", (String) attributeValues.elementAt(count++)},
			{"Ingress Discards - Message Spool Ingress Discard", (String) attributeValues.elementAt(count++)},
			{"Tx Client Messages Total", (String) attributeValues.elementAt(count++)},
			{"Tx Client Messages - Control", (String) attributeValues.elementAt(count++)},
			{"Tx Client Messages - Persistent", (String) attributeValues.elementAt(count++)},
			{"Tx Client Messages - Non-persistent", (String) attributeValues.elementAt(count++)},
			{"Tx Client Messages - Direct", (String) attributeValues.elementAt(count++)},
			{"Tx Client Message Rate", (String) attributeValues.elementAt(count++)},
			{"Tx Client Byte Rate", (String) attributeValues.elementAt(count++)},
			{"Egress Discards", (String) attributeValues.elementAt(count++)},
			{"Egress Discards - Transmit Congestion", (String) attributeValues.elementAt(count++)},
			{"Egress Discards - Compression Congestion", (String) attributeValues.elementAt(count++)},
			{"Egress Discards - Message Promotion Congestion", (String) attributeValues.elementAt(count++)},
			{"Egress Discards - Message Spool Egress Discards", (String) attributeValues.elementAt(count++)}
			 };
			// The table is sent as a Vector of row Vectors, one per strTable row, header first.
			Vector table = new Vector();
			for (int x=0; x < strTable.length; x++) {
			    table.addElement(new Vector(Arrays.asList(strTable[x])));
			}
			parameters.setElementAt(table, 0);
			ourClient.execute(managedEntity + "." + sampler + "." + groupHeading + "-" + viewName + ".updateEntireTable", parameters);
			if (theLogger.isDebugEnabled()) {
			    theLogger.debug("Updated View");
			}
		    } catch (XmlRpcException e) {
			// Restores the full existence checks and their logging, and rebuilds parameters as
			// [managedEntity] so the next managedEntityExists call gets the argument it expects.
			checkGeneos = true;
			updatedLogs = false;
			if (theLogger.isWarnEnabled()){
			    theLogger.warn("Geneos interface problem: " + e.code);
			}
			parameters.removeAllElements();
			parameters.addElement(managedEntity);
		    } catch (IMException e) {
			if (theLogger.isWarnEnabled()){
			    theLogger.warn("IMException: " + e.toString());
			}
		    } catch (Exception e) {
			if (theLogger.isWarnEnabled()){
			    theLogger.warn("General Exception: " + e.toString());
			}
		    }
		}
		// An interrupted sleep is only logged; the loop continues and ends only when running is
		// false.
		try {
		    Thread.sleep(dataPollingRate);
		} catch (InterruptedException e) {
		    if (theLogger.isWarnEnabled()){
			theLogger.warn("Sleep exception: " + e);
		    }
		}
		// Called once per cycle with this view's index, whether the checks or the publish step
		// succeeded or failed.
		thisParent.kickDog(ourWatchdogIndex);
	    }
	    if (theLogger.isInfoEnabled()) {
		theLogger.info("Exit");
	    }
	}
    }
}
