/*
 * Builds the NAB status display: two headlines plus an interface table. onCollect first finds the
 * MemoryConfig object under the router DN, then the first MemorySlotInfo under it, and copies the
 * slot's name and NAB buffer load factor into headlines. It then lists the router's
 * TerminationPoint children, drops eth and chassis interfaces, and writes one 14-column row for
 * each remaining interface. Each active view gets both the headlines and the table. When either
 * headline lookup comes back empty, the headlines map stays empty but the views are still updated.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.impl;

import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.dn.DistinguishedName;
import com.dorlavan.im.objects.ManagedObjectDetails;
import com.dorlavan.im.objects.router.MemoryConfig;
import com.dorlavan.im.objects.router.MemorySlotInfo;
import com.dorlavan.im.objects.router.TerminationPoint;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

public class NABStatusMonitor extends BaseMonitor {
	private static final String headline1 = "Slot";
	private static final String headline2 = "NAB Buffer Load Factor (%)";
	/**
	 * Each row pairs a headline label (cell labelIndex) with the attribute that supplies its value
	 * (cell valueIndex). onCollect casts the two cells back to String and AttributeId, so a row
	 * with other types would fail at the cast.
	 */
	private static final Object[][] NAB_STATUS_HEADLINES_ATTRS_MAP = {
		{ headline1, AttributeId.name },
		{ headline2, AttributeId.nabBufferLoadFactor }
	};
	
	private static final int labelIndex = 0;
	private static final int valueIndex = 1;
	
	/**
	 * Holds one attribute for each entry of columnNames, in the same order. The interfaceId
	 * attribute is also read on its own in onCollect to filter rows.
	 */
	private final static AttributeId INTERFACE_ATTRS[] = { 
		AttributeId.interfaceId,
		AttributeId.mediaType,
		AttributeId.macAddress,
		AttributeId.enabled,
		AttributeId.linkDetected,
		AttributeId.rxPkts,
		AttributeId.rxBytes,
		AttributeId.txPkts,
		AttributeId.txBytes,
		AttributeId.mode,
		AttributeId.configuredMembers,
		AttributeId.availableMembers,
		AttributeId.operationalMembers,
		AttributeId.primaryMember
	};
	
	private static List<String> columnNames =  Arrays.asList("Interface", "Media Type", "MAC Address", "Enabled", "Link Detected", 
			"Rx Packets", "Rx Bytes", "Tx Packets", "Tx Bytes", "Mode", "Configured Members",
			"Available Members", "Operational Members", "Primary Member");

	
	@Override
	protected Monitor.State onCollect() throws Exception {

		// The map keeps insertion order, so the headlines appear as Slot and then load factor,
		// matching the order of NAB_STATUS_HEADLINES_ATTRS_MAP.
		LinkedHashMap<String, Object> headlines = new LinkedHashMap<String, Object>();
		Vector<Object> tableContent = new Vector<Object>();
		tableContent.addElement(columnNames);
		
		DistinguishedName routerDN = SolGeneosAgent.ApplianceService.getRouterDN();
		Filter filter = null;
		IMGetRequest getReq = null;
		IMGetResponse getResp = null;
		List<ManagedObjectDetails> moList=null;
		
		/*
		 * Request the MemoryConfig MO on the VRouter DN and make a child NAB status request
		 */
		filter = new Filter(MemoryConfig.class);
		getReq = new IMGetRequest(routerDN, GetPolicy.RESOURCE_SUMMARY, Scope.FIRST_LEVEL_ONLY, filter);
		getResp = IMManager.onlyInstance.performRequest(getReq);
		moList= getResp.getManagedObjectDetails();

		if(moList != null && moList.size() > 0) {
			/*
			 * Create an NAB status headline
			 */
			ManagedObjectDetails memoryConfigDetails = moList.get(0);
			DistinguishedName memoryConfigDN = memoryConfigDetails.getManagedObjectInstance();
			
			filter = new Filter(MemorySlotInfo.class);
			getReq = new IMGetRequest(memoryConfigDN, GetPolicy.RESOURCE_SUMMARY, Scope.FIRST_LEVEL_ONLY, filter);
			getResp = IMManager.onlyInstance.performRequest(getReq);
			moList= getResp.getManagedObjectDetails();
			if(moList != null && moList.size() > 0) {
				// Likewise only the first slot-info entry feeds the headlines, so a router with
				// several slots shows one slot's load factor.
				ManagedObjectDetails slotInfoDetails = moList.get(0);
				for(int i = 0; i < NAB_STATUS_HEADLINES_ATTRS_MAP.length; i++) {
					BaseResponseFormatter.formatHeadline(slotInfoDetails, headlines, 
							(String)NAB_STATUS_HEADLINES_ATTRS_MAP[i][labelIndex],
							(AttributeId)NAB_STATUS_HEADLINES_ATTRS_MAP[i][valueIndex]);
				}
			}
		}

		/*
		 * Create lines for table
		 */
		filter = new Filter(TerminationPoint.class);
		// This request is scoped to the router DN again rather than to memoryConfigDN, so the
		// table does not depend on the headline lookups above.
		getReq = new IMGetRequest(routerDN, GetPolicy.RESOURCE_SUMMARY, Scope.FIRST_LEVEL_ONLY, filter);
		getResp = IMManager.onlyInstance.performRequest(getReq);
		moList= getResp.getManagedObjectDetails();
		
		ArrayList<String> row = null;
		if(moList != null && moList.size() > 0) {
			Iterator<ManagedObjectDetails> it = moList.iterator();
			while(it.hasNext()){
				ManagedObjectDetails details = it.next();
				row = new ArrayList<String>();
				
				// skip "eth" and "chassis" interfaces
				String interfaceId = BaseResponseFormatter.getAttributeString(details.getAttributeList(), AttributeId.interfaceId);
				// This is a substring match: any ID containing "eth" or "chassis" anywhere is
				// dropped, not only IDs that start with them.
				if (interfaceId.contains("eth") || interfaceId.contains("chassis")) {
					continue;
				}
				
				BaseResponseFormatter.appendAttributeStrings(details, row, INTERFACE_ATTRS);
				tableContent.addElement(row);
			}
		}
		
		TreeMap<String, View> viewMap = getViewMap();
		if (viewMap != null && viewMap.size() > 0) {
			Iterator<String> viewIt = viewMap.keySet().iterator();
			while (viewIt.hasNext()) {
				View view = viewMap.get(viewIt.next());

				if (view.isActive()) {
					// Both setters run for each active view, so views get empty headlines rather
					// than stale ones when the slot lookup found nothing.
					view.setHeadlines(headlines);
					view.setTableContent(tableContent);
				}
			}
		}

		return Monitor.State.REPORTING_QUEUE;
	}
}
