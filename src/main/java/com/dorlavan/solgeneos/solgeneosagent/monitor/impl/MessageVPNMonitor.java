/*
 * Builds a Message VPN status table for the router on each collection cycle. onCollect asks
 * IMManager for the MessageVPN objects directly under the router DN and turns each one's summary
 * attributes into strings. It folds the status, operational and locally-configured flags into one
 * status word and adds a four-column row under a header row. The finished table is handed to every
 * active view, and the method returns REPORTING_QUEUE.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.impl;

import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.Attribute;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.objects.ManagedObjectDetails;
import com.dorlavan.im.objects.router.MessageVPN;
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

public class MessageVPNMonitor extends BaseMonitor {
	
	/**
	 * onCollect reads these back by position: index 0 name, 1 status, 2 operational, 3
	 * subscriptions, 4 connections. Reordering this array changes which value lands in each
	 * column.
	 */
	private final static AttributeId MESSAGE_VPN_SUMMARY_ATTRS[] = {
			AttributeId.name,
			AttributeId.vpnStatus,
			AttributeId.vpnOperational,
			AttributeId.vpnNumSubscriptions,
			AttributeId.vpnNumConnections					
			};
	
	/**
	 * There are four headings for five attributes because status and operational collapse into the
	 * single Status column.
	 */
	private static List<String> columnNames =  Arrays.asList("Message VPN","Status","Number of Subscriptions","Number of Connections");
	
	@Override
	protected Monitor.State onCollect() throws Exception {
		
		Vector<Object> tableContent = new Vector<Object>();
		tableContent.addElement(columnNames);
		
		Filter vpnfilter = null;
		IMGetRequest getReq = null;
		IMGetResponse getResp = null;
		List<ManagedObjectDetails> list=null;
		Iterator<ManagedObjectDetails> it=null;
		ManagedObjectDetails detail=null;
		String messageVPNname=null;
	
		/*
		 * Request for MessageVPN in the VRouter node
		 */
		Class<MessageVPN> vpnClazz = MessageVPN.class; 
		vpnfilter = new Filter(vpnClazz,null);
		getReq = new IMGetRequest(SolGeneosAgent.ApplianceService.getRouterDN(), GetPolicy.RESOURCE_SUMMARY, Scope.FIRST_LEVEL_ONLY, vpnfilter);
		getResp =	IMManager.onlyInstance.performRequest(getReq);
		list= getResp.getManagedObjectDetails();
		// One scratch row is reused for every VPN and cleared after each one, so the next VPN's
		// values start again at index 0.
		ArrayList<String> row = new ArrayList<String>();
		if(list!=null && list.size()>0){
			it=list.iterator();
			while (it.hasNext()){
				detail = it.next();
				BaseResponseFormatter.appendAttributeStrings(detail, row, MESSAGE_VPN_SUMMARY_ATTRS);
				// Defaults to configured when the attribute is absent, so a missing flag never
				// yields "Unconfigured".
				boolean isLocallyConfigured = true;
				Attribute locallyConfigured = detail.getAttributeList().get(AttributeId.locallyConfigured);
				if (locallyConfigured != null) {
					isLocallyConfigured = locallyConfigured.getAttrValue(Boolean.class);
				}

				boolean vpnStatus = false;
				boolean vpnOperational = false;

				int count =0;
				messageVPNname = row.get(count++);
				// The string match is case-sensitive, so only the exact text "true" sets the flag.
				if (row.get(count++).equals("true")) {
					vpnStatus = true;
				}
				if (row.get(count++).equals("true")) {
					vpnOperational = true;
				}
				String statusStr;

				// Example: a configured VPN with status "true" and operational "false" gives
				// "Down", while status "false" gives "Disabled" whatever operational says.
				if (!isLocallyConfigured) {
					statusStr = "Unconfigured";
				} else if (vpnStatus && vpnOperational) {
					statusStr = "Up";
				} else if (vpnStatus && !vpnOperational){
					statusStr = "Down";
				} else {
					statusStr = "Disabled";
				}
				// Arguments evaluate left to right, so the two count++ calls read index 3 and then
				// index 4. The values go into a fresh list, so the clear below leaves this stored
				// row intact.
				tableContent.addElement(Arrays.asList(messageVPNname, statusStr, row.get(count++), row.get(count++)));
				row.clear();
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
}
