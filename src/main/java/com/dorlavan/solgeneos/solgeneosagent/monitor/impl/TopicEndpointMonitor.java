/*
 * Pages through every topic endpoint under the router and appends formatted rows to one table,
 * which is then given to every view in the view map. onPostInitialize must run before onCollect,
 * because it creates the VPNNameFormatter that turns each page into rows. One paging filter object
 * is reused for every request, and the loop stops once its count reads zero. An IMException whose
 * message chain contains AD_INACTIVE is only logged at debug, and the views still get the header
 * plus any pages already added.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.impl;

import com.dorlavan.im.IMException;
import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.attribute.NameMsgVpnPagingFilter;
import com.dorlavan.im.objects.ManagedObjectDetails;
import com.dorlavan.im.objects.router.TopicEndpoint;
import com.dorlavan.im.request.GetPolicy;
import com.dorlavan.im.request.IMGetRequest;
import com.dorlavan.im.request.IMGetResponse;
import com.dorlavan.im.request.Scope;
import com.dorlavan.solgeneos.solgeneosagent.SolGeneosAgent;
import com.dorlavan.solgeneos.solgeneosagent.monitor.BaseMonitor;
import com.dorlavan.solgeneos.solgeneosagent.monitor.Monitor;
import com.dorlavan.solgeneos.solgeneosagent.monitor.View;
import com.dorlavan.solgeneos.solgeneosagent.monitor.util.VPNNameFormatter;
import com.dorlavan.solgeneos.solgeneosagent.service.appliance.ResponseFormatter;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

public class TopicEndpointMonitor extends BaseMonitor
{
    /**
     * Kept lowercase because isADNotActiveException compares it against lowercased exception
     * messages.
     */
    public static final String AD_INACTIVE = "message-spool operational status is not ad-active";
    
    /**
     * Attributes the formatter renders per endpoint, in the order of columnNames.
     */
    private static final AttributeId[] TOPIC_ENDPOINT_SUMMARY_ATTRS =
    {
            AttributeId.name,
            AttributeId.msgVpn,
            AttributeId.type,
            AttributeId.adCurrNumMsgsSpooled,
            AttributeId.adCurrDiskUsage,
            AttributeId.endptBindCount,
            AttributeId.ingressConfigStatus,
            AttributeId.egressConfigStatus,
            AttributeId.ingressSelectorPresent
    };
   
    /**
     * Header row, added once before the first page is formatted.
     */
    private static List<String> columnNames =
            Arrays.asList(
                    new String[] { 
                            "VPN ? Topic Endpoint Name",
                            "VPN",
                            "Primary / Backup",
                            "Messages Spooled",
                            "Spool Usage",
                            "Bind Count",
                            "Ingress Status",
                            "Egress Status",
                            "Selector" });
    
    /**
     * Set in onPostInitialize and shared by every page of every collection.
     */
    private ResponseFormatter mResponseFormatter;
    
    @Override
    protected void onPostInitialize() throws Exception
    {
        mResponseFormatter = new VPNNameFormatter(TOPIC_ENDPOINT_SUMMARY_ATTRS);
    }
    
    @Override
    protected Monitor.State onCollect() throws Exception
    {
        // Response table content
        Vector<Object> tableContent = new Vector<Object>();
        
        // The filter below is sized by getPageSize(). The same instance goes to each request, so
        // whatever paging state it carries persists between pages.
        IMGetRequest getReq = null;
        IMGetResponse getResp = null;
         // set the lastName in the filter
        NameMsgVpnPagingFilter filter = new NameMsgVpnPagingFilter( TopicEndpoint.class, null, 
                getPageSize(), "", -1L, null, null, null );
        
        tableContent.addElement( columnNames );

        try
        {
            // loop through the response, making requests for the next pages until there are no more names
            do
            {
                getReq = new IMGetRequest( SolGeneosAgent.ApplianceService.getRouterDN(), 
                        GetPolicy.RESOURCE_SUMMARY, Scope.FIRST_LEVEL_ONLY, filter );      
                // perform the request
                getResp = IMManager.onlyInstance.performRequest( getReq );
                
                List<ManagedObjectDetails> list = getResp.getManagedObjectDetails();
                
                // Each page's rows are appended to the same tableContent after the header and the
                // earlier pages.
                mResponseFormatter.format(list, tableContent);
            }
            // loop while any data is received back from the previous query
            while( filter.getCount() != 0 );
        }
        catch( IMException e )
        {
            // A spool that is not AD-active ends paging quietly. Rows formatted before the
            // exception stay in the table.
            if (isADNotActiveException(e))
            {
                if (getLogger().isDebugEnabled())
                {
                    getLogger().debug(AD_INACTIVE);
                }
            }
            else
            {
                // Any other IMException propagates out of onCollect, so no view is updated this
                // cycle.
                throw e;
            }
        }
        
        // Every view in the map receives the table, with no active-state check.
        TreeMap<String, View> viewMap = getViewMap();
        if (viewMap != null && viewMap.size() > 0) {
            Iterator<String> viewIt = viewMap.keySet().iterator();
            while (viewIt.hasNext()) {
                View view = viewMap.get(viewIt.next());
               
                view.setTableContent(tableContent);
            }
        }
        
        return Monitor.State.REPORTING_QUEUE;
    }

    /**
     * Returns true if the exception's own message or any message in its cause chain contains
     * AD_INACTIVE, ignoring case. For example, a wrapper whose cause reads "Message-Spool
     * operational status is not AD-Active" matches after lowercasing. A null argument returns
     * false.
     */
    public boolean isADNotActiveException(Exception e)
    {
        if (e != null)
        {
            if (e.getMessage() != null && e.getMessage().toLowerCase().contains(AD_INACTIVE))
            {
                return true;
            }
            // walk the whole cause chain, including the innermost cause
            Throwable t = e;
            // The loop runs while a further cause exists and checks each cause after stepping to
            // it, so the innermost cause is tested too.
            while (t.getCause() != null)
            {
                t = t.getCause();
                if (t.getMessage() != null && t.getMessage().toLowerCase().contains(AD_INACTIVE))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
