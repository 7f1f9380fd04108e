/*
 * Builds a table of CSPF neighbor links. onPostInitialize creates a CountFormatter over eight
 * neighbor attributes. onCollect then makes two detail requests, first for the CSPFConfig object
 * under the router DN and then for the CSPFNeighbor objects under that config. It passes the
 * neighbor list to the formatter, which adds rows under a nine-entry header. The filled table goes
 * to every active view, and the method returns REPORTING_QUEUE.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.impl;

import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.dn.DistinguishedName;
import com.dorlavan.im.objects.ManagedObjectDetails;
import com.dorlavan.im.objects.router.CSPFConfig;
import com.dorlavan.im.objects.router.CSPFNeighbor;
import com.dorlavan.im.request.Filter;
import com.dorlavan.im.request.GetPolicy;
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

public class NeighborLinkMonitor extends BaseMonitor {
	
	private final static AttributeId NEIGHBORLINK_SUMMARY_ATTRS[] = { 
		AttributeId.physicalRouterName	,
		AttributeId.connectVia ,
		AttributeId.port ,
		AttributeId.controlPort ,					
		AttributeId.state,
		AttributeId.linkCostConfigured,
		AttributeId.linkCostActual ,
		AttributeId.uptime ,
	};
	
	/**
	 * There are nine headings against eight attributes. The "Neighbor" column is not among
	 * NEIGHBORLINK_SUMMARY_ATTRS, so the rows mResponseFormatter produces must account for it.
	 */
	private static List<String> columnNames =  Arrays.asList("Neighbor", "Router Name", "IP Address", "Data Port", 
			"Control Port", "State", "Link Cost - Configured", "Link Cost - Actual", "Link Up Time");
	/**
	 * Set only in onPostInitialize, which must have run before onCollect uses it.
	 */
	private ResponseFormatter mResponseFormatter;

	@Override
	public void onPostInitialize() throws Exception {
		
		mResponseFormatter = new CountFormatter(NEIGHBORLINK_SUMMARY_ATTRS);
	}

	@Override
	protected Monitor.State onCollect() throws Exception {
		
		Vector<Object> tableContent = new Vector<Object>();
		tableContent.addElement(columnNames);
		
		Filter configfilter = null;
		IMGetRequest getReq = null;
		IMGetResponse getResp = null;
		List<ManagedObjectDetails> list=null;

		/*
		 *  get DN for CSPF Config
		 */
	
		Class<CSPFConfig> configClazz = CSPFConfig.class; 
		configfilter = new Filter(configClazz,null);
		getReq = new IMGetRequest(SolGeneosAgent.ApplianceService.getRouterDN(), GetPolicy.RESOURCE_DETAIL, Scope.FIRST_LEVEL_ONLY, configfilter);
		getResp =	IMManager.onlyInstance.performRequest(getReq);
		list= getResp.getManagedObjectDetails();		
		
		// There is no empty check here: if no CSPFConfig comes back, get(0) throws and the
		// exception leaves onCollect, so no table reaches the views that cycle.
		ManagedObjectDetails msDetails = list.get(0);
		DistinguishedName CSPFConfigDN = msDetails.getManagedObjectInstance();
		
		/*
		 *  get neighbor from CSPF Config
		 */
		
		Class<CSPFNeighbor> neighborClazz = CSPFNeighbor.class; 
		configfilter = new Filter(neighborClazz,null);
		// The second request is scoped to the config's DN, so only neighbors beneath that first
		// CSPFConfig are listed.
		getReq = new IMGetRequest(CSPFConfigDN, GetPolicy.RESOURCE_DETAIL, Scope.FIRST_LEVEL_ONLY, configfilter);
		getResp =	IMManager.onlyInstance.performRequest(getReq);
		list= getResp.getManagedObjectDetails();
		
		// The formatter writes into tableContent after the header row that was added at the start
		// of the method.
		mResponseFormatter.format(list, tableContent);
		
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
