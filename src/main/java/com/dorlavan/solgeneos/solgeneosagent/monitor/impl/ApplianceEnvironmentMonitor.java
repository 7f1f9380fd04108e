/*
 * Collects router environment sensor readings into a three-column table and passes it to the
 * monitor's active views. onCollect fetches the first EnvironmentInfo child of the router, then
 * reads two set-valued attributes. Mainboard sensors become rows prefixed "Mainboard - ", and each
 * slot's sensor set becomes rows prefixed with the slot number and card type. Mainboard rows come
 * first, then slot rows, each group in its set's iteration order. The finished table is shared by
 * all active views, and the method returns REPORTING_QUEUE.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.impl;

import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.attribute.AttributeList;
import com.dorlavan.im.attribute.impl.SensorInfo;
import com.dorlavan.im.attribute.impl.SlotSensorInfo;
import com.dorlavan.im.objects.ManagedObjectDetails;
import com.dorlavan.im.objects.router.EnvironmentInfo;
import com.dorlavan.im.request.Filter;
import com.dorlavan.im.request.GetPolicy;
import com.dorlavan.im.request.IMGetRequest;
import com.dorlavan.im.request.IMGetResponse;
import com.dorlavan.im.request.Scope;
import com.dorlavan.solgeneos.solgeneosagent.SolGeneosAgent;
import com.dorlavan.solgeneos.solgeneosagent.monitor.BaseMonitor;
import com.dorlavan.solgeneos.solgeneosagent.monitor.Monitor;
import com.dorlavan.solgeneos.solgeneosagent.monitor.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Environment monitor to snap environment status information.
 */
public class ApplianceEnvironmentMonitor extends BaseMonitor
{   
    private static String MAINBOARD_SENSOR_PREFIX = "Mainboard - ";
    private static String SLOT_SENSOR_PREFIX = "Slot ";
    private static List<String> COLUMN_NAMES =  Arrays.asList("Item", "Value", "Unit");
    
    @Override
    protected Monitor.State onCollect() throws Exception {

        Vector<Object> tableContent = new Vector<Object>();
        tableContent.addElement(COLUMN_NAMES);

        Filter filter = null;
        IMGetRequest getReq = null;
        IMGetResponse getResp = null;

        // The request selects EnvironmentInfo objects one level below the router.
        filter = new Filter(EnvironmentInfo.class);
        getReq = new IMGetRequest(SolGeneosAgent.ApplianceService.getRouterDN(), GetPolicy.RESOURCE_DETAIL, Scope.FIRST_LEVEL_ONLY, filter);
        getResp = IMManager.onlyInstance.performRequest(getReq);
        List<ManagedObjectDetails> list = getResp.getManagedObjectDetails();
        // Only list.get(0) is read; an empty list makes it throw IndexOutOfBoundsException out of
        // onCollect before any view is touched.
        ManagedObjectDetails envInfoDetail = list.get(0);
        AttributeList attrList = envInfoDetail.getAttributeList();
        
        // Reused reference; each sensor gets a fresh ArrayList so rows already added to the table
        // are not overwritten.
        ArrayList<String> row = null;
        
        // The instanceof Set test also rejects a NullAttributeValue or any other non-set value, so
        // the block is skipped and no mainboard rows appear.
        if ((attrList.get(AttributeId.mainboardSensors) != null) && 
            (attrList.get(AttributeId.mainboardSensors).getAttrValue() instanceof Set))
        {
            Set<?> mainboardSensors = (Set<?>) attrList.get(AttributeId.mainboardSensors).getAttrValue();

            Iterator<?> it = mainboardSensors.iterator();
            while (it.hasNext())
            {
                // Elements are cast to SensorInfo. The type is lowercased before the substring
                // checks, so "Voltage" and "POWER SYSTEM" also match.
                SensorInfo sensorInfo = (SensorInfo) it.next();
                // 'Power System' and 'Voltage' sensors are excluded from this table
                if (sensorInfo.getType().toLowerCase().contains("power system") || sensorInfo.getType().toLowerCase().contains("voltage")) continue;
                row = new ArrayList<String>();
                // Label example: type "Temperature" and name "CPU" give "Mainboard - Temperature
                // CPU". Value and unit fill the next two cells.
                row.add(MAINBOARD_SENSOR_PREFIX + sensorInfo.getType() + " " + sensorInfo.getName());
                row.add(sensorInfo.getValue());
                row.add(sensorInfo.getUnit());

                tableContent.addElement(row);
            }
        }

        if ((attrList.get(AttributeId.slotSensors) != null) && 
            (attrList.get(AttributeId.slotSensors).getAttrValue() instanceof Set))
        {
            // Each element is a SlotSensorInfo that carries its own collection of SensorInfo
            // entries.
            Set<?> slotSensors = (Set<?>) attrList.get(AttributeId.slotSensors).getAttrValue();

            Iterator<?> it = slotSensors.iterator();
            while (it.hasNext())
            {
                SlotSensorInfo slotSensorInfo = (SlotSensorInfo) it.next();
                // Slot number and card type are read once per slot and repeated in the label of
                // each of its sensors.
                String slotNumber = slotSensorInfo.getSlotNumber();
                String slotCardType = slotSensorInfo.getCardType();
                
                // A slot whose sensor collection is null or empty adds no rows.
                if ((slotSensorInfo.getSensors() != null) && 
                     slotSensorInfo.getSensors().size() > 0)
                {
                    Iterator<?> it2 = slotSensorInfo.getSensors().iterator();
                    while (it2.hasNext())
                    {
                        SensorInfo sensorInfo = (SensorInfo) it2.next();
                    
                        row = new ArrayList<String>();
                        // Label example: slot "2", card type "IO", type "Temperature" and name
                        // "Board" give "Slot 2 IO - Temperature Board".
                        row.add(SLOT_SENSOR_PREFIX + slotNumber + " " + slotCardType + " - " + sensorInfo.getType() + " " + sensorInfo.getName());
                        row.add(sensorInfo.getValue());
                        row.add(sensorInfo.getUnit());

                        tableContent.addElement(row);
                    }
                }
            }
        }
    
        // Every active view gets the same Vector; inactive views are not given it.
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
