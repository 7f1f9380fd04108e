/*
 * Lists the router's message VPN bridges as table rows, fetching them page by page and handing row
 * building to a LocalMsgVPNNameFormatter. onPostInitialize must run before onCollect, because the
 * formatter field is only assigned there and is dereferenced in the paging loop. Each loop pass
 * sends a summary get request carrying the same paging filter and appends the formatted rows. The
 * complete table then goes to each active view.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.impl;

import com.dorlavan.common.util.expression.Expression;
import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.attribute.VpnBridgePagingFilter;
import com.dorlavan.im.dn.DistinguishedName;
import com.dorlavan.im.objects.ManagedObjectDetails;
import com.dorlavan.im.objects.router.MessageVPNBridge;
import com.dorlavan.im.request.GetPolicy;
import com.dorlavan.im.request.IMGetRequest;
import com.dorlavan.im.request.IMGetResponse;
import com.dorlavan.im.request.Scope;
import com.dorlavan.solgeneos.solgeneosagent.SolGeneosAgent;
import com.dorlavan.solgeneos.solgeneosagent.monitor.BaseMonitor;
import com.dorlavan.solgeneos.solgeneosagent.monitor.Monitor;
import com.dorlavan.solgeneos.solgeneosagent.monitor.View;
import com.dorlavan.solgeneos.solgeneosagent.monitor.util.LocalMsgVPNNameFormatter;
import com.dorlavan.solgeneos.solgeneosagent.service.appliance.ResponseFormatter;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

public class MessageVPNBridgeMonitor extends BaseMonitor{

	/**
	 * Eleven attributes for eleven column names. How each attribute maps to a cell, including the
	 * combined first column, is decided by the formatter built from this array.
	 */
	private static final AttributeId[] BRIDGES_SUMMARY_ATTRS = {
		AttributeId.name,
		AttributeId.localMsgVpn,
		AttributeId.redundancyType,
		AttributeId.connectedRemoteVpnName,
		AttributeId.connectedRemoteRouterName,
		AttributeId.administrativeState,
		AttributeId.connectionEstablisher,
		AttributeId.inboundOperationState,
		AttributeId.outboundOperationState,
		AttributeId.queueState,
		AttributeId.connectionUptime
	};
	
	private static List<String> columnNames = Arrays.asList(	"Local Message VPN ? Name",
																		"Local Message VPN", 
																		"Redundancy Type",
																		"Remote Message VPN",
																		"Remote Router", 
																		"Admin State", 
																		"Connection Establisher", 
																		"Inbound Operational State", 
																		"Outbound Operational State",
																		"Queue State", 
																		"Up Time"
	);
	
	private ResponseFormatter mResponseFormatter;
	
	@Override
	protected void onPostInitialize() throws Exception {
		// The formatter is created once per monitor and reused on every collect.
		mResponseFormatter = new LocalMsgVPNNameFormatter(BRIDGES_SUMMARY_ATTRS);
	}

	@Override
	protected Monitor.State onCollect() throws Exception {
		Vector<Object> tableContent = new Vector<Object>();
		tableContent.addElement(columnNames);
		
		VpnBridgePagingFilter filter = null;
		IMGetRequest getReq = null;
		IMGetResponse getResp = null;
		
		DistinguishedName routerDN = SolGeneosAgent.ApplianceService.getRouterDN();
		Class<?> bridgeClazz = MessageVPNBridge.class;
		
		// The page size comes from the monitor's getPageSize; the remaining arguments are left
		// null or -1.
		filter = new VpnBridgePagingFilter(bridgeClazz, (Expression)null, 
				   				this.getPageSize(), null, -1, null,
				   				null, null, null, null);
		// The loop body never modifies filter itself. The count must change through the requests
		// that carry the filter, or the loop keeps sending the same request.
		while (filter.getCount() > 0) {
			
			getReq = new IMGetRequest(routerDN, GetPolicy.RESOURCE_SUMMARY, Scope.FIRST_LEVEL_ONLY, filter);
			getResp = IMManager.onlyInstance.performRequest(getReq);
			List<ManagedObjectDetails> list = getResp.getManagedObjectDetails();
			// The formatter appends one row per bridge to tableContent, after the header row added
			// above.
			mResponseFormatter.format(list, tableContent);
		}
	
		// Each active view receives the same table instance.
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
