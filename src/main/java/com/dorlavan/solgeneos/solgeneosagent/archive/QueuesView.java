/*
 * Keeps a Geneos view of queue summaries in step with a router by means of a background thread
 * started from the constructor. While it still needs to, each pass asks the netprobe over XML-RPC
 * whether the managed entity, sampler and view exist, and creates the view if it is missing. Once
 * all three are in place the checks stop and each pass only publishes data. Publishing walks every
 * Message VPN supplied by the MessageVPNView, pages through that VPN's queues via the IM manager,
 * builds one table headed by the column names and sends it whole. The shared parameters vector,
 * the flags and the sleeps tie these steps together, and stop() ends the loop at its next test.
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
import com.dorlavan.im.objects.router.Queue;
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

public class QueuesView
{
	private static Log theLogger= LogFactory.getLog(QueuesView.class.getName());
	
	/**
	 * Milliseconds slept between pages and between passes. Both this and the page size can be
	 * changed at runtime through setPollingRate.
	 */
	private int dataPollingRate= 2000;
	private int pageSizePerPoll= 100;
	
	private SolGeneosAgent thisParent;
	
	private ProbeInterface theProbeInterface;
	
	private String managedEntity;
	
	private String sampler;
	
	private String viewName;
	
	private String groupHeading;
	
	private int ourWatchdogIndex;
	
	/**
	 * Cleared by stop(). The outer loop and each VPN's paging loop test it, so the thread ends
	 * after the call or sleep in progress.
	 */
	private volatile boolean running= true;
	
	private boolean viewExists= false;
	
	/**
	 * True until the entity, sampler and view are confirmed. It is set again when an XML-RPC call
	 * fails while publishing, which restarts the checks.
	 */
	private boolean checkGeneos= true;
	
	/**
	 * Result of the last existence check. Once checkGeneos goes false, this and viewExists stay
	 * true, so later passes go straight to publishing.
	 */
	private boolean booleanResult= false;
	/**
	 * Silences repeat info and warning logs from the check sequence. It is set after each pass and
	 * cleared when the managed entity is found or when publishing hits an XML-RPC error.
	 */
	private boolean updatedLogs= false;
	
	/**
	 * Argument list for every XML-RPC call. Element 0 is overwritten per call, so the vector must
	 * always hold at least one element.
	 */
	private Vector parameters;

	/**
	 * True when the last fetched page had rows, or after a table was written. Either way, the end
	 * of the pass sleeps.
	 */
	private boolean queuesInMsgVpn;
	private int page;
	/**
	 * Set by any failure in a pass, so the pass ends with the 20 second sleep instead of
	 * dataPollingRate.
	 */
	private boolean slowDownProcessing= false;
	
	private DistinguishedName routerDN;
	
	private MessageVPNView theMessageVPNView;
	
	/**
	 * Row values are taken by position and must line up with columnNames, ten entries each. For
	 * example, Message VPN comes from msgVpn and Primary / Backup from type.
	 */
	private static final AttributeId[] QUEUE_SUMMARY_ATTRS= 
	{
		AttributeId.name,
		AttributeId.msgVpn,
		AttributeId.type,
		AttributeId.accessType,
		AttributeId.adCurrNumMsgsSpooled,
	    AttributeId.adCurrDiskUsage,
		AttributeId.endptBindCount,
		AttributeId.ingressConfigStatus,
		AttributeId.egressConfigStatus,
		AttributeId.egressSelectorPresent,
	};

	private static List<String> columnNames= Arrays.asList(
			"Queue Name",
			"Message VPN",
			"Primary / Backup",
			"Access Type",
			"Messages Spooled",
	        "Spool Usage",
			"Bind Count",
			"Ingress Status",
			"Egress Status",
			"Selector");

	private boolean createColumnNames;

	/**
	 * Insertion-ordered copy of QUEUE_SUMMARY_ATTRS handed to prepAttributeValues, keeping the
	 * array's order.
	 */
	private static LinkedHashSet<AttributeId> queueSummaryAttrs= new LinkedHashSet<AttributeId>();
	static {
		for (int i= 0; i < QUEUE_SUMMARY_ATTRS.length; i++) {
			queueSummaryAttrs.add(QUEUE_SUMMARY_ATTRS[i]);
		}
	}
	
	public QueuesView(
			SolGeneosAgent ourParent, 
			XmlRpcClient ourClient, 
			DistinguishedName ourRouterDN,
			String ourManagedEntity, 
			String ourSampler, 
			String ourGroupHeading,
			MessageVPNView ourMessageVPNView,
			int watchdogIndex)
	{
		this.thisParent= ourParent;
		this.managedEntity= ourManagedEntity;
		this.sampler= ourSampler;
		this.groupHeading= ourGroupHeading;
		this.ourWatchdogIndex= watchdogIndex;
		this.theMessageVPNView= ourMessageVPNView;
		
		viewName 		= "Queues";
		// Seeded with one element so the thread's setElementAt calls at index 0 have a slot to
		// overwrite.
		parameters 		= new Vector();
		parameters.addElement(managedEntity);
		
		routerDN= ourRouterDN;

		if (theLogger.isInfoEnabled())
			theLogger.info("Managed Entity: "+managedEntity+" Sampler: "+sampler);
		
		// Polling begins here, so any later setPollingRate call applies to a thread that is
		// already running.
		theProbeInterface = new ProbeInterface(ourClient);
		theProbeInterface.start();
	}
	
	/**
	 * The rate is read at each sleep. The page size is read when each VPN's filter is built.
	 */
	public void setPollingRate(int newPollingRate, int newPageSize)
	{
		this.dataPollingRate= newPollingRate;
		this.pageSizePerPoll= newPageSize;
	}

	/*
	 * Stops the polling thread.
	 */	
	public void stop() 
	{
		running= false;
	}

	/*
	 * This is the thread that manages the interface to the Geneos probe.
	 */
	private class ProbeInterface extends Thread
	{
		XmlRpcClient ourClient;

		public ProbeInterface(XmlRpcClient theClient)
		{
			this.ourClient= theClient;
		}

		public void run()
		{
			String result= null;
			while (running) {

				// Reset each pass so only this pass's failures choose the long sleep.
				slowDownProcessing= false;
				
				if (checkGeneos) {
					/*
					 * Calls to check if ManagedEntity exists
					 */
					booleanResult= false;
					
					try {	
						parameters.setElementAt(managedEntity, 0);
						// The checks run in order: entity, then sampler, then view, each only if
						// the one before returned true. A failure leaves booleanResult false and
						// skips the rest.
						booleanResult= ((Boolean) ourClient.execute("_netprobe.managedEntityExists", parameters)).booleanValue();
					} catch (XmlRpcException e1) {
						if (!updatedLogs)
							if (theLogger.isWarnEnabled())
								theLogger.warn("Geneos ManEnt exception: "+e1.code);
						slowDownProcessing= true;
					} 
					
					// Finding the entity turns logging back on, so this pass's results are
					// reported.
					if (booleanResult)
						updatedLogs= false;
										
					if (!updatedLogs)
						if (theLogger.isInfoEnabled())
							theLogger.info("Managed Entity exists? "+booleanResult);

					if (booleanResult) {
						/*
						 * Calls to Geneos to check if Sampler exists
						 */
						booleanResult= false;
						try {
							// The sampler is addressed as entity.sampler.
							parameters.setElementAt(managedEntity+"."+sampler, 0);
							booleanResult= ((Boolean) ourClient.execute("_netprobe.samplerExists", parameters)).booleanValue();
						} catch (XmlRpcException e1) {
							if (!updatedLogs)
								if (theLogger.isWarnEnabled())
									theLogger.warn("Geneos Sampler exception: "+e1.code);
							slowDownProcessing= true;
						}
					}
										
					if (!updatedLogs)
						if (theLogger.isInfoEnabled())
							theLogger.info("Sampler exists? "+booleanResult);
					
					viewExists= false;
					if (booleanResult) {
						/*
						 * Call to Geneos to see if View exists
						 */
						try {
							// The view is looked up as groupHeading-viewName; for example, a
							// heading of Router gives Router-Queues.
							parameters.setElementAt(groupHeading+"-"+viewName, 0);
							viewExists= ((Boolean) ourClient.execute(managedEntity+"."+sampler+".viewExists", parameters)).booleanValue();
						} catch (XmlRpcException e1) {
							if (!updatedLogs)
								if (theLogger.isWarnEnabled())
									theLogger.warn("Geneos Viewread exception: "+e1.code);
							slowDownProcessing= true;
						} 
					}
					
					if (!updatedLogs)
						if (theLogger.isInfoEnabled())
							theLogger.info("View exists? "+viewExists);

					if (booleanResult && !viewExists) {
						/****
						 * Call to Geneos to create View
						 ***/
						parameters.setElementAt(viewName, 0);
						// createView takes both the view name and the group heading, so a second
						// argument is added here.
						parameters.addElement(groupHeading);

						try	{
							result= (String) ourClient.execute(managedEntity+"."+sampler+".createView", parameters);
							viewExists= true;
						} catch (XmlRpcException e) {
							slowDownProcessing= true;
							if (!updatedLogs)
								if (theLogger.isWarnEnabled())
									theLogger.warn("Geneos Viewcreate exception: "+e.code);
						}
						
						// Restores the one-element shape that every other call relies on, whether
						// or not creation succeeded.
						parameters.removeAllElements();
						parameters.addElement("");

						if (!updatedLogs)
							if (theLogger.isInfoEnabled())
								theLogger.info("View setup "+result);
					}
				}
				
				// From here on the check logs stay quiet until something clears this flag.
				updatedLogs= true;

				if (booleanResult && viewExists) {
					/*
					 * Call for iterating list of Queues
					 */
					
					checkGeneos= false;
					
					Vector table= new Vector();					
					Vector attributeValues = new Vector();

					try {
						page= 0;
						// The header row is added once per table, before the first VPN's rows.
						createColumnNames= true;

						// With no VPNs known, nothing is published and the pass takes the long
						// sleep.
						Vector msgVPNs = theMessageVPNView.getMessageVPNs();
						if (msgVPNs != null && !msgVPNs.isEmpty()) {
							for (int x=0 ; x<msgVPNs.size(); x++) {
								String msgVPNname = (String) msgVPNs.get(x);
								
								NameMsgVpnPagingFilter filter= null;

								IMGetRequest getReq = null;
								IMGetResponse getResp = null;
								int rowsPerPage= pageSizePerPoll;
								String namePattern = null;
								String vpnPattern = msgVPNname;
								Boolean durable = null;
								Expression expr= null;
								if (durable != null) {
									AttributeFilter attrFilter = new AttributeFilter(AttributeId.durable, new Boolean(durable.booleanValue()), true);
									expr =  new Expression();
									expr.add(attrFilter);
								}
								// Selects Queue objects of this VPN only, with no name pattern and
								// rowsPerPage rows per request. The same filter object is passed
								// to every request, and its count decides when paging stops.
								filter= new NameMsgVpnPagingFilter(Queue.class, expr, rowsPerPage, "", -1, namePattern, vpnPattern, null);

								if (createColumnNames) {
									table.addElement(columnNames);
									createColumnNames= false;
								}
								
								while (running) {
									getReq = new IMGetRequest(routerDN, GetPolicy.RESOURCE_SUMMARY, Scope.FIRST_LEVEL_ONLY, filter);

									getResp = IMManager.onlyInstance.performRequest(getReq);
									
									queuesInMsgVpn= false;

									List list = getResp.getManagedObjectDetails();
									if (list != null && list.size() > 0) {
										queuesInMsgVpn= true;
										
										/***
										 * Iterate through individual Queues from Router:
										 */
										for (Iterator it = list.iterator(); it.hasNext();) {
											int count= 0;
											ManagedObjectDetails details = (ManagedObjectDetails) it.next();
											AttributeList attrsList = details.getAttributeList();
											// Fills attributeValues in queueSummaryAttrs order.
											// The ten elementAt calls then take positions 0 to 9
											// into one row.
											SolGeneosAgent.prepAttributeValues(attributeValues, attrsList, queueSummaryAttrs);

											table.addElement(Arrays.asList(
													attributeValues.elementAt(count++),
													attributeValues.elementAt(count++),
													attributeValues.elementAt(count++),
													attributeValues.elementAt(count++),
													attributeValues.elementAt(count++),
													attributeValues.elementAt(count++),
													attributeValues.elementAt(count++),
													attributeValues.elementAt(count++),
													attributeValues.elementAt(count++),
													attributeValues.elementAt(count++)));

											// Emptied so the next queue's call starts from an
											// empty vector.
											attributeValues.clear();
										}
										if (theLogger.isDebugEnabled())
											theLogger.debug("Prep "+pageSizePerPoll+" rows, page "+page++);
									}
									// A count of zero or less ends this VPN's paging and moves on
									// to the next VPN.
									if (filter.getCount() <= 0)
										break;

									// Pauses after each non-empty page and kicks the watchdog,
									// since one VPN can take many pages.
									if (queuesInMsgVpn) {
										try {
											Thread.sleep(dataPollingRate);
										} catch(InterruptedException e) {
											if (theLogger.isWarnEnabled())
												theLogger.warn("Sleep exception (1): "+e);										
										}
										thisParent.kickDog(ourWatchdogIndex);
									}
								}
							}
							
							// Skipped when stop() ended the paging early, so no partial table is
							// written.
							if (running) {
								if (theLogger.isDebugEnabled())
									theLogger.debug("Writing to Probe");
								
								long startTime= System.currentTimeMillis();
								// The header and every VPN's rows go out in a single
								// updateEntireTable call.
								parameters.setElementAt(table, 0);
								ourClient.execute(managedEntity+"."+sampler+"."+groupHeading+"-"+viewName+".updateEntireTable", parameters);
								if (theLogger.isDebugEnabled())
									theLogger.debug("Updated Views "+(System.currentTimeMillis()-startTime));
								
								queuesInMsgVpn= true;
							}
						} else {
							slowDownProcessing= true;
						}
					} catch (XmlRpcException e) {
						// Any XML-RPC failure while publishing sends the loop back through the
						// existence checks with logging on. It also resets parameters to one
						// element, since element 0 may hold the table.
						checkGeneos= true;
						updatedLogs= false;
						if (theLogger.isWarnEnabled())
							theLogger.warn("Geneos interface problem: " + e.code);
						parameters.removeAllElements();
						parameters.addElement("");
						slowDownProcessing= true;
						
					} catch (IMException e) {
						if (theLogger.isWarnEnabled())
							theLogger.warn("IMException: is message-spool operational?");
						slowDownProcessing= true;
						// On an IM failure the rows gathered so far are still sent. If that send
						// also fails, the checks restart.
						parameters.setElementAt(table, 0);
						try {
							ourClient.execute(managedEntity+"."+sampler+"."+groupHeading+"-"+viewName+".updateEntireTable", parameters);
						} catch (XmlRpcException x2) {
							if (theLogger.isWarnEnabled())
								theLogger.warn("Geneos interface problem 2: " + x2.code);
							parameters.removeAllElements();
							parameters.addElement("");
							checkGeneos= true;
						}
					} catch (Exception e) {
						if (theLogger.isWarnEnabled())
							theLogger.warn("General Exception: "+e.toString());
						slowDownProcessing= true;
					}
				}
				
				/*
				 * If Geneos is unavailable, slow down response - huge wait period
				 */
				if (queuesInMsgVpn || checkGeneos || slowDownProcessing) {
					// A failed pass sleeps 20000 ms; otherwise the pass sleeps dataPollingRate,
					// which is 2000 ms by default. When none of the three flags is set, the loop
					// goes straight on.
					try {
						if (slowDownProcessing)
							Thread.sleep(20000);
						else
							Thread.sleep(dataPollingRate);
					} catch(InterruptedException e) {
						if (theLogger.isWarnEnabled())
							theLogger.warn("Sleep exception (2): "+e);										
					}
				}

				// Reports to the parent under this view's watchdog index once per pass, whatever
				// the pass did.
				thisParent.kickDog(ourWatchdogIndex);
			}
			
			if (theLogger.isInfoEnabled())
				theLogger.info("Exit");
		}
	}
}
