/*
 * Declares the table of row labels and attribute ids and the two column headings for a two-column
 * status view, and passes construction straight to BaseView.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.impl.view;

import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.solgeneos.solgeneosagent.monitor.BaseView;
import com.dorlavan.solgeneos.solgeneosagent.monitor.Monitor;

import java.util.Arrays;
import java.util.List;

public class ADBStatusView extends BaseView {

    /**
     * Each row pairs a display label with the attribute ids that feed it. Most rows carry one id,
     * but the flash card row carries two, so code that reads this table must not assume every row
     * has exactly two entries.
     */
    public static final Object [][] TABLE_LABEL_ATTRS_MAP = new Object []
        [] {
        { "Operation State", AttributeId.operationalState },
        { "Mate Link Port 1 State", AttributeId.mateLink1State },
        { "Mate Link Port 2 State", AttributeId.mateLink2State },
        { "Mate Link Port 1 CRC Errors", AttributeId.mateLinkCrcErrCountP1 },
        { "Mate Link Port 2 CRC Errors", AttributeId.mateLinkCrcErrCountP2 },
        { "Errors", AttributeId.errors },
        { "Fatal Errors", AttributeId.fatalErrors },
        { "Flash Card State", AttributeId.flashState, AttributeId.dualFlashState },
        { "Power Module Status", AttributeId.pwrModuleStatus },
        { "Power Module Charge Level (%)", AttributeId.pwrModuleChargeLevel }
    };

    /**
     * Headings for the label column and the value column of the table above.
     */
    public static List<String> COLUMN_NAMES = Arrays.asList("Item", "Value");

    public ADBStatusView(String alias, Monitor monitor) {
        super(alias, monitor);
    }

    public ADBStatusView(String alias, Monitor monitor, boolean reset) {
        super(alias, monitor, reset);
    }
}
