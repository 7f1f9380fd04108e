/*
 * Publishes a router's redundancy status as a two-column Geneos table over XML-RPC, refreshed by a
 * background thread that the constructor starts. Each pass first uses netprobe calls to check that
 * the managed entity, sampler and view exist, creating the view when it is missing. It then reads
 * the router and its first mate router from the IM manager and replaces the whole table. The
 * thread keeps the parameters vector and the checkGeneos, booleanResult and updatedLogs flags
 * across passes, and reports each pass to the parent's watchdog.
 */
package com.dorlavan.solgeneos.solgeneosagent.archive;

import com.dorlavan.im.IMException;
import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.attribute.AttributeList;
import com.dorlavan.im.dn.DistinguishedName;
import com.dorlavan.im.objects.ManagedObjectDetails;
import com.dorlavan.im.objects.router.MateRouter;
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

public class RedundancyStatusView {
	private static Log theLogger = LogFactory.getLog(RedundancyStatusView.class.getName());
	/**
	 * Default of 20000 ms gives one pass every 20 seconds; a new rate is read at the next sleep.
	 */
	private int dataPollingRate = 20000;   // Milliseconds between polling IM for data
	private SolGeneosAgent thisParent;
	private ProbeInterface theProbeInterface;

	private String managedEntity;  // Geneos information
	private String sampler;
	private String viewName = "RedundancyStatus";
	private String groupHeading;

	private int ourWatchdogIndex;   // Index in Watchdog table

	/**
	 * Cleared by stop(); the thread finishes its current pass and sleep before it exits.
	 */
	private volatile boolean running = true;
	private boolean viewExists = false;
	/**
	 * True until the view is confirmed, then false so later passes skip the existence checks; set
	 * back to true only by an XML-RPC failure during the table update.
	 */
	private boolean checkGeneos = true;
	private boolean booleanResult = false;
	/**
	 * True silences the info and warning logs of the existence checks, so they print on the first
	 * pass and again only after a reset.
	 */
	private boolean updatedLogs = false;
	/**
	 * One argument vector reused for every XML-RPC call; slot 0 is overwritten per call, so it
	 * must always hold at least one element.
	 */
	private Vector parameters;      // You pass this in as a vector, but "execute" returns an Object.

	private DistinguishedName routerDN;

	private static final AttributeId[] REDUNDANCY_ROUTER_ATTRS = {
		AttributeId.configStatus,
		AttributeId.autoRevert,
        AttributeId.redundancyMode,
        
        AttributeId.opStatusAdbLinkUp,
        AttributeId.opStatusAdbHelloUp,

        AttributeId.routingIpInterfaceName,
        AttributeId.routingInterfaceStatus,

        AttributeId.vrrpStatus,
        AttributeId.vrrpPriority,
        AttributeId.msgSpoolStatusSummary,
        AttributeId.matePriorityAdbHello,
        AttributeId.matePriorityVrrp
	};
	
	private static final AttributeId[] REDUNDANCY_MATE_ATTRS = {
        AttributeId.routingIpInterfaceName,
        AttributeId.routingInterfaceStatus,

        AttributeId.vrrpStatus,
        AttributeId.vrrpPriority,
        AttributeId.msgSpoolStatusSummary,
        AttributeId.matePriorityAdbHello,
        AttributeId.matePriorityVrrp
	};

	// Store Router attributes in LinkedHashSet (order from array is important)
	private static LinkedHashSet<AttributeId> redundancyRouterAttrs=new LinkedHashSet<AttributeId>();
	private static LinkedHashSet<AttributeId> redundancyMateRouterAttrs;
	static {
		for(int i=0;i<REDUNDANCY_ROUTER_ATTRS.length;i++)
			redundancyRouterAttrs.add(REDUNDANCY_ROUTER_ATTRS[i]);

		redundancyMateRouterAttrs = new LinkedHashSet<AttributeId>();
		for(int i=0;i<REDUNDANCY_MATE_ATTRS.length;i++)
			redundancyMateRouterAttrs.add(REDUNDANCY_MATE_ATTRS[i]);
    }

	public RedundancyStatusView(SolGeneosAgent ourParent, XmlRpcClient ourClient, DistinguishedName ourRouterDN, String ourManagedEntity, String ourSampler, String ourGroupHeading, int watchdogIndex) {
		thisParent=ourParent;
		managedEntity= ourManagedEntity;
		sampler = ourSampler;
		groupHeading = ourGroupHeading;
		ourWatchdogIndex = watchdogIndex;
		// Seeds slot 0 so the later setElementAt(…, 0) calls have an element to replace.
		parameters = new Vector();
		parameters.addElement(managedEntity);
		routerDN = ourRouterDN;
		
		if (theLogger.isInfoEnabled()) theLogger.info("Managed Entity: "+managedEntity+" Sampler: "+sampler);

		// The polling thread starts here, so the object is live as soon as it is constructed.
		theProbeInterface = new ProbeInterface(ourClient);
		theProbeInterface.start();
	}
	public void setPollingRate(int newPollingRate) { dataPollingRate = newPollingRate; }
	public void stop() { running = false; }

	private class ProbeInterface extends Thread {
		XmlRpcClient ourClient;
		public ProbeInterface(XmlRpcClient theClient) { ourClient = theClient; }
		public void run() {
			while (running) {
				// Skipped once checkGeneos is false, so booleanResult and viewExists keep the true
				// values from the pass that confirmed the view.
				if (checkGeneos) {  // repeatedly check Geneos before running any other commands
					String result = null;
					booleanResult = false;  // Does the Managed Entity exist?
					try {
						parameters.setElementAt(managedEntity,0);
						booleanResult = (Boolean) ourClient.execute("_netprobe.managedEntityExists",parameters);
					}
					catch (XmlRpcException e) { if (!updatedLogs && theLogger.isWarnEnabled()) theLogger.warn("Geneos ManEnt exception: "+e.code); }
					// Clearing updatedLogs while the entity exists means a later disappearance is
					// logged once. After that pass, setting updatedLogs silences it again.
					if (booleanResult) updatedLogs = false; // reset so that when it goes away, we will print message that it no longer exists
					if (!updatedLogs && theLogger.isInfoEnabled()) theLogger.info("Managed Entity exists? "+booleanResult);

					if (booleanResult) {
						booleanResult = false;  // Does the Sampler exist?
						try {
							// Sampler names are qualified by the entity, for example
							// "entity.sampler".
							parameters.setElementAt(managedEntity+"."+sampler,0);
							booleanResult = (Boolean) ourClient.execute("_netprobe.samplerExists",parameters);
						}
						catch (XmlRpcException e) { if (!updatedLogs && theLogger.isWarnEnabled()) theLogger.warn("Geneos Sampler exception: "+e.code); }
					}
					if (!updatedLogs && theLogger.isInfoEnabled()) theLogger.info("Sampler exists? "+booleanResult);

					viewExists = false;
					if (booleanResult) {  // Does the view exist?
						try {
							// The view is looked up under "groupHeading-viewName", the same name
							// the update call uses below.
							parameters.setElementAt(groupHeading+"-"+viewName,0);
							viewExists = (Boolean) ourClient.execute(managedEntity +"."+sampler+".viewExists",parameters);
						}
						catch (XmlRpcException e) { if (!updatedLogs && theLogger.isWarnEnabled()) theLogger.warn("Geneos Viewread exception: "+e.code); }
					}
					if (!updatedLogs && theLogger.isInfoEnabled()) theLogger.info("View exists? "+viewExists);

					if (booleanResult && (! viewExists)) {  // We need to create the view
						// createView takes two arguments, the view name and the group heading, so
						// the vector grows to two elements here.
						parameters.setElementAt(viewName,0);
						parameters.addElement(groupHeading);
						try {
							result = (String) ourClient.execute(managedEntity +"."+sampler+".createView",parameters);
							viewExists = true;
						}
						catch (XmlRpcException e) { if (!updatedLogs && theLogger.isWarnEnabled()) theLogger.warn("Geneos Viewcreate exception: "+e.code); }
						// Shrinks the vector back to one placeholder element whether or not the
						// creation succeeded, so later calls send a single argument.
						parameters.removeAllElements();
						parameters.addElement("");
						if (!updatedLogs && theLogger.isInfoEnabled()) theLogger.info("View setup "+result);
					}
				}
				// Set after every pass, so the check logs appear only on the first pass and after
				// a failure resets this flag.
				updatedLogs = true;  // Make sure we don't print out all the info logs each time
				if (booleanResult && viewExists) { // if everything is in place, we can update the table
					checkGeneos = false;
					try {
						Filter filter = null;
						IMGetRequest getReq = null;
						IMGetResponse getResp = null;
						
		                 
		                // Open Router and get Mate Router details
		                // Open Router
		                filter = new Filter(SolGeneosAgent.ROUTER_EXCLUDABLE_ATTR_REDUNDANCY_VIEW);
		                getReq = new IMGetRequest(
		                        routerDN,
		                        GetPolicy.RESOURCE_DETAIL,
		                        Scope.BASE_OBJECT,
		                        filter);
		                // BASE_OBJECT returns just the router itself; the first element of the
		                // result holds its details.
		                getResp = IMManager.onlyInstance.performRequest(getReq);
		                List list = getResp.getManagedObjectDetails();
		                ManagedObjectDetails details = (ManagedObjectDetails) list.get(0);
		                
		                // Mate router
		                Class mateRouterClazz = MateRouter.class;
		                filter = new Filter(mateRouterClazz,null);
		                // FIRST_LEVEL_ONLY with a MateRouter filter lists the router's direct
		                // mate-router children, and only the first is used. An empty list throws
		                // and is caught by the general handler, with checkGeneos left false.
		                getReq = new IMGetRequest(routerDN,GetPolicy.RESOURCE_DETAIL,Scope.FIRST_LEVEL_ONLY,filter);
		                getResp = IMManager.onlyInstance.performRequest(getReq);
		                list = getResp.getManagedObjectDetails();
		                ManagedObjectDetails pvrDetails = (ManagedObjectDetails) list.get(0);

		                // Get Ordered Vector of Attribute values
		                Vector primaryAttrValues = new Vector();

		                AttributeList attrsList = details.getAttributeList();
		                // The position offsets below hold only if this call adds one value per
		                // attribute, in the set's order.
		                SolGeneosAgent.prepAttributeValues(primaryAttrValues, attrsList, redundancyRouterAttrs);
		                
		                // Get Ordered Vector of Attribute values for Backup
		                Vector backupAttrValues = new Vector();
		                
		                attrsList = pvrDetails.getAttributeList();
		                SolGeneosAgent.prepAttributeValues(backupAttrValues, attrsList, redundancyMateRouterAttrs);

						String opStatusAdbLinkUp = "Down";
						// Attribute values are compared as text, so anything other than "true"
						// shows as Down.
						if (details.getAttributeList().get(AttributeId.opStatusAdbLinkUp).getAttrValue().toString().equals("true")) {
							opStatusAdbLinkUp = "Up";
						}

						String autoRevert = "No";
						String opStatusAdbHelloUp = "Down";

						if (details.getAttributeList().get(AttributeId.opStatusAdbHelloUp).getAttrValue().toString().equals("true")) {
							opStatusAdbHelloUp = "Up";
						}
 
						if (details.getAttributeList().get(AttributeId.autoRevert).getAttrValue().toString().equals("true")) {
							autoRevert = "Yes";
						}
						
						// Offsets skip the attributes shown as Yes/No or Up/Down above
						int primaryCount=0, secondaryCount=0;
						String[][] strTable = new String[][] {
							{ "Item", "Value" },
							{ "Configuration Status", (String) primaryAttrValues.elementAt(primaryCount++) },
							{ "Auto Revert", autoRevert },
							{ "Redundancy Mode", (String) primaryAttrValues.elementAt(1+primaryCount++) },
							{ "ADB Link Status", opStatusAdbLinkUp },
							{ "ADB Hello Status",  opStatusAdbHelloUp },
							{ "Routing Interface, Primary", (String) primaryAttrValues.elementAt(3+primaryCount++) },
							{ "Routing Interface Status, Primary", (String) primaryAttrValues.elementAt(3+primaryCount++) },
							{ "Routing Interface, Backup", (String) backupAttrValues.elementAt(secondaryCount++) },
							{ "Routing Interface Status, Backup", (String) backupAttrValues.elementAt(secondaryCount++) },
							{ "VRRP Status, Primary", (String) primaryAttrValues.elementAt(3+primaryCount++) },
							{ "VRRP Status, Backup", (String) backupAttrValues.elementAt(secondaryCount++) },
							{ "VRRP Priority, Primary", (String) primaryAttrValues.elementAt(3+primaryCount++) },
							{ "VRRP Priority, Backup", (String) backupAttrValues.elementAt(secondaryCount++) },
							{ "Message Spool Status, Primary", (String) primaryAttrValues.elementAt(3+primaryCount++) },
							{ "Message Spool Status, Backup", (String) backupAttrValues.elementAt(secondaryCount++) },
			                { "Mate Reported ADB Status, Primary", (String) primaryAttrValues.elementAt(3+primaryCount++) },
			                { "Mate Reported ADB Status, Backup", (String) backupAttrValues.elementAt(secondaryCount++) },
			                { "Mate Reported VRRP Priority, Primary", (String) primaryAttrValues.elementAt(3+primaryCount++) },
			                { "Mate Reported VRRP Priority, Backup", (String) backupAttrValues.elementAt(secondaryCount++) }
						};
				
						// The row vectors are sent as nested vectors, with the first row as the
						// column headings.
						Vector table = new Vector();
						for (int x=0; x<strTable.length; x++) {
							table.addElement(new Vector(Arrays.asList(strTable[x])));
						}
						// Assumes the vector holds exactly one element, which the creation and
						// error paths restore.
						parameters.setElementAt(table,0);
						ourClient.execute(managedEntity +"."+sampler+"."+groupHeading+"-"+viewName+".updateEntireTable",parameters);
						if (theLogger.isDebugEnabled()) theLogger.debug("Updated View");
					}
					catch (XmlRpcException e) { 
						// Only XML-RPC failures re-run the existence checks; IM and other errors
						// keep checkGeneos false and simply retry the update on the next pass.
						checkGeneos = true;  // Check Geneos again on the next pass
						updatedLogs = false;  // We need the logs to print out
						if (theLogger.isWarnEnabled()) theLogger.warn("Geneos interface problem: "+e.code);
						// Resets the shared vector to a single placeholder so the next check pass
						// starts from a known state.
						parameters.removeAllElements();
						parameters.addElement("");
					}
					catch (IMException e) {
						if (theLogger.isWarnEnabled()) theLogger.warn("IMException: "+e.toString());
					}
					catch (Exception e) {
						if (theLogger.isWarnEnabled()) theLogger.warn("General Exception: "+e.toString());
					}
				}
				// An interrupt only logs a warning and does not stop the loop; only running stops
				// it.
				try { Thread.sleep(dataPollingRate); }
				catch(InterruptedException e) { if (theLogger.isWarnEnabled()) theLogger.warn("Sleep exception: "+e); }
				// Kicked after every sleep, including passes that failed or skipped the update.
				thisParent.kickDog(ourWatchdogIndex);  // let our watchdog know that we executed
			}
			if (theLogger.isInfoEnabled()) theLogger.info("Exit");
		}
	}
}
