/*
 * Builds per-bridge traffic statistics rows by repeatedly invoking the
 * RetrieveMessageVPNBridgeSummaryStats action, with a paging filter wrapped in an attribute list.
 * Each returned statistics object's parent DN identifies its bridge. Reversing that DN through the
 * bridge's name binding yields the bridge name, redundancy type and local VPN DN, which form the
 * first three cells ahead of sixteen statistics. The resulting table is handed to every active
 * view.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.impl;

import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.attribute.AttributeList;
import com.dorlavan.im.attribute.VpnBridgePagingFilter;
import com.dorlavan.im.dn.DistinguishedName;
import com.dorlavan.im.nb.NameBinding;
import com.dorlavan.im.objects.ManagedObjectDetails;
import com.dorlavan.im.objects.router.MessageVPNBridge;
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

public class MessageVPNBridgeStatsMonitor extends BaseMonitor {
	
	/**
	 * Sixteen statistics, eight receive-side followed by eight send-side. After the three identity
	 * columns they fill the remaining sixteen of the nineteen COLUMN_NAMES, in the same order.
	 */
	private static final AttributeId[] TABLE_SUMMARY_ATTRS = {
		AttributeId.totalClientMsgsRecvd,
		AttributeId.clientCtrlMsgsRecvd,
		AttributeId.persistentMsgsRecvd,
		AttributeId.nonPersistentMsgsRecvd,
		AttributeId.directMsgsRecvd,
		AttributeId.avgIngressRatePerMin,
		AttributeId.avgIngressByteRatePerMin,
		AttributeId.inDscrdTotal,
		
		AttributeId.totalClientMsgsSent,
		AttributeId.clientCtrlMsgsSent,
		AttributeId.persistentMsgsSent,
		AttributeId.nonPersistentMsgsSent,
		AttributeId.directMsgsSent,
		AttributeId.avgEgressRatePerMin,
		AttributeId.avgEgressByteRatePerMin,
		AttributeId.egDscrdTotal,
	};
	
	/**
	 * The first column joins VPN and bridge names with "?". For example, VPN "v1" and bridge "b1"
	 * give "v1?b1".
	 */
	private static List<String> COLUMN_NAMES = Arrays.asList(	"Local Message VPN ? Name", 
																"Local Message VPN",
																"Redundancy Type",
																"Rx Client Messages Total",
																"Rx Client Messages - Control",
																"Rx Client Messages - Persistent",
																"Rx Client Messages - Non-persistent",
																"Rx Client Messages - Direct",
																"Rx Client Message Rate",
																"Rx Client Byte Rate" ,
																"Ingress Discards" ,
																"Tx Client Messages Total",
																"Tx Client Messages - Control",
																"Tx Client Messages - Persistent",
																"Tx Client Messages - Non-persistent",
																"Tx Client Messages - Direct",
																"Tx Client Message Rate",
																"Tx Client Byte Rate" ,
																"Egress Discards" );
	
	
	@Override
	protected Monitor.State onCollect() throws Exception {
		Vector<Object> tableContent = new Vector<Object>();
		tableContent.addElement(COLUMN_NAMES);

		IMAction action = null;
		IMActionResponse response = null;
		
		DistinguishedName routerDN = SolGeneosAgent.ApplianceService.getRouterDN();
		Class<MessageVPNBridge> bridgeClazz = MessageVPNBridge.class;
		// This constructor takes no Expression argument, unlike the one used by the bridge list
		// monitor.
		VpnBridgePagingFilter filter = new VpnBridgePagingFilter(bridgeClazz, this.getPageSize(), 
						null, -1, null, null, null, null);
		
		AttributeList param = new AttributeList();
		// The filter object itself is placed in param, and the same param goes into every action.
		// Any paging state held by the filter therefore travels with each call.
		param.add(AttributeId.vpnBridgePageFilter, filter);
		
		// The loop continues until the filter's count reaches zero. The body does not change the
		// filter directly, so progress depends on the action handling.
		while (filter.getCount() > 0) {
			action = new IMAction("RetrieveMessageVPNBridgeSummaryStats", routerDN, param);
			response = IMManager.onlyInstance.performAction(action);

			// A non-List result adds no rows for that pass, but the loop still runs.
			if (response.getActionResult() instanceof List) {
				List<ManagedObjectDetails> moDetails = (List<ManagedObjectDetails>) response.getActionResult();
				ArrayList<String> row = null;
				for (int i = 0; i < moDetails.size(); i++) {
					ManagedObjectDetails mo = moDetails.get(i);
					row = new ArrayList<String>();
					// Statistics objects sit under their bridge, so the parent DN is the bridge's
					// DN.
					DistinguishedName bridgeDn = mo.getManagedObjectInstance().getParent();
					NameBinding nb = IMManager.onlyInstance
							.getNameBinding(bridgeDn);
					// reverseDN splits the bridge DN back into its naming attributes, from which
					// name, redundancyType and localMsgVpn are read.
					AttributeList dnAttrList = nb.reverseDN(bridgeDn);
					String bridgeName = (String) dnAttrList.get(
							AttributeId.name).getAttrValue();
					String type = (String) dnAttrList.get(
							AttributeId.redundancyType).getAttrValue();
					DistinguishedName vpnDn = (DistinguishedName) dnAttrList
							.get(AttributeId.localMsgVpn).getAttrValue();
					// The VPN's RDN value serves as its display name.
					String vpnName = (String) vpnDn.getRDNValue();
					row.add(vpnName + "?" + bridgeName);
					row.add(vpnName);
					row.add(type);
					// Statistics cells are appended after the three identity cells, in
					// TABLE_SUMMARY_ATTRS order.
					BaseResponseFormatter.appendAttributeStrings(mo, row,
							TABLE_SUMMARY_ATTRS);
					tableContent.addElement(row);
				}
			}
		}
		
		// Each active view receives the same table instance, and only the table is set.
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
