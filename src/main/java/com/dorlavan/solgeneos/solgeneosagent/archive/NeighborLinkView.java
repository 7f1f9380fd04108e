/*
 * Polls a router's CSPF neighbors and publishes them as a table to a Geneos netprobe over XML-RPC.
 * The constructor stores the entity, sampler and group names, builds the shared argument vector
 * and starts the ProbeInterface thread. On each pass the thread first checks, while checkGeneos is
 * set, that the managed entity, sampler and view exist, and creates the view if it is missing.
 * Once both existence flags are true, it reads the router's CSPFConfig and then that config's
 * CSPFNeighbor children, builds one row per neighbor and replaces the whole table. Each pass ends
 * with a sleep and a watchdog kick to the parent, and stop() ends the loop after the current pass.
 */
package com.dorlavan.solgeneos.solgeneosagent.archive;

import com.dorlavan.im.IMException;
import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.attribute.AttributeList;
import com.dorlavan.im.dn.DistinguishedName;
import com.dorlavan.im.objects.ManagedObjectDetails;
import com.dorlavan.im.objects.router.CSPFConfig;
import com.dorlavan.im.objects.router.CSPFNeighbor;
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

public class NeighborLinkView {
	
	private static Log theLogger = LogFactory.getLog(NeighborLinkView.class.getName());
	
	/**
	 * Milliseconds the probe thread sleeps between passes; it is read at every sleep, so a new
	 * value from setPollingRate applies from the next sleep.
	 */
	private int dataPollingRate = 20000;
	private SolGeneosAgent thisParent;
	private ProbeInterface theProbeInterface;
	
	private String managedEntity;
	private String sampler;
	private String viewName = "NeighborLink";
	private String groupHeading;
	private int ourWatchdogIndex;
	
	/**
	 * Volatile so the probe thread sees a stop() call made from another thread.
	 */
	private volatile boolean running = true;
	private boolean viewExists = false;
	/**
	 * True means the next pass repeats the Geneos existence checks before any data is sent.
	 */
	private boolean checkGeneos = true;
	/**
	 * Holds the last entity or sampler existence result and, together with viewExists, decides
	 * whether data is sent.
	 */
	private boolean booleanResult = false;
	/**
	 * Once true, repeated setup log lines are suppressed until a check succeeds or a table update
	 * fails.
	 */
	private boolean updatedLogs = false;
	/**
	 * One argument vector reused for every XML-RPC call; element 0 is overwritten before each
	 * call, so it must always hold at least one element.
	 */
	private Vector parameters;
	
	private DistinguishedName routerDN;
	
	/**
	 * The order matches columns two to nine of columnNames; column one is the neighbor counter
	 * built in the loop.
	 */
	private static final AttributeId[] NEIGHBORLINK_SUMMARY_ATTRS = new AttributeId[]{
			AttributeId.physicalRouterName,
			AttributeId.connectVia,
			AttributeId.port,
			AttributeId.controlPort,
			AttributeId.state,
			AttributeId.linkCostConfigured,
			AttributeId.linkCostActual,
			AttributeId.uptime};
	private static List<String> columnNames = Arrays.asList(new String[] 
         {		
			"Neighbor",
			"Router Name",
			"IP Address",
			"Data Port",
			"Control Port",
			"State",
			"Link Cost - Configured",
			"Link Cost - Actual",
			"Link Up Time"
	});
	/**
	 * A LinkedHashSet keeps the array's order, which the row builder relies on when it reads the
	 * values by position.
	 */
	private static LinkedHashSet<AttributeId> neighborlinkSummaryAttrs = 
		new LinkedHashSet<AttributeId>();
		
	static {
		for(int i = 0 ; i < NEIGHBORLINK_SUMMARY_ATTRS.length; i++) {
			neighborlinkSummaryAttrs.add(NEIGHBORLINK_SUMMARY_ATTRS[i]);
		}		
	}

	public NeighborLinkView (SolGeneosAgent ourParent, XmlRpcClient ourClient, DistinguishedName ourRouterDN, String ourManagedEntity, String ourSampler, String ourGroupHeading, int watchdogIndex) {
		thisParent = ourParent;
		managedEntity = ourManagedEntity;
		sampler = ourSampler;
		groupHeading = ourGroupHeading;
		ourWatchdogIndex = watchdogIndex;
		parameters = new Vector();
		parameters.addElement(managedEntity);
		routerDN = ourRouterDN;
		if (theLogger.isInfoEnabled()) theLogger.info("Managed Entity: "+managedEntity + " Sampler: " + sampler);		
		// The thread starts inside the constructor, so polling begins with the default 20000 ms
		// unless setPollingRate is called before the first sleep.
		theProbeInterface = new ProbeInterface(ourClient);
		theProbeInterface.start();
	}
	
	public void setPollingRate(int newPollingRate) {
		dataPollingRate = newPollingRate;
	}
	
	/**
	 * Only clears the flag; the thread finishes its current pass, including the sleep, before it
	 * exits.
	 */
	public void stop() {
		running = false;
	}

	private class ProbeInterface extends Thread {
		 XmlRpcClient ourClient;
		 
		 public ProbeInterface (XmlRpcClient theClient) {
			 ourClient = theClient;
		}
		 
		 public void run() {
			 while (running) {
				// if we need to open an interface with Geneos
				 if (checkGeneos) {
					 String result = null;
					 // Reset first so that a thrown call leaves the result as "does not exist".
					 booleanResult = false;
					 try {
						 parameters.setElementAt(managedEntity,0);
						// try to send managed entity
						booleanResult = (Boolean) ourClient.execute("_netprobe.managedEntityExists",parameters);
					} catch (XmlRpcException e) {
						if (!updatedLogs && theLogger.isWarnEnabled()) theLogger.warn("Geneos ManEnt exception: "+e.code);						
					}
					// A successful entity check turns logging back on, so the following results
					// are logged again.
					if (booleanResult) updatedLogs = false;
					if (!updatedLogs && theLogger.isInfoEnabled()) theLogger.info("Managed Entity exists? "+booleanResult);
					// managed entity exists?
					if (booleanResult) {
						booleanResult = false;
						try {
							// The sampler is named relative to its entity, for example
							// "Entity1.Sampler1".
							parameters.setElementAt(managedEntity+"."+sampler,0);
							// try to send sampler
							booleanResult = (Boolean) ourClient.execute("_netprobe.samplerExists",parameters);
						}  catch (XmlRpcException e) {
							if (!updatedLogs && theLogger.isWarnEnabled()) theLogger.warn("Geneos Sampler exception: "+e.code);
						}
					}
					if (!updatedLogs && theLogger.isInfoEnabled()) theLogger.info("Sampler exists? "+booleanResult);
					viewExists = false;
					if (booleanResult) {
						try {
							// Views are addressed as group heading plus view name; a group "R1"
							// gives "R1-NeighborLink", which the update call below also uses.
							parameters.setElementAt(groupHeading+"-"+viewName,0);
							// check whether the view exists
							viewExists = (Boolean) ourClient.execute(managedEntity+"."+sampler+".viewExists",parameters);
						}  catch (XmlRpcException e) {
							if (!updatedLogs && theLogger.isWarnEnabled()) theLogger.warn("Geneos Viewread exception: "+e.code);
						}
					}
					if (!updatedLogs && theLogger.isInfoEnabled()) theLogger.info("View exists? "+viewExists);
					// do we need to set up the view?
					if (booleanResult && !viewExists) {
						// create new view
						parameters.setElementAt(viewName,0);
						// createView takes two arguments, the view name and then the group
						// heading.
						parameters.addElement(groupHeading);
						try {
							result = (String) ourClient.execute(managedEntity+"."+sampler+".createView",parameters);
							// Only reached when the call does not throw, so a failed create leaves
							// viewExists false and the checks run again on the next pass.
							viewExists = true;
						} catch (XmlRpcException e) {
							if (!updatedLogs && theLogger.isWarnEnabled()) theLogger.warn("Geneos Viewcreate exception: "+e.code);
						}
						// Restores the single-element layout that the setElementAt(…, 0) calls
						// rely on.
						parameters.removeAllElements();
						parameters.addElement("");
						if (!updatedLogs && theLogger.isInfoEnabled()) theLogger.info("View setup "+result);
					}
				}
				// After the first pass, setup messages stay silent until something resets this
				// flag.
				updatedLogs = true;
				// if we have the interface configured up, then send data
				if (booleanResult && viewExists) { 
					// Once configured, later passes skip the existence checks until an XML-RPC
					// error occurs.
					checkGeneos = false;
					try {
						Vector table = new Vector();
						table.addElement(columnNames);
						
						Filter configfilter = null;
						IMGetRequest getReq = null;
						IMGetResponse getResp = null;
						
						// Captures any CSPF Neighbor objects and for each object
						// captures following basic attributes for this router:
						//   Neighbor Number, Physical Router Name, IP Address, Data Port, Control Port, State,
						//   Configured Link Cost, Actual Link Cost, uptime

					    //Do a getResourceDetail on the Filtered RouterDN to get it's CSPFConfig DN
						Class configClazz = CSPFConfig.class;
						configfilter = new Filter(configClazz, null);

						getReq = new IMGetRequest(routerDN, 
								GetPolicy.RESOURCE_DETAIL,               
								Scope.FIRST_LEVEL_ONLY, configfilter);

						// The first request reads the CSPFConfig children one level below the
						// router.
						getResp = IMManager.onlyInstance.performRequest(getReq);

						List list = getResp.getManagedObjectDetails();
						//ASSUME: the return will give us only one CSPF DN
						ManagedObjectDetails msDetails = (ManagedObjectDetails) list.get(0);
						// Only the first config is used; an empty result throws from list.get(0),
						// the general catch logs it, and nothing is sent on that pass.
						DistinguishedName CSPFConfigDN = msDetails.getManagedObjectInstance(); 

					    // Get CSPFNeighbor objects
						Class neighborClazz = CSPFNeighbor.class;
						configfilter = new Filter(neighborClazz, null);

						getReq = new IMGetRequest(CSPFConfigDN, 
								GetPolicy.RESOURCE_DETAIL, Scope.FIRST_LEVEL_ONLY, 
								configfilter);

						getResp = IMManager.onlyInstance.performRequest(getReq);
						AttributeList attrsList;
						Vector<String> attributeValues = new Vector<String>();
						int neighborCount = 0;
						list = getResp.getManagedObjectDetails();
						// With no neighbors, a table with only the header row is still sent, which
						// clears the view.
						if (list != null && list.size() > 0) {
							Iterator it = list.iterator();
							while (it.hasNext()) {
								msDetails = (ManagedObjectDetails) it.next();
								attrsList = msDetails.getAttributeList();
								// Fills attributeValues with one value per summary attribute,
								// which is then read by position.
								SolGeneosAgent.prepAttributeValues(attributeValues, attrsList, neighborlinkSummaryAttrs);
								int vecCount = 0;
								// For the third neighbor the row starts with "3" and continues
								// with router name, IP address, ports, state, both costs and
								// uptime.
								table.addElement(Arrays.asList( new String[] {
										Integer.toString(++neighborCount),
                                        attributeValues.elementAt(vecCount++),
                                        attributeValues.elementAt(vecCount++),
                                        attributeValues.elementAt(vecCount++),
                                        attributeValues.elementAt(vecCount++),
                                        attributeValues.elementAt(vecCount++),
                                        attributeValues.elementAt(vecCount++),
                                        attributeValues.elementAt(vecCount++),
                                        attributeValues.elementAt(vecCount++),
                                       } ));
								// Emptied so the next neighbor's values begin at index 0.
								attributeValues.clear();
							}
						}
						
						// The whole table (a header list followed by the row lists) becomes the
						// single call argument.
						parameters.setElementAt(table,0);
						// update the view
						ourClient.execute(managedEntity+"."+sampler+"."+groupHeading+"-"+viewName+".updateEntireTable", parameters);
						if (theLogger.isDebugEnabled()) theLogger.debug("Updated View");
					} catch (XmlRpcException e) { // we've had a problem with the Geneos setup
						// An XML-RPC failure may mean the entity, sampler or view has gone, so the
						// next pass runs the setup checks again and logs their results.
						checkGeneos = true;
						updatedLogs = false;
						if (theLogger.isWarnEnabled()) theLogger.warn("Geneos interface problem: "+e.code);
						parameters.removeAllElements();
						parameters.addElement("");
					} catch (IMException e) {
						// IM failures do not trigger Geneos rechecks; the request is simply tried
						// again on the next pass.
						if (theLogger.isWarnEnabled()) theLogger.warn("IMException: "+e.toString());
					} catch (Exception e) {
						if (theLogger.isWarnEnabled()) theLogger.warn("General Exception: "+e.toString());
					}
				}
				try {
					// An interrupt is only logged and the loop continues; the watchdog is kicked
					// after every sleep, whether or not data was sent.
					Thread.sleep(dataPollingRate);
				} catch (InterruptedException e) {
					if (theLogger.isWarnEnabled()) theLogger.warn("Thread Sleep exception");
				}
				// tell the main loop we're ok
				thisParent.kickDog(ourWatchdogIndex);
			}
			// Reached only after stop() has cleared running.
			if (theLogger.isInfoEnabled()) theLogger.info("Exit");
		 }	
	}
}
