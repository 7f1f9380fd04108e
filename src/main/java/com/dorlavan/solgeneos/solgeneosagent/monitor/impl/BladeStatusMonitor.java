/*
 * Gathers status for two kinds of blade and routes each result to its own view type. onCollect
 * first asks for a summary of the EquipmentHolder objects directly under the router and takes the
 * first as the chassis, then requests full details of that chassis subtree. Each circuit pack
 * there is classified by its circuitPackType: an Assured Delivery Blade adds label/value rows to
 * the ADB table, and a Host Bus Adapter Blade adds LUN headlines and two Fibre Channel rows to the
 * HBA data. HBAStatusView instances then get the HBA data, ADBStatusView instances the ADB table,
 * and REPORTING_QUEUE is returned.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.impl;

import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.Attribute;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.attribute.AttributeList;
import com.dorlavan.im.attribute.NullAttributeValue;
import com.dorlavan.im.attribute.impl.ExternalDiskLun;
import com.dorlavan.im.dn.DistinguishedName;
import com.dorlavan.im.objects.ManagedObjectDetails;
import com.dorlavan.im.objects.router.CircuitPack;
import com.dorlavan.im.objects.router.EquipmentHolder;
import com.dorlavan.im.request.Filter;
import com.dorlavan.im.request.GetPolicy;
import com.dorlavan.im.request.IMGetRequest;
import com.dorlavan.im.request.IMGetResponse;
import com.dorlavan.im.request.Scope;
import com.dorlavan.solgeneos.solgeneosagent.SolGeneosAgent;
import com.dorlavan.solgeneos.solgeneosagent.monitor.BaseMonitor;
import com.dorlavan.solgeneos.solgeneosagent.monitor.Monitor;
import com.dorlavan.solgeneos.solgeneosagent.monitor.View;
import com.dorlavan.solgeneos.solgeneosagent.monitor.impl.view.ADBStatusView;
import com.dorlavan.solgeneos.solgeneosagent.monitor.impl.view.HBAStatusView;
import com.dorlavan.solgeneos.solgeneosagent.monitor.util.BaseResponseFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Monitor that captures information to present in the HBA and ADB status views.
 *
 */
public class BladeStatusMonitor extends BaseMonitor
{    
    @Override
    protected Monitor.State onCollect() throws Exception {

        // Headlines and table for HBA views, built across all HBA blades found. Header rows come
        // from the view classes, so columns match what those views declare.
        LinkedHashMap<String, Object> hbaHeadlines = new LinkedHashMap<String, Object>();
        Vector<Object> hbaTableContent = new Vector<Object>();
        hbaTableContent.addElement(HBAStatusView.COLUMN_NAMES);
        
        // The ADB table starts with its own header, so with no ADB blade an ADB view still gets a
        // header-only table.
        Vector<Object> adbTableContent = new Vector<Object>();
        adbTableContent.addElement(ADBStatusView.COLUMN_NAMES);
        
        DistinguishedName routerDN = SolGeneosAgent.ApplianceService.getRouterDN();
        
        Filter filter = null;
        IMGetRequest getReq = null;
        IMGetResponse getResp = null;

        filter = new Filter(EquipmentHolder.class);
        // First request: only the DN of the first EquipmentHolder is used, so summary detail is
        // asked for.
        getReq = new IMGetRequest(routerDN, GetPolicy.RESOURCE_SUMMARY, Scope.FIRST_LEVEL_ONLY, filter);

        getResp = IMManager.onlyInstance.performRequest(getReq);
        List<ManagedObjectDetails> moList = getResp.getManagedObjectDetails();
        
        // If no EquipmentHolder is returned, both tables keep only their headers and the HBA
        // headlines stay empty, yet the views are still updated below.
        if (moList != null && moList.size() > 0) {
            ManagedObjectDetails chassisDetails = moList.get(0);
            DistinguishedName chassisDN = chassisDetails.getManagedObjectInstance();

            // Second request: a null filter with WHOLE_SUBTREE asks for everything below the
            // chassis in full detail; objects that are not circuit packs are skipped by the class
            // check.
            getReq = new IMGetRequest(chassisDN, GetPolicy.RESOURCE_DETAIL, Scope.WHOLE_SUBTREE, null);
            getResp = IMManager.onlyInstance.performRequest(getReq);
            moList = getResp.getManagedObjectDetails();
            if (moList != null && moList.size() > 0) {
                for (int i = 0; i < moList.size(); i++) {
                    ManagedObjectDetails moDetails = moList.get(i);
                    // isAssignableFrom accepts CircuitPack itself and any subclass of it.
                    if (CircuitPack.class.isAssignableFrom(moDetails.getNameBinding().getSubordinateObjectClass())) {
                        AttributeList attrList = moDetails.getAttributeList();
                        // A missing or null circuitPackType skips the object. The value is cast to
                        // String and compared ignoring case, so other card types add nothing.
                        if (attrList.get(AttributeId.circuitPackType) != null && 
                                !(attrList.get(AttributeId.circuitPackType).getAttrValue() instanceof NullAttributeValue)) {
                            String name = (String) attrList.get(AttributeId.circuitPackType).getAttrValue();
                            if (name.equalsIgnoreCase("Assured Delivery Blade")) {
                                ArrayList<String> row = null;
                                // Each map entry holds a label at index 0 and an AttributeId at
                                // index 1; the formatter fills the new row for that pair.
                                for (int j = 0; j < ADBStatusView.TABLE_LABEL_ATTRS_MAP.length; j++) {
                                    row = new ArrayList<String>();
                                    BaseResponseFormatter.formatLabelValueRow(moDetails, row, (String)ADBStatusView.TABLE_LABEL_ATTRS_MAP[j][0], (AttributeId)ADBStatusView.TABLE_LABEL_ATTRS_MAP[j][1]);
                                    // Fallback for the flash card state: when the value cell at
                                    // index 1 came out empty and the entry has a third element,
                                    // the row is rebuilt from the attribute at index 2. For
                                    // example, an entry {"Flash Card State", a, b} with a empty
                                    // yields a row formatted from b.
                                    if (ADBStatusView.TABLE_LABEL_ATTRS_MAP[j][0].equals("Flash Card State") && row.get(1).equals("") && (ADBStatusView.TABLE_LABEL_ATTRS_MAP[j].length == 3)) {
                                        row = new ArrayList<String>();
                                        BaseResponseFormatter.formatLabelValueRow(moDetails, row, (String)ADBStatusView.TABLE_LABEL_ATTRS_MAP[j][0], (AttributeId)ADBStatusView.TABLE_LABEL_ATTRS_MAP[j][2]);
                                    }

                                    // A second ADB blade would append its full set of rows to the
                                    // same table.
                                    adbTableContent.addElement(row);
                                }
                            } else if (name.equalsIgnoreCase("Host Bus Adapter Blade")) {
                                
                                // Each ExternalDiskLun in the headline set becomes one headline
                                // keyed by HEADLINE_PREFIX plus its number, with its state as the
                                // value. A repeated key, as from a second HBA blade, replaces the
                                // earlier state but keeps its first position in the LinkedHashMap.
                                Attribute headlineAttr = attrList.get(HBAStatusView.HEADLINE_ATTR);
                                if (headlineAttr != null && headlineAttr.getAttrValue() instanceof Set) {
                                    Set<?> devices = (Set<?>) headlineAttr.getAttrValue();
                                    Iterator<?> it = devices.iterator();
                                    while (it.hasNext()) {
                                        ExternalDiskLun info = (ExternalDiskLun)it.next();
                                        hbaHeadlines.put(HBAStatusView.HEADLINE_PREFIX + info.getNumber(), info.getState());
                                    }
                                }
                                                                
                                // Two fixed rows per HBA blade, labelled "Fibre Channel 1" and
                                // "Fibre Channel 2", with cells appended from FIRST_ROW_ATTRS and
                                // SECOND_ROW_ATTRS.
                                ArrayList<String> row = new ArrayList<String>();
                                row.add("Fibre Channel 1");
                                BaseResponseFormatter.appendAttributeStrings(moDetails, row, HBAStatusView.FIRST_ROW_ATTRS);
                                hbaTableContent.addElement(row);

                                row = new ArrayList<String>();
                                row.add("Fibre Channel 2");
                                BaseResponseFormatter.appendAttributeStrings(moDetails, row, HBAStatusView.SECOND_ROW_ATTRS);                
                                hbaTableContent.addElement(row);
                            }
                        }

                    }
                }
            }
        }

        // Views are dispatched by type; an active view that is neither HBAStatusView nor
        // ADBStatusView receives nothing.
        TreeMap<String, View> viewMap = this.getViewMap();
        if (viewMap != null && viewMap.size() > 0) {
            Iterator<String> viewIt = viewMap.keySet().iterator();
            while (viewIt.hasNext()) {
                View view = viewMap.get(viewIt.next());
                if (view.isActive()) {
                    if (view instanceof HBAStatusView) {
                        view.setHeadlines(hbaHeadlines);
                        view.setTableContent(hbaTableContent);
                    } else if (view instanceof ADBStatusView) {
                        view.setTableContent(adbTableContent);
                    }
                }
            }
        }
        
        return Monitor.State.REPORTING_QUEUE;

    }
}
