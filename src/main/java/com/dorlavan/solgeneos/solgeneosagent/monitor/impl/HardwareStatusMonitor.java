/*
 * Collects router hardware status for the monitor's views, as a set of power headlines plus a
 * table of installed blades. One get request fetches the router object, and three labelled
 * headlines are formatted from it. An action then lists the circuit packs, and each slot that is
 * not empty becomes a row of slot, blade type and product number. The headline map and the table
 * are rebuilt on every collect and handed to each active view, after which the monitor returns the
 * reporting-queue state.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.impl;

import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.dn.DistinguishedName;
import com.dorlavan.im.objects.ManagedObjectDetails;
import com.dorlavan.im.request.Filter;
import com.dorlavan.im.request.IMAction;
import com.dorlavan.im.request.IMActionResponse;
import com.dorlavan.im.request.IMGetRequest;
import com.dorlavan.im.request.IMGetResponse;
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

public class HardwareStatusMonitor extends BaseMonitor {
	
	/**
	 * Attribute set given to the Filter that shapes the router get request in onCollect.
	 */
	public final static AttributeId[] ROUTER_EXCLUDABLE_ATTR_HARDWARE_STATUS_VIEW = {
		AttributeId.replaceDupClientConnection,
		AttributeId.routingInterface,
		AttributeId.configStatus,
		AttributeId.alarmsR1
	};
	
	
	private static final String headline1 = "Power Redundancy Configuration";
	private static final String headline2 = "Total Power Supplies for Redundancy";
	private static final String headline3 = "Operational Power Supplies";
	
	/**
	 * Each row pairs a headline label (labelIndex) with the attribute it is read from
	 * (valueIndex), and row order becomes headline order. headline1 and headline2 both read
	 * powerRedundancyStatus; headline2's value is later rewritten as a sum.
	 */
	private static final Object[][] HARDWARE_STATUS_HEADLINES_ATTRS_MAP = {
		{headline1, AttributeId.powerRedundancyStatus },
		{headline2, AttributeId.powerRedundancyStatus},
		{headline3, AttributeId.operationPowerSupplies}};
	
	private static final int labelIndex = 0;
	private static final int valueIndex = 1;
	
	
	/**
	 * Order must match columnNames: slotNum fills "Slot", circuitPackType fills "Blade" and
	 * productNumber fills "Product Number".
	 */
	private static final AttributeId [] BLADE_ATTRS = {
		AttributeId.slotNum,
		AttributeId.circuitPackType,
		AttributeId.productNumber
	};
	
	
	private static List<String> columnNames = Arrays.asList(	"Slot",
																"Blade",
																"Product Number"
															);
	
	@Override
	protected Monitor.State onCollect() throws Exception {
		
		// A LinkedHashMap keeps the headlines in the order of HARDWARE_STATUS_HEADLINES_ATTRS_MAP.
		LinkedHashMap<String, Object> headlines = new LinkedHashMap<String, Object>();
		Vector<Object> tableContent = new Vector<Object>();
		// The header row is always the first table element, ahead of any blade rows.
		tableContent.addElement(columnNames);
		
		
		DistinguishedName routerDN = SolGeneosAgent.ApplianceService.getRouterDN();
		
		Filter filter = null;
		IMGetRequest getReq = null;
		IMGetResponse getResp = null;
		filter = new Filter(ROUTER_EXCLUDABLE_ATTR_HARDWARE_STATUS_VIEW);
		getReq = new IMGetRequest(routerDN, filter);
		getResp = IMManager.onlyInstance.performRequest(getReq);
		List<ManagedObjectDetails> moList = getResp.getManagedObjectDetails();
		// Only the first returned object is used. An empty list makes get(0) throw, which aborts
		// the whole collect.
		ManagedObjectDetails moDetails = moList.get(0);
		
		for (int i = 0; i < HARDWARE_STATUS_HEADLINES_ATTRS_MAP.length; i++){
			// Each call receives the shared headlines map together with the label and attribute
			// taken from one map row.
			BaseResponseFormatter.formatHeadline(moDetails, headlines, (String)HARDWARE_STATUS_HEADLINES_ATTRS_MAP[i][labelIndex], (AttributeId)HARDWARE_STATUS_HEADLINES_ATTRS_MAP[i][valueIndex]);	
		}
		
		//Replace a value such as "1+1" with the sum of Total Power Supplies for Redundancy
		String totalPowerSupplies = (String)headlines.get(headline2);
		// Only values containing '+' are rewritten. For example, "1+1" gives index 1, part1 1 and
		// part2 1, so the headline becomes "2". Parts that are not plain integers, such as "1+" or
		// "a+1", make parseInt throw out of onCollect.
		if (null != totalPowerSupplies && totalPowerSupplies.length()>0 && totalPowerSupplies.indexOf("+")!=-1){
			int index = totalPowerSupplies.indexOf("+");
			int part1 = Integer.parseInt(totalPowerSupplies.substring(0, index));
			int part2 = Integer.parseInt(totalPowerSupplies.substring(index+1));
			headlines.put(headline2, (part1 + part2) + "");
		}

		// The circuit-pack list comes from a named action on the router DN rather than from a get
		// request.
		IMAction getCircuitPackAction = new IMAction(
				"RetrieveCircuitPackSummaryInfos", routerDN);
		IMActionResponse actionResponse = IMManager.onlyInstance
				.performAction(getCircuitPackAction);
		Object actionResult = actionResponse.getActionResult();
		// If the result is not a List, the table keeps only its header row.
		if (actionResult instanceof List) {
			List<?> list = (List<?>) actionResult;
			ArrayList<String> row = null;
			Iterator<?> it = list.iterator();
			while (it.hasNext()) {
				ManagedObjectDetails details = (ManagedObjectDetails) it.next();
				row = new ArrayList<String>();

				// Slots whose circuitPackType reads "empty" in any letter case are skipped. The
				// row allocated just above is then discarded.
				if (BaseResponseFormatter.getAttributeString(
						details.getAttributeList(), AttributeId.circuitPackType)
						.equalsIgnoreCase("empty"))
					continue;
				BaseResponseFormatter.appendAttributeStrings(details, row,
						BLADE_ATTRS);
				tableContent.addElement(row);

			}
		}
		
		// Every active view receives the same headlines map and table instances. Inactive views
		// are not updated by this collect.
		TreeMap<String, View> viewMap = this.getViewMap();
		if (viewMap != null && viewMap.size() > 0) {
			Iterator<String> viewIt = viewMap.keySet().iterator();
			while (viewIt.hasNext()) {
				View view = viewMap.get(viewIt.next());
				if (view.isActive()){
					view.setHeadlines(headlines);
					view.setTableContent(tableContent);
				}
			}
		}
		return Monitor.State.REPORTING_QUEUE;
	}
}
