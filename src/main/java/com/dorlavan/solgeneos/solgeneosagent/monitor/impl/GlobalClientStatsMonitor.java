/*
 * Reads the router's current-data statistics and presents them as headlines plus a two-column
 * table. onCollect fetches the first CurrentData child of the router, then walks two static
 * label/attribute maps. The headline map yields eight connected-client headlines in a
 * LinkedHashMap, and the table map yields one row per statistic under an "Item"/"Value" header.
 * Both maps share the layout read through labelIndex and valueIndex, and BaseResponseFormatter
 * turns each pair into a headline or a row. Every active view gets the same headlines and table,
 * and REPORTING_QUEUE is returned.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.impl;

import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.objects.ManagedObjectDetails;
import com.dorlavan.im.objects.common.CurrentData;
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
 * Monitor that gathers global client statistics.
 *
 */
public class GlobalClientStatsMonitor extends BaseMonitor
{
    /**
     * Labels paired with attribute ids in the headline map below.
     */
    private static final String headline1 = "Clients Connected - Non-compressed";
    private static final String headline2 = "Clients Connected - Compressed";
    private static final String headline3 = "Clients Connected - Non-SSL";
    private static final String headline4 = "Clients Connected - SSL";
    private static final String headline5 = "Clients Connected - SMF";
    private static final String headline6 = "Clients Connected - Web Transport";
    private static final String headline7 = "Clients Connected - REST";
    private static final String headline8 = "Clients Connected - MQTT";

    /**
     * Each entry is {label, AttributeId}; formatHeadline is called once per entry, in array order.
     */
    private static final Object[][] GLOBAL_CLIENT_STATS_HEADLINES_ATTRS_MAP = {
        {headline1, AttributeId.totalClientsConnectedNoCompress},
        {headline2, AttributeId.totalClientsConnectedCompress},
        {headline3, AttributeId.totalClientsConnectedNonSsl},
        {headline4, AttributeId.totalClientsConnectedSsl},
        {headline5, AttributeId.totalClientsConnectedSmf},
        {headline6, AttributeId.totalClientsConnectedWeb},
        {headline7, AttributeId.totalClientsConnectedRest},
        {headline8, AttributeId.totalClientsConnectedMQTT}
    };
    
    /**
     * Twenty-seven table rows in array order: received totals and rates, ingress discards, sent
     * totals and rates, then egress discards. Each row is {label, AttributeId}, and the loop reads
     * the array length, so a new statistic needs only a new pair here.
     */
    private static final Object[][] GLOBAL_CLIENT_STATS_TABLE_ATTRS_MAP = { 
        {"Rx Client Messages Total", AttributeId.totalClientMsgsRecvd}, 
        {"Rx Client Messages - Control", AttributeId.clientCtrlMsgsRecvd}, 
        {"Rx Client Messages - Persistent", AttributeId.persistentMsgsRecvd}, 
        {"Rx Client Messages - Non-persistent", AttributeId.nonPersistentMsgsRecvd},
        {"Rx Client Messages - Direct", AttributeId.directMsgsRecvd},
        {"Rx Client Message Rate", AttributeId.avgIngressRatePerMin},
        {"Rx Client Byte Rate", AttributeId.avgIngressByteRatePerMin},
        {"Ingress Discards", AttributeId.inDscrdTotal},
        {"Ingress Discards - No Subscription Match", AttributeId.inDscrdNoSubscrptnMatch},
        {"Ingress Discards - Topic Parse Error", AttributeId.inDscrdTopicParseErr},
        {"Ingress Discards - Parse Error", AttributeId.inDscrdParseErr},
        {"Ingress Discards - Message Too Big", AttributeId.inDscrdMsgTooBig},
        {"Ingress Discards - TTL Exceeded", AttributeId.inDscrdTtlExceeded},
        {"Ingress Discards - Publish Topic ACL", AttributeId.deniedPublishTopicACL},
        {"Ingress Discards - Message Spool Ingress Discard", AttributeId.inDscrdMsgSpool},
        {"Tx Client Messages Total", AttributeId.totalClientMsgsSent}, 
        {"Tx Client Messages - Control", AttributeId.clientCtrlMsgsSent}, 
        {"Tx Client Messages - Persistent", AttributeId.persistentMsgsSent}, 
        {"Tx Client Messages - Non-persistent", AttributeId.nonPersistentMsgsSent},
        {"Tx Client Messages - Direct", AttributeId.directMsgsSent},
        {"Tx Client Message Rate", AttributeId.avgEgressRatePerMin},
        {"Tx Client Byte Rate", AttributeId.avgEgressByteRatePerMin},
        {"Egress Discards", AttributeId.egDscrdTotal},
        {"Egress Discards - Transmit Congestion", AttributeId.egDscrdCongestn},      
        {"Egress Discards - Compression Congestion", AttributeId.egDscrdCompressionCongestn},      
        {"Egress Discards - Message Spool Congestion", AttributeId.egDscrdMsgSpoolCongestn},      
        {"Egress Discards - Message Spool Egress Discards", AttributeId.egDscrdMsgSpool},      
    };

    /**
     * Column positions inside each map entry, shared by both maps.
     */
    private static final int labelIndex = 0;
    private static final int valueIndex = 1;
    /**
     * Header row of the table; each later row is filled by formatLabelValueRow.
     */
    private static List<String> columnNames = Arrays.asList("Item", "Value");

    
    @Override
    protected Monitor.State onCollect() throws Exception {

        // The LinkedHashMap keeps headline insertion order, which follows the order of the
        // formatHeadline calls.
        LinkedHashMap<String, Object> headlines = new LinkedHashMap<String, Object>();
        Vector<Object> tableContent = new Vector<Object>();
        tableContent.addElement(columnNames);
        
        
        Filter filter = null;
        IMGetRequest getReq = null;
        IMGetResponse getResp = null;

        filter = new Filter(CurrentData.class, null);
        // Only the first CurrentData child of the router is read; an empty response list makes
        // get(0) throw IndexOutOfBoundsException out of onCollect before any view is touched.
        getReq = new IMGetRequest(SolGeneosAgent.ApplianceService.getRouterDN(), GetPolicy.RESOURCE_DETAIL, Scope.FIRST_LEVEL_ONLY, filter);
        getResp = IMManager.onlyInstance.performRequest(getReq);
        List<ManagedObjectDetails> list = getResp.getManagedObjectDetails();
        ManagedObjectDetails details = list.get(0);

        // Eight calls, one per headline entry, all reading from the same details object.
        for (int i = 0; i < GLOBAL_CLIENT_STATS_HEADLINES_ATTRS_MAP.length; i++) {
            BaseResponseFormatter.formatHeadline(details, headlines, 
                    (String) GLOBAL_CLIENT_STATS_HEADLINES_ATTRS_MAP[i][labelIndex], 
                    (AttributeId) GLOBAL_CLIENT_STATS_HEADLINES_ATTRS_MAP[i][valueIndex]);   
        }
        
        ArrayList<String> row = null;
        for (int i = 0; i < GLOBAL_CLIENT_STATS_TABLE_ATTRS_MAP.length; i++) {
            // A new row per statistic so rows already added to the table are not overwritten.
            row = new ArrayList<String> ();
            BaseResponseFormatter.formatLabelValueRow(details, row, 
                    (String) GLOBAL_CLIENT_STATS_TABLE_ATTRS_MAP[i][labelIndex], 
                    (AttributeId) GLOBAL_CLIENT_STATS_TABLE_ATTRS_MAP[i][valueIndex]);
            tableContent.addElement(row);
        }
        
        // All active views receive the same headline map and the same Vector instance; inactive
        // views get neither.
        TreeMap<String, View> viewMap = this.getViewMap();
        if (viewMap != null && viewMap.size() > 0) {
            Iterator<String> viewIt = viewMap.keySet().iterator();
            while (viewIt.hasNext()) {
                View view = viewMap.get(viewIt.next());
                if (view.isActive()) {
                    view.setHeadlines(headlines);
                    view.setTableContent(tableContent);
                }
            }
        }
        
        // Returned after every pass that did not throw.
        return Monitor.State.REPORTING_QUEUE;
    }
}
