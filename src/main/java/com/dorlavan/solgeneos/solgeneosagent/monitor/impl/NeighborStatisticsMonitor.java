/*
 * Builds a neighbor statistics table for the router each time the monitor collects. Collection
 * first looks up the router's first CSPFConfig child. It then runs the RetrieveCSPFNeighborStats
 * action on that object's distinguished name and formats the returned objects into rows after a
 * fixed heading row. The formatter is created in onPostInitialize, so that hook must run before
 * onCollect. The finished table is handed to every active view.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.impl;

import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.AttributeId;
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
import com.dorlavan.solgeneos.solgeneosagent.SolGeneosAgent;
import com.dorlavan.solgeneos.solgeneosagent.monitor.BaseMonitor;
import com.dorlavan.solgeneos.solgeneosagent.monitor.Monitor;
import com.dorlavan.solgeneos.solgeneosagent.monitor.View;
import com.dorlavan.solgeneos.solgeneosagent.monitor.util.CountFormatter;
import com.dorlavan.solgeneos.solgeneosagent.service.appliance.ResponseFormatter;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Collector responsible for supporting monitor: neighbor_statistics
 *
 */
public class NeighborStatisticsMonitor extends BaseMonitor {

	/**
	 * Attributes given to the formatter. Their order follows columnNames from the second heading
	 * on: physicalRouterName lines up with "Router Name", and egDscrdTotal lines up with "Total
	 * Egress Discards".
	 */
	private static final AttributeId[] NEIGHBORSTATS_SUMMARY_ATTRS = new AttributeId[] { AttributeId.physicalRouterName,
			AttributeId.connectVia, AttributeId.port, AttributeId.controlPort, AttributeId.totalMsgsRecvd,
			AttributeId.totalMsgsSent, AttributeId.ctrlMsgsRecvd, AttributeId.ctrlMsgsSent, AttributeId.dataMsgsRecvd,
			AttributeId.dataMsgsSent, AttributeId.totalBytesRecvd, AttributeId.totalBytesSent,
			AttributeId.ctrlBytesRecvd, AttributeId.ctrlBytesSent, AttributeId.dataBytesRecvd,
			AttributeId.dataBytesSent, AttributeId.currIngressRatePerSec, AttributeId.currEgressRatePerSec,
			AttributeId.avgIngressRatePerMin, AttributeId.avgEgressRatePerMin, AttributeId.currIngressByteRatePerSec,
			AttributeId.currEgressByteRatePerSec, AttributeId.avgIngressByteRatePerMin,
			AttributeId.avgEgressByteRatePerMin, AttributeId.inDscrdTotal, AttributeId.egDscrdTotal };
	/**
	 * Heading row placed first in every table. It has 27 entries against 26 attributes, the extra
	 * one being the leading "Neighbor" column.
	 */
	private static List<String> columnNames = Arrays.asList("Neighbor", "Router Name", "IP Address", "Data Port",
			"Control Port", "Total Messages Received", "Total Messages Sent", "Control Messages Received",
			"Control Messages Sent", "Data Messages Received", "Data Messages Sent", "Total Bytes Received",
			"Total Bytes Sent", "Control Bytes Received", "Control Bytes Sent", "Data Bytes Received",
			"Data Bytes Sent", "Current Ingress Message Rate", "Current Egress Message Rate",
			"Average Ingress Message Rate", "Average Egress Message Rate", "Current Ingress Byte Rate",
			"Current Egress Byte Rate", "Average Ingress Byte Rate", "Average Egress Byte Rate",
			"Total Ingress Discards", "Total Egress Discards");

	/**
	 * Created once in onPostInitialize and reused for every collect; it stays null until that hook
	 * has run.
	 */
	private ResponseFormatter mResponseFormatter;

	@Override
	public void onPostInitialize() throws Exception {
		mResponseFormatter = new CountFormatter(NEIGHBORSTATS_SUMMARY_ATTRS);
	}

	@Override
	protected Monitor.State onCollect() throws Exception {
		// A fresh table is built on each collect, so rows never carry over from an earlier cycle.
		Vector<Object> tableContent = new Vector<Object>();
		List<ManagedObjectDetails> list;

		tableContent.addElement(columnNames);

		IMGetRequest getReq = null;
		IMGetResponse getResp = null;
		IMAction getAction = null;
		IMActionResponse getActionResp = null;
		Filter configfilter;

		Class<CSPFConfig> configClazz = CSPFConfig.class;
		// The filter selects only CSPFConfig objects, and the request below asks only for direct
		// children of the router.
		configfilter = new Filter(configClazz, null);
		getReq = new IMGetRequest(SolGeneosAgent.ApplianceService.getRouterDN(), GetPolicy.RESOURCE_DETAIL,
				Scope.FIRST_LEVEL_ONLY, configfilter);

		getResp = IMManager.onlyInstance.performRequest(getReq);
		list = getResp.getManagedObjectDetails();
		// Only the first matching config object is used. An empty result makes get(0) throw
		// IndexOutOfBoundsException, which leaves onCollect without updating any view.
		ManagedObjectDetails msDetails = list.get(0);
		DistinguishedName CSPFConfigDN = msDetails.getManagedObjectInstance();

		getAction = new IMAction("RetrieveCSPFNeighborStats", CSPFConfigDN);
		getActionResp = IMManager.onlyInstance.performAction(getAction);
		// The action result is cast unchecked to a list of object details, the shape the formatter
		// takes.
		list = (List<ManagedObjectDetails>) getActionResp.getActionResult();

		// The formatter appends its rows to tableContent after the heading row added earlier.
		mResponseFormatter.format(list, tableContent);
		TreeMap<String, View> viewMap = getViewMap();
		// Every active view receives the same Vector instance, not a copy. Inactive views are
		// skipped and keep whatever content they had before.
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
