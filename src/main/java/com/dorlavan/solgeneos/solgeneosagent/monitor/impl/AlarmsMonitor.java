/*
 * Builds one alarm table for the router and gives it to the monitor's active views. onCollect
 * requests the router object's details, reads its alarmsR1 attribute as a set of alarms and turns
 * each alarm into a numbered row under a fixed header. The same Vector of rows then goes to every
 * active view from getViewMap, and the method ends by returning REPORTING_QUEUE. Any exception
 * from the request or from reading the response leaves onCollect before any view is updated.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.impl;

import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.Attribute;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.attribute.AttributeList;
import com.dorlavan.im.attribute.NullAttributeValue;
import com.dorlavan.im.attribute.impl.AlarmR1;
import com.dorlavan.im.objects.ManagedObjectDetails;
import com.dorlavan.im.request.Filter;
import com.dorlavan.im.request.GetPolicy;
import com.dorlavan.im.request.IMGetRequest;
import com.dorlavan.im.request.IMGetResponse;
import com.dorlavan.im.request.Scope;
import com.dorlavan.solgeneos.solgeneosagent.SolGeneosAgent;
import com.dorlavan.solgeneos.solgeneosagent.monitor.BaseMonitor;
import com.dorlavan.solgeneos.solgeneosagent.monitor.Monitor;
import com.dorlavan.solgeneos.solgeneosagent.monitor.View;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Monitor to snap the router's alarms.
 *
 */
public class AlarmsMonitor extends BaseMonitor
{
    /**
     * Public array of attribute ids given to the Filter of the router request in onCollect.
     */
    public static final AttributeId[] ROUTER_EXCLUDABLE_ATTR_ALARM_VIEW = {
        AttributeId.operationPowerSupplies,
        AttributeId.platform,
        AttributeId.powerRedundancyStatus,
        AttributeId.systemType,
        AttributeId.replaceDupClientConnection,
        AttributeId.routingInterface,
        AttributeId.configStatus
    };

    /**
     * Attributes scanned for alarm sets. With one entry the loop below runs once; another id here
     * whose value is a set of AlarmR1 would append its alarms to the same table and continue the
     * numbering.
     */
    private static final AttributeId[] ALARM_ATTRS = {
        AttributeId.alarmsR1
    };
    
    /**
     * Header row; each alarm row has the same four cells in this order.
     */
    private static List<String> columnNames = Arrays.asList("Identifier","Source", "Slot", "Alarm");
    
    @Override
    protected Monitor.State onCollect() throws Exception {

        // The header list is the first element, so a router with no alarms still produces a
        // one-row table.
        Vector<Object> tableContent = new Vector<Object>();
        tableContent.addElement(columnNames);
        
        Filter filter = null;
        IMGetRequest getReq = null;
        IMGetResponse getResp = null;

        filter = new Filter(ROUTER_EXCLUDABLE_ATTR_ALARM_VIEW);
        getReq = new IMGetRequest(SolGeneosAgent.ApplianceService.getRouterDN(), GetPolicy.RESOURCE_DETAIL, Scope.BASE_OBJECT, filter);
        getResp = IMManager.onlyInstance.performRequest(getReq);
        List<ManagedObjectDetails> moList = getResp.getManagedObjectDetails();
        // Only the first entry of the response is read; an empty list makes get(0) throw
        // IndexOutOfBoundsException out of onCollect.
        ManagedObjectDetails moDetails = moList.get(0);
        // Counter shared across all alarm attributes. The pre-increment below numbers rows from
        // "1", so three alarms give Identifier cells "1", "2" and "3" in the set's iteration
        // order.
        int alarmCount = 0;

        AttributeList attrsList = moDetails.getAttributeList();
        for (int i = 0; i < ALARM_ATTRS.length; i++) { 

            AttributeId attrId = ALARM_ATTRS[i];
            Attribute attrToDisplay = attrsList.get(attrId);

            // A missing attribute or a NullAttributeValue adds no rows, leaving only the header.
            if (attrToDisplay != null) {
                Object attrValue = attrToDisplay.getAttrValue();

                if (!(attrValue instanceof NullAttributeValue)) {

                    Object alarmsValue = attrToDisplay.getAttrValue();
                    if (!(alarmsValue instanceof NullAttributeValue)) {
                        @SuppressWarnings("unchecked")
                        Set<AlarmR1> alarms = (Set<AlarmR1>) alarmsValue;
                        Iterator<AlarmR1> italarm = alarms.iterator();
                        while (italarm.hasNext()) {
                            AlarmR1 alarm = italarm.next();
                            String source = alarm.getSource();
                            // Null fields become empty strings so every row has four non-null
                            // cells.
                            if (source == null) {
                                source = "";
                            }
                            String slotnum = alarm.getSlotNum();
                            if (slotnum == null) {
                                slotnum = "";
                            }
                            String message = alarm.getMessage();
                            if (message == null) {
                                message = "";
                            }
                            tableContent.addElement(Arrays.asList(Integer.toString(++alarmCount), source, slotnum, message));
                        }
                    }
                }
            }
        }

        // Every active view receives the same Vector instance; inactive views are not given it.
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
        // Returned on every pass that does not throw, whatever the number of alarms found.
        return Monitor.State.REPORTING_QUEUE;
    }
}
