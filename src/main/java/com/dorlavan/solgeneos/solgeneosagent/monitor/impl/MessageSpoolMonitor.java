/*
 * Builds a two-column Item/Value table describing the router's message spool. Two get requests
 * must run in order. The first fetches the MessageSpool object one level under the router, and
 * that object's DN then becomes the base of the second request, which fetches the CurrentData
 * statistics object beneath it. Configuration rows from MSG_SPOOL_ATTRS_MAP are added first,
 * followed by statistics rows from MSG_SPOOL_STATS_ATTRS_MAP, each as a label/value pair. The
 * finished table is given to every active view.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.impl;

import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.dn.DistinguishedName;
import com.dorlavan.im.objects.ManagedObjectDetails;
import com.dorlavan.im.objects.common.CurrentData;
import com.dorlavan.im.objects.router.MessageSpool;
import com.dorlavan.im.request.Filter;
import com.dorlavan.im.request.GetPolicy;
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

public class MessageSpoolMonitor extends BaseMonitor {
	
	/**
	 * Label/attribute pairs read from the spool object itself. Array order is row order, and the
	 * datapathUp value is rewritten to Up or Down after formatting.
	 */
	private static final Object[][] MSG_SPOOL_ATTRS_MAP = {
		{"Config Status", AttributeId.configStatus},
		{"Maximum Disk Usage", AttributeId.maxDiskUsage},
		{"Operational Status", AttributeId.operationalStatus},
		{"Datapath Status", AttributeId.datapathUp},
		{"Synchronization Status", AttributeId.synchronizationStatus},
		{"Max Message Count", AttributeId.maxMessageCount},
		{"Message Count Utilization (%)", AttributeId.messageCountUtilizationPercentage},
		{"Queue and Topic Endpoint Spools - Max Allowed", AttributeId.msgSpoolEntitiesEpMax},
		{"Queue and Topic Endpoint Spools - Queues Used", AttributeId.msgSpoolEntitiesQueue},
		{"Queue and Topic Endpoint Spools - Topic Endpoints Used", AttributeId.msgSpoolEntitiesDte},
		{"Transacted Sessions - Max Allowed", AttributeId.transactedSessionsMax},
		{"Transacted Sessions - Used", AttributeId.transactedSessionsUsed},
		{"Sequenced Topics - Max Allowed", AttributeId.sequencedTopicsMax},
		{"Sequenced Topics - Used", AttributeId.sequencedTopicsUsed},
		{"Queue Topic Subscriptions - Max Allowed", AttributeId.qTopicSubscriptionsMax},
		{"Queue Topic Subscriptions - Used", AttributeId.qTopicSubscriptionsUsed},
		{"Total Ingress Flows - Max Allowed", AttributeId.ingressFlowAllowed},
		{"Total Ingress Flows - Used", AttributeId.ingressFlowCount},
		{"Total Egress Flows - Max Allowed", AttributeId.flowAllowed},
		{"Total Egress Flows - Used", AttributeId.totalFlowCount},
		{"Cache Usage (%) - Max Allowed", AttributeId.maxCacheUsage},
		{"Cache Usage (%) - Used", AttributeId.currentCacheUsage},
		{"Cache Usage (%) - High Water Mark", AttributeId.cacheHighWaterMark},
	};
	
	/**
	 * Label/attribute pairs read from the statistics object, not from the spool, so these
	 * attributes must exist on CurrentData.
	 */
	private static final Object[][] MSG_SPOOL_STATS_ATTRS_MAP = {
		{"Spool Utilization (%) - Messages", AttributeId.adMsgCountUtilPercent},
		{"Spool Utilization - ADB", AttributeId.adRfadCurrUsage},
		{"Spool Utilization - Disk", AttributeId.adDiskCurrUsage},
		{"Spool Utilization - Total", AttributeId.adCurrPersistUsage},
		{"Messages Spooled - ADB", AttributeId.adRfadMsgsCurrSpooled},
		{"Messages Spooled - Disk", AttributeId.adDiskMsgsCurrSpooled},
		{"Messages Spooled - Total", AttributeId.adTotMsgsCurrSpooled},
		{"Transacted Session Resource Utilization (%)", AttributeId.adTransactedSessionResourceUtilPercent},
		{"Delivered Unacked Messages Usage (%)", AttributeId.adDeliveredUnackedMsgsUtilPercent},
		{"Spool Files Utilization (%)", AttributeId.adSpoolFilesUtilPercent},
		{"Disk Partition Usage - Active (%)", AttributeId.adActivePartitionUsage},
		{"Disk Partition Usage - Standby (%)", AttributeId.adStandbyPartitionUsage},
	};
	
	/**
	 * These indices address both the map rows and the produced row lists. The datapathUp check
	 * reads row.get(valueIndex), so it relies on formatLabelValueRow putting the label at position
	 * 0 and the value at position 1.
	 */
	private static final int labelIndex = 0;
	private static final int valueIndex = 1;
	private static List<String> columnNames = Arrays.asList(	"Item",
															"Value"
														);

	@Override
	protected Monitor.State onCollect() throws Exception {
		Vector<Object> tableContent = new Vector<Object>();
		tableContent.addElement(columnNames);
		
		Filter filter = null;
		IMGetRequest getReq = null;
		IMGetResponse getResp = null;
		
		//Retrieve the message spool from router
		Class<?> msgSpoolClazz = MessageSpool.class;
		// The filter selects by class alone, with no attribute restriction in the second argument.
		filter = new Filter(msgSpoolClazz, null);
		// FIRST_LEVEL_ONLY limits the search to objects directly under the router DN, and
		// RESOURCE_DETAIL asks for full details.
		getReq = new IMGetRequest(SolGeneosAgent.ApplianceService.getRouterDN(), GetPolicy.RESOURCE_DETAIL, Scope.FIRST_LEVEL_ONLY, filter);
		getResp = IMManager.onlyInstance.performRequest(getReq);
		List<?> list = getResp.getManagedObjectDetails();
		// Only the first spool found is used. An empty result makes get(0) throw and aborts the
		// collect.
		ManagedObjectDetails msDetails = (ManagedObjectDetails) list.get(0);
		
		//Retrieve the message spool stats of above spool
		DistinguishedName MessageSpoolDN = msDetails.getManagedObjectInstance();
		Class<?> statsClazz = CurrentData.class;
		filter = new Filter(statsClazz, null);
		getReq = new IMGetRequest(MessageSpoolDN, GetPolicy.RESOURCE_DETAIL, Scope.FIRST_LEVEL_ONLY, filter);
		getResp = IMManager.onlyInstance.performRequest(getReq);
		list = getResp.getManagedObjectDetails();
		// Again only the first CurrentData object is used, with the same failure on an empty list.
		ManagedObjectDetails msStatsDetails = (ManagedObjectDetails) list.get(0);
		
		ArrayList<String> row = null;
		for (int i=0; i<MSG_SPOOL_ATTRS_MAP.length; i++){
			row = new ArrayList<String>();
			BaseResponseFormatter.formatLabelValueRow (msDetails, row, (String)MSG_SPOOL_ATTRS_MAP[i][labelIndex], (AttributeId)MSG_SPOOL_ATTRS_MAP[i][valueIndex]);
			
			//Convert "boolean" to "Up" or "Down"
			if (MSG_SPOOL_ATTRS_MAP[i][valueIndex].equals(AttributeId.datapathUp)) {
				if (row.get(valueIndex).equalsIgnoreCase("true"))
					row.set(valueIndex, "Up");
				else
					row.set(valueIndex, "Down");
			}
			
			tableContent.addElement(row);
		}
		
		// Statistics rows always follow all configuration rows in the table.
		for (int i=0; i<MSG_SPOOL_STATS_ATTRS_MAP.length; i++){
			row = new ArrayList<String>();
			BaseResponseFormatter.formatLabelValueRow (msStatsDetails, row, (String)MSG_SPOOL_STATS_ATTRS_MAP[i][labelIndex], (AttributeId)MSG_SPOOL_STATS_ATTRS_MAP[i][valueIndex]);
			tableContent.addElement(row);
		}
		
		// Only the table is set; this monitor supplies no headlines to its views.
		TreeMap<String, View> viewMap = this.getViewMap();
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

}
