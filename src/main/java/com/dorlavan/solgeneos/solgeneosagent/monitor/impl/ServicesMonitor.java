/*
 * Builds a table of the router's service configurations plus a set of admin-state headlines, and
 * hands both to every active view on each collection. onCollect makes a summary request for the
 * ServiceConfig children of the router DN and adds one row per service. While it walks the rows it
 * records the status of the services named "web" and "smf". It then calls makeHeadline, which
 * makes a separate detail request for the ServiceProfile and merges those two statuses in. Only
 * after that are the headlines and table pushed to the views.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.impl;

import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.dn.DistinguishedName;
import com.dorlavan.im.objects.ManagedObjectDetails;
import com.dorlavan.im.objects.router.ServiceConfig;
import com.dorlavan.im.objects.router.ServiceProfile;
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

/**
 Monitors the general & individual services of a router.
 */
public class ServicesMonitor extends BaseMonitor {
	/**
	 * Headline labels. headline2 and headline3 are filled from the SMF and web service rows, not
	 * from the profile attribute table below.
	 */
	private static final String headline1 = "Admin State - Msg-Backgone";
	private static final String headline2 = "Admin State - SMF";
	private static final String headline3 = "Admin State - Web-Transport";
	private static final String headline4 = "Admin State - REST Incoming";
	private static final String headline5 = "Admin State - REST Outgoing";
	private static final String headline6 = "Admin State - MQTT";

	/**
	 * Each row pairs a headline label with the ServiceProfile attribute that supplies its value.
	 * makeHeadline reads the pairs through labelIndex and valueIndex, and the row order sets the
	 * order of these four headline entries.
	 */
	private static final Object[][] SERVICE_PROFILE_HEADLINES_ATTRS_MAP = {
		// headlines                 attributes
		{headline1,                   AttributeId.msgBackboneAdminState                  },
		{headline4,                   AttributeId.restIncomingAdminState		},		
		{headline5,                   AttributeId.restOutgoingAdminState		},	
		{headline6,                   AttributeId.mqttAdminState		}			
		};
	
	/**
	 * Attributes rendered into each service row, in column order. The 17 entries line up
	 * one-to-one with the 17 columnNames, and the first cell (serviceConfigId) is later
	 * overwritten with the reformatted instance name.
	 */
	private static final AttributeId[] SERVICES_SUMMARY_ATTRS = {
			AttributeId.serviceConfigId,
			AttributeId.serviceName,
			AttributeId.serviceStatus,
			AttributeId.vrf,
			AttributeId.msgVpnName,
			
			AttributeId.listenPort, 
			AttributeId.listenPortOpStatus,
			
			AttributeId.compressListenPort,
			AttributeId.compressListenPortOpStatus,

			
			AttributeId.routingCtrlListenPort,
			AttributeId.routingCtrlListenPortOpStatus,
			
			AttributeId.sslListenPort,
			AttributeId.sslListenPortOpStatus,
			
			AttributeId.websocketListenPort,
			AttributeId.websocketListenPortOpStatus,
			
			AttributeId.websocketsecureListenPort,
			AttributeId.websocketsecureListenPortOpStatus
			};

	/**
	 * Header row, added as the first element of the table content so that views receive the titles
	 * before any data rows.
	 */
	private static List<String> columnNames = Arrays.asList(
			new String[]{
					"Service ? VPN",
					"Service",
					"Configuration Status",
					"VRF",
					"MsgVpn",
					"Port",
					"Port Status",
					"Compression Port",
					"Compression Port Status",
					"Routing Control Port",
					"Routing Control Port Status",
					"SSL Port",
					"SSL Port Status",
					"Web Socket Port",
					"Web Socket Port Status",
					"Web Socket Secure Port",
					"Web Socket Secure Port Status"
			});
	
	/**
	 * Positions inside each SERVICE_PROFILE_HEADLINES_ATTRS_MAP row: the label is at 0 and the
	 * attribute id at 1.
	 */
	private static final int labelIndex = 0;
	private static final int valueIndex = 1;

	/**
	 * Returns an insertion-ordered headline map. It holds the four profile attributes first, then
	 * the SMF and Web-Transport states derived from the arguments, where null means the service
	 * was not seen.
	 */
	protected LinkedHashMap<String, Object> makeHeadline(Boolean SMFServiceStatus, Boolean WEBServiceStatus) throws Exception{
		
		// Build and perform request for the service profile
		Filter filter = null;
		IMGetRequest getReq = null;
		IMGetResponse getResp = null;
		
		Class<?> profileClazz;
		profileClazz = ServiceProfile.class;
		filter = new Filter( profileClazz, null );
		// Do not support filtering yet.
		getReq = new IMGetRequest( 
				SolGeneosAgent.ApplianceService.getRouterDN(), 
				GetPolicy.RESOURCE_DETAIL,
				Scope.FIRST_LEVEL_ONLY, 
				filter );
		getResp = IMManager.onlyInstance.performRequest(getReq);

		List<ManagedObjectDetails> list = getResp.getManagedObjectDetails();
		// Only the first returned ServiceProfile object feeds the headlines.
		ManagedObjectDetails details = list.get(0);
		
		String SMFAdminState = "Unknown";
		String WEBAdminState = "Unknown";
		
		// Maps the tri-state status to text: null gives "Unknown", true gives "Enabled" and false
		// gives "Shutdown". The web status is handled the same way below.
		if (SMFServiceStatus != null)
		{
			if (SMFServiceStatus)
				SMFAdminState = "Enabled";
			else 
				SMFAdminState = "Shutdown";
		}

		if (WEBServiceStatus != null)
		{
			if (WEBServiceStatus)
				WEBAdminState = "Enabled";
			else 
				WEBAdminState = "Shutdown";
		}

		
		LinkedHashMap<String, Object> headlines = new LinkedHashMap<String, Object>();
		
		for ( int i = 0; i < SERVICE_PROFILE_HEADLINES_ATTRS_MAP.length; i++ ){
			// formatHeadline writes the formatted attribute value from the profile details under
			// the given label.
			BaseResponseFormatter.formatHeadline(
				details, headlines, ( String )SERVICE_PROFILE_HEADLINES_ATTRS_MAP[ i ][ labelIndex ], ( AttributeId )SERVICE_PROFILE_HEADLINES_ATTRS_MAP[ i ][ valueIndex ] );		
		}
		
		// These two are put after the loop, so they come last in the LinkedHashMap iteration
		// order.
		headlines.put(headline2, SMFAdminState);
		headlines.put(headline3, WEBAdminState);
		
		return headlines;
	}
	
	/**
	 * Collects one row per service, then builds the headlines from the statuses gathered during
	 * the loop. The headlines must come after the loop for that reason.
	 */
	@Override
	protected Monitor.State onCollect() throws Exception {
		// Response table content
		Vector<Object> tableContent = new Vector<Object>();
		tableContent.addElement( columnNames );
		
		// Build and perform request for services
		Filter filter = null;
		IMGetRequest getReq = null;
		IMGetResponse getResp = null;
		
		DistinguishedName routerDN = SolGeneosAgent.ApplianceService.getRouterDN();
		
		Class<ServiceConfig> serviceClazz = ServiceConfig.class;
		filter = new Filter(serviceClazz, null);
		
		// Summary policy with FIRST_LEVEL_ONLY returns only the direct ServiceConfig children of
		// the router.
		getReq = new IMGetRequest(routerDN, GetPolicy.RESOURCE_SUMMARY,
				Scope.FIRST_LEVEL_ONLY, filter);
		getResp = IMManager.onlyInstance.performRequest(getReq);

		List<ManagedObjectDetails> list = getResp.getManagedObjectDetails();
		
		ArrayList<String> row = null;
		DistinguishedName dn = null;
		String serviceConfigInstanceName = null;
		
		Boolean SMFServiceStatus = null;
		Boolean WEBServiceStatus = null;
		
		// With a null or empty list the table holds only the header row. makeHeadline still runs,
		// with both statuses "Unknown".
		if (list != null && list.size() > 0) {
			Iterator<ManagedObjectDetails> it = list.iterator();
			while (it.hasNext()) {
				
				ManagedObjectDetails detail = it.next();
				dn = detail.getManagedObjectInstance();
				
				serviceConfigInstanceName = dn.getRDNValue().toString();
				
				String serviceConfigId = null;
				
				// Splits the instance name on '?'. "default?vpn1" becomes "default ? vpn1" and
				// "smf" stays "smf". "a?b?c" yields three parts, so the raw name is kept. split
				// drops trailing empty parts, so "a?" becomes "a".
				String[] elements = serviceConfigInstanceName.split("\\?");

				if (elements.length == 2)
				{
					serviceConfigId = elements[0] + " ? " + elements[1];
				} else if (elements.length == 1)
				{
					serviceConfigId = elements[0];
				} else
				{
					serviceConfigId = serviceConfigInstanceName;
				}
				
				
				row = new ArrayList<String>();

				
				// Any failure reading serviceName or serviceStatus is swallowed, so the recorded
				// status keeps its earlier value. If two rows share a name, the later row wins.
				try { 
					String serviceName = detail.getAttributeList().get(AttributeId.serviceName).getAttrValue( String.class );
					if (serviceName.equalsIgnoreCase("web"))
					{
						WEBServiceStatus = detail.getAttributeList().get(AttributeId.serviceStatus).getAttrValue( Boolean.class );
					}
					else if (serviceName.equalsIgnoreCase("smf"))
					{
						SMFServiceStatus = detail.getAttributeList().get(AttributeId.serviceStatus).getAttrValue( Boolean.class );
					}
				} catch( Throwable t ) {
				}

				
				BaseResponseFormatter.appendAttributeStrings(
						detail, row, SERVICES_SUMMARY_ATTRS);
				
				// Replaces the serviceConfigId cell with the spaced form. set requires the
				// formatter to have already added a cell at index 0.
				row.set(0, serviceConfigId );
				
				tableContent.addElement(row);
			}
		}
		
		LinkedHashMap<String, Object> headlines = makeHeadline( SMFServiceStatus, WEBServiceStatus);
		
		TreeMap<String, View> viewMap = getViewMap();
		if (viewMap != null && viewMap.size() > 0) {
			Iterator<String> viewIt = viewMap.keySet().iterator();
			while (viewIt.hasNext()) {
				View view = viewMap.get(viewIt.next());
				// Only run if view activated
				if (view.isActive()) {
					// Every active view receives the same headline map and table object.
					view.setHeadlines(headlines);
					view.setTableContent(tableContent);
				}
			}
		}

		// REPORTING_QUEUE is the state handed back to the monitor framework after each successful
		// collection.
		return Monitor.State.REPORTING_QUEUE;
	}
}
