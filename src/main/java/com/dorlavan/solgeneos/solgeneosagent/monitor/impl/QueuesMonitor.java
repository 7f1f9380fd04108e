/*
 * Collects a summary of the router's queues into a table, with one formatted row per queue
 * returned. Queue objects are fetched in pages: the same paging filter is reused for each request
 * until its count reads zero, and each page is appended to the table as it arrives. When the
 * message spool is not AD-active, the failure is logged at debug level and the rows gathered so
 * far are still published to the active views. Any other request failure propagates.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.impl;

import com.dorlavan.im.IMException;
import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.attribute.NameMsgVpnPagingFilter;
import com.dorlavan.im.objects.ManagedObjectDetails;
import com.dorlavan.im.objects.router.Queue;
import com.dorlavan.im.request.GetPolicy;
import com.dorlavan.im.request.IMGetRequest;
import com.dorlavan.im.request.IMGetResponse;
import com.dorlavan.im.request.Scope;
import com.dorlavan.solgeneos.solgeneosagent.SolGeneosAgent;
import com.dorlavan.solgeneos.solgeneosagent.monitor.BaseMonitor;
import com.dorlavan.solgeneos.solgeneosagent.monitor.Monitor;
import com.dorlavan.solgeneos.solgeneosagent.monitor.View;
import com.dorlavan.solgeneos.solgeneosagent.monitor.util.VPNNameFormatter;
import com.dorlavan.solgeneos.solgeneosagent.service.appliance.ResponseFormatter;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

/**
 * View Class: Show a summary about the queues that are running on the router
 *
 */

public class QueuesMonitor extends BaseMonitor
{
	/**
	 * Kept in lowercase because exception messages are lowercased before the substring test in
	 * isADNotActiveException. The same text is also written as the debug log message.
	 */
	public static final String AD_INACTIVE ="message-spool operational status is not ad-active";
	/**
	 * Ten attributes, matched in order to the ten headings in columnNames.
	 */
	private static final AttributeId[] QUEUE_SUMMARY_ATTRS = new AttributeId[] {
			AttributeId.name,
			AttributeId.msgVpn,
			AttributeId.type,
			AttributeId.accessType, 
			AttributeId.adCurrNumMsgsSpooled, 
			AttributeId.adCurrDiskUsage,
			AttributeId.endptBindCount,
			AttributeId.ingressConfigStatus, 
			AttributeId.egressConfigStatus,
			AttributeId.egressSelectorPresent
	};

	private static List<String> columnNames = Arrays.asList(
			"VPN ? Queue Name", 
			"VPN", 
			"Primary / Backup", 
			"Access Type",
			"Messages Spooled", 
			"Spool Usage", 
			"Bind Count", 
			"Ingress Status", 
			"Egress Status", 
			"Selector"
	);

	private ResponseFormatter mResponseFormatter;
	
	@Override
	protected void onPostInitialize() throws Exception
	{
		// Must run before onCollect, which formats every page with this formatter.
		mResponseFormatter = new VPNNameFormatter(QUEUE_SUMMARY_ATTRS);
	}

	@Override
	protected Monitor.State onCollect() throws Exception {
		Vector<Object> tableContent = new Vector<Object>();
		List<ManagedObjectDetails> list;
		IMGetRequest getReq = null;
		IMGetResponse getResp = null;

		NameMsgVpnPagingFilter filter;

		// The page size comes from getPageSize(), and the filter limits results to Queue objects.
		filter = new NameMsgVpnPagingFilter(Queue.class, null, getPageSize(), "", -1L, null, null, null);

		tableContent.addElement(columnNames);

   		try  {
   			// The do-while sends at least one request and ends only when filter.getCount() returns
   			// 0 after a page has been appended.
   			do {
               getReq = new IMGetRequest(SolGeneosAgent.ApplianceService.getRouterDN(), GetPolicy.RESOURCE_SUMMARY,
                       Scope.FIRST_LEVEL_ONLY, filter);
               getResp = IMManager.onlyInstance.performRequest(getReq);
               list = getResp.getManagedObjectDetails();
               mResponseFormatter.format(list, tableContent);
            } while (filter.getCount() != 0);
   		}catch (IMException e){
   			// Only the AD-not-active case is absorbed. Rows from pages already fetched stay in the
   			// table, so the views may receive just the heading row. Any other IMException
   			// propagates, and no view is updated.
   			if (isADNotActiveException(e)){   	 		
   	   			if (getLogger().isDebugEnabled()) {
   	  		   		getLogger().debug(AD_INACTIVE);
   		   		}   				
   			}else{
   				throw e;
   			}
   		} 
		
		TreeMap<String, View> viewMap = getViewMap();
		if (viewMap != null && viewMap.size() > 0) {
			Iterator<String> viewIt = viewMap.keySet().iterator();
			while (viewIt.hasNext()) {
				View view = viewMap.get(viewIt.next());
				if (view.isActive()) {
					view.setTableContent(tableContent);
				}
			}
		}

		return Monitor.State.REPORTING_QUEUE;
	}

	/**
	 * Checks the exception's own message first, then each cause down to the root, lowercasing each
	 * message before the test. For example, a cause reading "Message-Spool Operational Status is
	 * NOT AD-Active" matches. A null argument, or a chain with only null or non-matching messages,
	 * gives false.
	 */
	public boolean isADNotActiveException(Exception e) {
		if (e != null) {
			// Traverse all nested exceptions descending to root cause exception
			if (e.getMessage() != null && e.getMessage().toLowerCase().contains(AD_INACTIVE)) {
				return true;
			}

			Throwable t = e;
			while (t.getCause() != null) {
				t = t.getCause();
				if (t.getMessage() != null && t.getMessage().toLowerCase().contains(AD_INACTIVE)) {
					return true;
				}
			}
		}
		
		return false;
	}
}
