/*
 * Builds a per-VPN traffic statistics table for the router. Instead of one request per VPN,
 * onCollect runs a single IMAction on the router DN and expects a list of stats objects back. Each
 * object becomes a row holding the VPN name followed by 27 counter and rate strings, under a
 * 28-column header. The table is then given to every active view, and the method returns
 * REPORTING_QUEUE.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.impl;

import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.dn.DistinguishedName;
import com.dorlavan.im.objects.ManagedObjectDetails;
import com.dorlavan.im.request.IMAction;
import com.dorlavan.im.request.IMActionResponse;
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

public class MessageVPNStatsMonitor extends BaseMonitor {
	
	/**
	 * The order must match COLUMN_NAMES from its second entry on. The name column comes from the
	 * DN, and these 27 attributes then fill columns 2 to 28 in turn.
	 */
	private final static AttributeId TABLE_SUMMARY_ATTRS[] = {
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
			AttributeId.inDscrdTtlExceeded,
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
			AttributeId.egDscrdMsgSpoolCongestn,
			AttributeId.egDscrdMsgSpool			
			};
	
	/**
	 * Twenty-eight headings: "Message VPN" plus one for each entry in TABLE_SUMMARY_ATTRS, in the
	 * same order.
	 */
	private static List<String> COLUMN_NAMES =  Arrays.asList(
			"Message VPN",
			"Rx Client Messages Total",
			"Rx Client Messages - Control",
			"Rx Client Messages - Persistent",
			"Rx Client Messages - Non-persistent",
			"Rx Client Messages - Direct", 
			"Rx Client Message Rate", 
			"Rx Client Byte Rate",
			"Ingress Discards",
			"Ingress Discards - No Subscription Match",
			"Ingress Discards - Topic Parse Error",
			"Ingress Discards - Parse Error",
			"Ingress Discards - Message Too Big",
			"Ingress Discards - TTL Exceeded",
			"Ingress Discards - Publish Topic ACL",
			"Ingress Discards - Message Spool Ingress Discard",
			"Tx Client Messages Total",
			"Tx Client Messages - Control",
			"Tx Client Messages - Persistent",
			"Tx Client Messages - Non-persistent", 
			"Tx Client Messages - Direct", 
			"Tx Client Message Rate",
			"Tx Client Byte Rate",
			"Egress Discards",
			"Egress Discards - Transmit Congestion",
			"Egress Discards - Compression Congestion",
			"Egress Discards - Message Spool Congestion",
			"Egress Discards - Message Spool Egress Discards"
			);
	
	@Override
	protected Monitor.State onCollect() throws Exception {
		
		Vector<Object> tableContent = new Vector<Object>();
		tableContent.addElement(COLUMN_NAMES);
		
		// execute RetrieveMessageVPNSummaryStats action to get stats for all message vpn objects in one go.
		IMAction action = new IMAction("RetrieveMessageVPNSummaryStats", SolGeneosAgent.ApplianceService.getRouterDN());
		IMActionResponse response = IMManager.onlyInstance.performAction(action);

			ArrayList<String> row = null;
			List<ManagedObjectDetails> moDetails;
			// Any other result, including null, leaves the table with only the header row, and
			// that header-only table still goes to the views.
			if(response.getActionResult() instanceof List<?>)
			{
				// This is an unchecked cast: only the outer List type is tested, so every element
				// is assumed to be a ManagedObjectDetails.
				moDetails = (List<ManagedObjectDetails>) response.getActionResult();
				for (int i = 0; i < moDetails.size(); i++) {
					ManagedObjectDetails mo = moDetails.get(i);
					// A fresh list per row is needed because the row itself is stored in
					// tableContent. Reusing one list would make every stored row show the last
					// VPN's values.
					row = new ArrayList<String>();
					// the message VPN name is taken from the parent of the stats object
					DistinguishedName vpnDn = mo.getManagedObjectInstance().getParent();
					// The cast assumes the RDN value is a String. This fills column 1 before the
					// attributes are appended after it.
					row.add((String) vpnDn.getRDNValue());
					BaseResponseFormatter.appendAttributeStrings(mo, row, TABLE_SUMMARY_ATTRS);
					tableContent.addElement(row);
				}
			}
			
			// Every active view receives the same Vector instance, so all of them show identical
			// content for this cycle.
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
}
