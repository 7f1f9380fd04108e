/*
 * Produces a two-column Item/Value table describing the redundancy state of the router and its
 * mate router. On the first collect it probes the chassis once for an Assured Delivery Blade; if
 * none is found, the ADB-related rows stay hidden from then on. Each collect fetches the router's
 * own details and its first MateRouter child. It then walks REDUNDANCY_ATTRS_MAP to read each
 * labelled attribute from one of the two objects, turns some boolean values into Yes/No or
 * Up/Down, and gives the table to every active view.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.impl;

import com.dorlavan.im.IMException;
import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.attribute.AttributeList;
import com.dorlavan.im.attribute.NullAttributeValue;
import com.dorlavan.im.dn.DistinguishedName;
import com.dorlavan.im.objects.ManagedObjectDetails;
import com.dorlavan.im.objects.router.CircuitPack;
import com.dorlavan.im.objects.router.EquipmentHolder;
import com.dorlavan.im.objects.router.MateRouter;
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
import com.dorlavan.solgeneos.solgeneosagent.service.ServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Collector responsible for reporting the redundancy status of the router and its mate
 *
 */
public class RedundancyStatusMonitor extends BaseMonitor {


	/**
	 * Passed to the Filter for the router's own detail request.
	 */
	static public final AttributeId[] ROUTER_EXCLUDABLE_ATTR_REDUNDANCY_VIEW = new AttributeId[] {
			AttributeId.operationPowerSupplies,
			AttributeId.platform,
			AttributeId.powerRedundancyStatus,			
			AttributeId.systemType,			
			AttributeId.replaceDupClientConnection,
			AttributeId.routingInterface,
			AttributeId.alarmsR1
	};

	/**
	 * Each entry holds a label, a source flag and an attribute, read through labelIndex, objIndex
	 * and valueIndex. A true flag reads the value from the router and a false flag from the mate
	 * router. Entry order sets row order, and one attribute may appear twice with different
	 * sources, as routingIpInterfaceName does.
	 */
	private static final Object[][] REDUNDANCY_ATTRS_MAP = new Object[][] {
			{ "Configuration Status", true, AttributeId.configStatus },
			{ "Redundancy Status", true, AttributeId.redundancyStatus },
			{ "Auto Revert", true, AttributeId.autoRevert },
			{ "Redundancy Mode", true, AttributeId.redundancyMode },
			{ "ADB Link Status", true, AttributeId.opStatusAdbLinkUp },
			{ "ADB Hello Status", true, AttributeId.opStatusAdbHelloUp },			
			{ "Routing Interface, Primary", true, AttributeId.routingIpInterfaceName },
			{ "Routing Interface Status, Primary", true, AttributeId.routingInterfaceStatus },
			{ "Routing Interface, Backup", false, AttributeId.routingIpInterfaceName },
			{ "Routing Interface Status, Backup", false, AttributeId.routingInterfaceStatus },
			{ "VRRP Status, Primary", true, AttributeId.vrrpStatus },
			{ "VRRP Status, Backup", false, AttributeId.vrrpStatus },		
			{ "VRRP Priority, Primary", true, AttributeId.vrrpPriority },
			{ "VRRP Priority, Backup", false, AttributeId.vrrpPriority },			
			{ "Message Spool Status, Primary", true, AttributeId.msgSpoolStatusSummary },
			{ "Message Spool Status, Backup",  false, AttributeId.msgSpoolStatusSummary },			
			{ "Mate Reported ADB Status, Primary", true, AttributeId.matePriorityAdbHello },
			{ "Mate Reported ADB Status, Backup", false, AttributeId.matePriorityAdbHello },
			{ "Mate Reported VRRP Priority, Primary", true, AttributeId.matePriorityVrrp },
			{ "Mate Reported VRRP Priority, Backup", false, AttributeId.matePriorityVrrp }
	};
	
	/**
	 * Static, so it is shared by all instances and filled at most once, when ADBPresence is first
	 * set. Entries are matched by attribute alone.
	 */
	private static List<AttributeId> excludeFromView = new ArrayList<AttributeId>() ;
	
	/**
	 * objIndex is also used below as the position of the value within a row, which is position 1,
	 * under the Value heading.
	 */
	private static final int labelIndex = 0;
	private static final int objIndex = 1;
	private static final int valueIndex = 2;
	
	private static List<String> columnNames = Arrays.asList(
			"Item",
			"Value"
	);
	
	 /**
	  * Null means the ADB probe has not run yet. This class never resets it once set, so the probe
	  * runs only once.
	  */
	 private static Boolean ADBPresence = null;
	 

	@Override
	protected Monitor.State onCollect() throws Exception {
		
		// Check if ADB is present.
		if (ADBPresence == null)
		{
			// hasADB sends its own requests to the router, so the first collect does extra work.
			ADBPresence = hasADB();
			
			// If no ADB board, hide the following fields
			if (ADBPresence == false) {
				// Excluding by attribute drops every map entry that uses it. With no ADB, the rows
				// for ADB Link, ADB Hello and both Mate Reported ADB Status entries are removed,
				// leaving 16 of the 20 rows.
				excludeFromView.add(AttributeId.opStatusAdbLinkUp);
				excludeFromView.add(AttributeId.opStatusAdbHelloUp);				
				excludeFromView.add(AttributeId.matePriorityAdbHello);
				excludeFromView.add(AttributeId.matePriorityAdbHello);
			}
		}
		
		Vector<Object> tableContent = new Vector<Object>();

		tableContent.addElement(columnNames);
		
		ManagedObjectDetails routerDetail;
		ManagedObjectDetails mateDetail;

		Filter filter = null;
		IMGetRequest getReq = null;
		IMGetResponse getResp = null;

		
		// Base-object scope returns only the router itself, which is taken as the first result.
		filter = new Filter(ROUTER_EXCLUDABLE_ATTR_REDUNDANCY_VIEW);

		getReq = new IMGetRequest(SolGeneosAgent.ApplianceService.getRouterDN(), GetPolicy.RESOURCE_DETAIL,
				Scope.BASE_OBJECT, filter);

		getResp = IMManager.onlyInstance.performRequest(getReq);

		List<ManagedObjectDetails> list = getResp.getManagedObjectDetails();

		routerDetail = list.get(0);	

		Class<MateRouter> mateRouterClazz = MateRouter.class;
		// The mate router is the router's first MateRouter child. An empty result makes get(0)
		// throw, and no view is updated.
		filter = new Filter(mateRouterClazz, null);

		getReq = new IMGetRequest(SolGeneosAgent.ApplianceService.getRouterDN(), GetPolicy.RESOURCE_DETAIL,
					Scope.FIRST_LEVEL_ONLY, filter);

		getResp = IMManager.onlyInstance.performRequest(getReq);

		list = getResp.getManagedObjectDetails();
		mateDetail = list.get(0);

		ArrayList<String> row = null;
		for (int i=0; i < REDUNDANCY_ATTRS_MAP.length; i++)
		{
			// check if the field is in the exclude list.
			if (excludeFromView.contains(REDUNDANCY_ATTRS_MAP[i][valueIndex]))
			{
				// A skipped entry adds no row at all, so the table gets shorter instead of showing
				// blanks.
				continue;
			}
			
			row = new ArrayList<String>();
			// The unboxed source flag chooses router or mate details for formatLabelValueRow,
			// which fills the row.
			if ((Boolean)REDUNDANCY_ATTRS_MAP[i][objIndex]){
				BaseResponseFormatter.formatLabelValueRow(routerDetail, row, (String)REDUNDANCY_ATTRS_MAP[i][labelIndex], (AttributeId)REDUNDANCY_ATTRS_MAP[i][valueIndex]);
			}
			else{
				BaseResponseFormatter.formatLabelValueRow(mateDetail, row, (String)REDUNDANCY_ATTRS_MAP[i][labelIndex], (AttributeId)REDUNDANCY_ATTRS_MAP[i][valueIndex]);
			}

			// Values are rewritten by attribute. A value of "true" in any letter case becomes Yes
			// or Up; anything else, including an empty string, becomes No or Down.
			if (REDUNDANCY_ATTRS_MAP[i][valueIndex].equals(AttributeId.autoRevert)) {
				if (row.get(objIndex).equalsIgnoreCase("true")){
					row.set(objIndex, "Yes");		
				}else {
					row.set(objIndex, "No");
				}
			}
			else if (REDUNDANCY_ATTRS_MAP[i][valueIndex].equals(AttributeId.opStatusAdbLinkUp)) {
				if (row.get(objIndex).equalsIgnoreCase("true")){
					row.set(objIndex, "Up");		
				}else {
					row.set(objIndex, "Down");
				}
			}
			else if (REDUNDANCY_ATTRS_MAP[i][valueIndex].equals(AttributeId.opStatusAdbHelloUp)) {
				if (row.get(objIndex).equalsIgnoreCase("true")){
					row.set(objIndex, "Up");		
				}else {
					row.set(objIndex, "Down");
				}
			}
			
			// Rows are appended after the heading row in map order.
			tableContent.add(row);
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
	 * Finds the router's first EquipmentHolder child, treats it as the chassis, loads its whole
	 * subtree in detail and scans for CircuitPack objects whose circuitPackType equals "Assured
	 * Delivery Blade", ignoring case. Returns true at the first such blade. Returns false when
	 * either query returns nothing or when no pack matches.
	 */
	private boolean hasADB() throws ServiceException, IMException
	{
		boolean adbPresenceDetermined = false;

		DistinguishedName routerDN = SolGeneosAgent.ApplianceService.getRouterDN();
		
		Filter filter = null;
		IMGetRequest getReq = null;
		IMGetResponse getResp = null;
		
		filter = new Filter(EquipmentHolder.class);
		getReq = new IMGetRequest(routerDN, GetPolicy.RESOURCE_SUMMARY, Scope.FIRST_LEVEL_ONLY, filter);
		getResp = IMManager.onlyInstance.performRequest(getReq);			

		List<ManagedObjectDetails> moList = getResp.getManagedObjectDetails();
		if (moList != null && moList.size() > 0) {

			ManagedObjectDetails chassisDetails = moList.get(0);
			DistinguishedName chassisDN = chassisDetails.getManagedObjectInstance();

			getReq = new IMGetRequest(chassisDN, GetPolicy.RESOURCE_DETAIL, Scope.WHOLE_SUBTREE, null);
			getResp = IMManager.onlyInstance.performRequest(getReq);

			moList = getResp.getManagedObjectDetails();

			if (moList != null && moList.size() > 0)
			{		
				for (int i=0; i < moList.size(); i++) {					

					ManagedObjectDetails moDetails = moList.get(i);
					if (CircuitPack.class.isAssignableFrom(moDetails.getNameBinding().getSubordinateObjectClass())){

						AttributeList attrList = moDetails.getAttributeList();

						// Packs whose type attribute is missing or holds a NullAttributeValue are
						// skipped instead of read.
						if (attrList.get(AttributeId.circuitPackType) != null &&
								!(attrList.get(AttributeId.circuitPackType).getAttrValue() instanceof NullAttributeValue)) {
							
							String name = ((String)attrList.get(AttributeId.circuitPackType).getAttrValue());
							if (name.equalsIgnoreCase("Assured Delivery Blade"))
							{
								adbPresenceDetermined = true;
								break;
							}else if (name.equalsIgnoreCase("Host Bus Adapter Blade")) {
								
							}
						}						
					}
				}
			}
		}
		return adbPresenceDetermined;
	}
	
}
