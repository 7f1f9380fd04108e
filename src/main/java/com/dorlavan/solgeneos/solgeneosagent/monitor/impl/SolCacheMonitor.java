/*
 * Builds a table with one row per cache instance returned by the
 * "RetrieveCacheInstanceRemoteInfos" action on the router. For each result it walks the DN up to
 * the cache instance, cluster and distributed cache, and splits the distributed-cache name into
 * cache and VPN parts. It looks up the VPN to read distributedCacheMgmtEnabled, then uses
 * returnCode and operationalStatus to decide between two paths. The row is either filled with the
 * instance's CurrentData stats or padded with blanks. getMessageVPN and getMO are helpers that
 * return null when the request throws, and the finished table goes to every active view.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.impl;

import com.dorlavan.common.util.expression.Expression;
import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.Attribute;
import com.dorlavan.im.attribute.AttributeFilter;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.attribute.NullAttributeValue;
import com.dorlavan.im.dn.DistinguishedName;
import com.dorlavan.im.objects.ManagedObjectDetails;
import com.dorlavan.im.objects.common.CurrentData;
import com.dorlavan.im.objects.router.MessageVPN;
import com.dorlavan.im.request.Filter;
import com.dorlavan.im.request.GetPolicy;
import com.dorlavan.im.request.IMAction;
import com.dorlavan.im.request.IMActionResponse;
import com.dorlavan.im.request.IMGetRequest;
import com.dorlavan.im.request.IMGetResponse;
import com.dorlavan.im.request.Scope;
import com.dorlavan.solgeneos.solgeneosagent.SolGeneosAgent;
import com.dorlavan.solgeneos.solgeneosagent.monitor.BaseMonitor;
import com.dorlavan.solgeneos.solgeneosagent.monitor.Monitor;
import com.dorlavan.solgeneos.solgeneosagent.monitor.View;
import com.dorlavan.solgeneos.solgeneosagent.monitor.util.BaseResponseFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

public class SolCacheMonitor extends BaseMonitor {
	
	
	/**
	 * Stats appended after the six fixed leading cells. These 32 attributes plus the six leading
	 * cells give the 38 entries of columnNames.
	 */
	private static final AttributeId[] SOLCACHE_SUMMARY_ATTRS = {
		
		// STATUS VALUES
		AttributeId.cachedTopicsCurrValue,
		AttributeId.msgBytesCachedCurrValue,
		AttributeId.msgBytesCachedCulmulative,
		AttributeId.msgsCachedCurrValue,
		AttributeId.msgsCachedCulmulative,
		
		AttributeId.inDataMsgPerSecCurrValue,
		AttributeId.inDataMsgPerMinCurrValue,
		
		AttributeId.cacheReqPerSecCurrValue,
		AttributeId.cacheReqPerMinCurrValue,
		
		AttributeId.outDataMsgPerSecCurrValue,
		AttributeId.outDataMsgPerMinCurrValue,
		
		AttributeId.totalMemoryUtil,
		AttributeId.cpuUsage,
		
		AttributeId.heartbeatSent,
		AttributeId.heartbeatRespRxd,
		
		AttributeId.globalCacheHeartbeatRequestsSent,
		AttributeId.globalCacheHeartbeatResponsesRxd,
		AttributeId.globalCacheHomeCacheClustersConnected,
		AttributeId.globalCacheHomeCacheClustersConfigured,
		AttributeId.globalCacheSuspectedTopics,
		
		
		AttributeId.cacheRequestRxd,
		AttributeId.cacheRequestsLocalTopics,
		AttributeId.cacheRequestsGlobalTopics,
		AttributeId.cacheRequestsGlobalTopicsForwarded,
		AttributeId.requestTimeout,
		
		AttributeId.cacheRespSent,
		AttributeId.cacheRespOKSent,
		AttributeId.cacheRespNoMatchSent,
		AttributeId.cacheRespTimeoutSent,
		
		
		AttributeId.lostMessages, 
		AttributeId.msgLostIndicationRxd, 
		AttributeId.msgsDiscarded
			
	};

	/**
	 * Order must match the fixed leading cells added in onCollect followed by
	 * SOLCACHE_SUMMARY_ATTRS.
	 */
	private static List<String> columnNames = Arrays.asList(
			new String[]{
			"VPN ? Instance",
			"VPN",
			"Distributed Cache",
			"Distributed Cache Mgmt Enabled",
			"Cache Cluster",
			"Operation Status",

			"Topics Cached",
			"Message Bytes Cached",
			"Message Bytes Cached (Cumulative)",
			"Messages Cached",
			"Messages Cached (Cumulative)",
			"Message Rate (1 sec)",
			"Message Rate (60 sec)",
			"Cache Requests (1 sec)",
			"Cache Requests (60 sec)",
			"Cache Responses (1 sec)",
			"Cache Responses (60 sec)",

			"Total Memory Utilization (MB)",
			"CPU Utilization (%)",
			"Heartbeat Requests Sent",
			"Heartbeat Responses Received",
			"Global Caching Heartbeat Requests Sent",
			"Global Caching Heartbeat Responses Received",
			"Global Caching Home Clusters Connected",
			"Global Caching Home Clusters Configured",
			"Global Caching Suspected Topics",
			"Cache Requests Received",
			"Cache Requests Received - Local Topics",
			"Cache Requests Received - Global Topics",
			"Cache Requests Received - Global Topics Forwarded",
			"Cache Requests Received - Timeout",

			"Cache Responses Sent",
			"Cache Responses Sent - OK",
			"Cache Responses Sent - No Match",
			"Cache Responses Sent - Timeout",
			
			"Lost Message", 
			"Message Lost Indications Received", 
			"Messages Discarded Since Last Lost Clear"
			
	});
	
	@Override
	protected Monitor.State onCollect() throws Exception {
		// Response table content
		Vector<Object> tableContent = new Vector<Object>();
		tableContent.addElement( columnNames );
		
		// Build and perform request for services
		Filter filter = null;
		IMGetRequest getReq = null;
		IMGetResponse getResp = null;
	
		
		Class<?> statsClazz;
		statsClazz = CurrentData.class;
		// The CurrentData filter is built once and reused for every per-instance stats request in
		// the loop.
		filter = new Filter( statsClazz, null );
		// Do not support filtering yet.
 
		IMAction action = new IMAction("RetrieveCacheInstanceRemoteInfos", SolGeneosAgent.ApplianceService.getRouterDN());
		
		// The action result is treated as a list whose elements are each cast to
		// ManagedObjectDetails inside the loop.
		IMActionResponse resp = IMManager.onlyInstance.performAction(action);
		
		List<?> details = (List<?>) resp.getActionResult();
		
		Iterator<?> it = details.iterator();
		
		while (it.hasNext()) {
			boolean skip = false;
			ArrayList<String> row = new ArrayList<String>();
			ManagedObjectDetails detail = (ManagedObjectDetails) it.next();
			DistinguishedName dn = detail.getManagedObjectInstance();
	
			// The returned DN sits below the cache instance. Its parent chain is instance, then
			// cache cluster, then distributed cache, and each RDN value supplies a name.
			DistinguishedName cacheInstanceDN = dn.getParent();
			
			DistinguishedName cacheClusterDN = cacheInstanceDN.getParent();
			
			DistinguishedName distCacheDN = cacheClusterDN.getParent();
			
			String cacheInstanceName = cacheInstanceDN.getRDNValue().toString();
			
			String cacheClusterName = cacheClusterDN.getRDNValue().toString();
			
			String vpn_distCacheName = distCacheDN.getRDNValue().toString();
			
			// "dc1?vpnA" gives distCacheName "dc1" and vpnName "vpnA". Any other part count leaves
			// both empty, so the row key becomes "?" plus the instance name.
			String elements[] = vpn_distCacheName.split("\\?");
			
			String distCacheName = "";
			
			String vpnName = "";
			
			if (elements.length == 2){
				distCacheName = elements[0];
				vpnName = elements[1];
			}
			
			// The row key takes the form "vpnA?inst1", matching the "VPN ? Instance" column.
			String currentCacheInstance = vpnName + "?" + cacheInstanceName;
	
			
			row.add(currentCacheInstance);			
			
			row.add(vpnName);
			row.add(distCacheName);

			// getting the details
			List<ManagedObjectDetails> vpnDetails = getMessageVPN(SolGeneosAgent.ApplianceService.getRouterDN(),
					vpnName, false);

			// Stays "Unknown" unless the detail lookup returns exactly one VPN and the attribute
			// reads cleanly. In that case the Boolean is concatenated to the text "true" or
			// "false".
			String distributedCacheMgmtEnabled = "Unknown";

			if (vpnDetails != null && vpnDetails.size() == 1) {
				ManagedObjectDetails vpnDetail = vpnDetails.get(0);
				try {
					distributedCacheMgmtEnabled = "" + vpnDetail.getAttributeList().get(AttributeId.distributedCacheMgmtEnabled)
							.getAttrValue(Boolean.class);
				} catch (Throwable t) {
					// Ignore all exceptions, and leave distributedCacheMgmtEnabled = "Unknown"
				}
			}

			
			
			row.add(distributedCacheMgmtEnabled);
			row.add(cacheClusterName);
			
			
			// Any returnCode other than "ok" marks the row to be skipped. A missing attribute or a
			// NullAttributeValue leaves skip false and returnCodeStr empty.
			Attribute returnCodeAttr = detail.getAttributeList().get(AttributeId.returnCode);
			String returnCodeStr = ""; 
			if (returnCodeAttr != null){
				Object value = returnCodeAttr.getAttrValue();
				
			     if (!(value instanceof NullAttributeValue)) {
			    	 returnCodeStr = (String)value;
			    	 if (returnCodeStr.equals("ok"))
			    	 {
			    		 // nothing
			    	 } else {
			    		 skip = true;
			    	 }
			     } 
			}
			
			// Fills the "Operation Status" cell. For example, returnCode "timeout" with status ""
			// shows "timeout", and returnCode "ok" with status "NotAvail" shows "NotAvail" and
			// sets skip. When the status is absent, a skipped row shows the return code and any
			// other row shows "".
			Attribute operStatusAttr = detail.getAttributeList().get(AttributeId.operationalStatus);
			if (operStatusAttr != null){
				Object value = operStatusAttr.getAttrValue();
				
			     if (!(value instanceof NullAttributeValue)) {
			    	 if (skip && ((String)value).equals(""))
			    	 {
			    		 row.add(returnCodeStr);
			    	 } else {
			    		 row.add((String)value);
			    		 
			    		// If no statas, then going to give up here
			    		if (((String)value).equals("NotAvail"))
				    	{
				    		 skip = true;
				    	 } 
			    	 }		    	
			     } else {
			    	 
			    	 if (skip)
	    			 {
	    				 row.add(returnCodeStr);
	    			 } else {
	    				 row.add("");
	    			 }	 
			    	 
		    	
			     } 
			} else {
				if (skip)
   			 {
   				 row.add(returnCodeStr);
   			 } else {
   				 row.add("");
   			 }	 
				
			}

			
			if (skip)
			{
				// Pads the skipped row with one empty cell per SOLCACHE_SUMMARY_ATTRS entry, so
				// columns line up.
				for (int i = 0; i < SOLCACHE_SUMMARY_ATTRS.length; i++)
					row.add("");
				
				// Skipped rows still reach the table, but no stats request is made for them.
				tableContent.addElement(row);
				continue;
			}
						
			
			// Get the cache instance's current stats

			getReq = new IMGetRequest(dn,
			GetPolicy.RESOURCE_DETAIL, Scope.FIRST_LEVEL_ONLY, filter);
			// Detail request for the CurrentData object directly under the instance's DN.
			getResp = IMManager.onlyInstance.performRequest(getReq);

			List<ManagedObjectDetails> list = getResp.getManagedObjectDetails();
			// Stats are appended only when exactly one object comes back. Otherwise the row is
			// added with just its six leading cells.
			if (list != null && list.size() == 1) {

				ManagedObjectDetails statsDetails = list.get(0);

				BaseResponseFormatter.appendAttributeStrings(statsDetails, row, SOLCACHE_SUMMARY_ATTRS);

			}
			tableContent.addElement(row);

		}

		// Only active views receive the table. All of them receive the same Vector.
		TreeMap<String, View> viewMap = getViewMap();
		if (viewMap != null && viewMap.size() > 0) {
			Iterator<String> viewIt = viewMap.keySet().iterator();
			while (viewIt.hasNext()) {
				View view = viewMap.get(viewIt.next());
				// Only run if view activated
				if (view.isActive()) {
					view.setTableContent(tableContent);
				}
			}
		}

		return Monitor.State.REPORTING_QUEUE;
	}
	
	
	/************************************************************************************************
	 * Utilities 
	 ***********************************************************************************************/	
	
	  public List<ManagedObjectDetails> getMessageVPN( DistinguishedName router, String vpnName, boolean summary ) {
			// Matches the VPN by its name attribute. The summary flag picks RESOURCE_SUMMARY over
			// RESOURCE_DETAIL, and onCollect passes false to get the detail view.
			AttributeFilter attrFilter = new AttributeFilter( AttributeId.name, vpnName, true );
			
			Expression exp = new Expression( );
			exp.add( attrFilter );
			
			Filter filter = new Filter( MessageVPN.class, exp );
			
			if( summary ) {
				return getMO( router, GetPolicy.RESOURCE_SUMMARY, Scope.FIRST_LEVEL_ONLY, filter );
			} else {
				return getMO( router, GetPolicy.RESOURCE_DETAIL, Scope.FIRST_LEVEL_ONLY, filter );
			}
	  }
		/**
		 * Runs one get request and returns its object list. A checked Exception from the request
		 * is printed and turned into a null return, so callers must check for null.
		 */
		public List<ManagedObjectDetails> getMO( DistinguishedName dn, GetPolicy policy, Scope scope, Filter filter ) {
			IMGetRequest getReq = new IMGetRequest( dn, policy, scope, filter );		
			
			try {
				IMGetResponse getResp = IMManager.onlyInstance.performRequest( getReq );
	
				return getResp.getManagedObjectDetails();
			} catch( Exception e ){
				e.printStackTrace();
				return null;
			}
		}

}
