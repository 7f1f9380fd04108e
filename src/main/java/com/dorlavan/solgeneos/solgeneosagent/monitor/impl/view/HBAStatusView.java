/*
 * Holds static layout data for a two-row status table. It has a headline prefix with the attribute
 * id it pairs with, ten column headings, and one array of attribute ids per row. Both constructors
 * delegate to BaseView.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.impl.view;

import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.solgeneos.solgeneosagent.monitor.BaseView;
import com.dorlavan.solgeneos.solgeneosagent.monitor.Monitor;

import java.util.Arrays;
import java.util.List;

public class HBAStatusView extends BaseView
{
    public static String HEADLINE_PREFIX = "Attached Device State - LUN Number ";
    public static AttributeId HEADLINE_ATTR = AttributeId.externalDiskLuns;

    /**
     * The first heading names the row. The remaining nine headings line up by position with the
     * nine entries of each row array below.
     */
    public static List<String> COLUMN_NAMES =
        Arrays.asList("Name", "Operational State", "Link State", "Link Speed", "Invalid CRC Count", "Invalid Tx Words Count", "Link Failure Count", "Loss of Signal Count", "Loss of Sync Count", "Primitive Sequence Protocol Error Count");

    /**
     * Row built from the fc1 attributes. SECOND_ROW_ATTRS keeps the same order with the fc2
     * attributes, so entries at equal index fall under the same column heading.
     */
    public static final AttributeId[] FIRST_ROW_ATTRS =
        new AttributeId [] {
        AttributeId.fc1OperationalState,
        AttributeId.fc1State,
        AttributeId.fc1Speed,
        AttributeId.fc1InvalidCrcCount,
        AttributeId.fc1InvalidTxWordCount,
        AttributeId.fc1LinkFailureCount,
        AttributeId.fc1LossOfSignalCount,
        AttributeId.fc1LossOfSyncCount,
        AttributeId.fc1PrimSeqProtocolErrCount
    };

    public static final AttributeId[] SECOND_ROW_ATTRS =
        new AttributeId [] {
        AttributeId.fc2OperationalState,
        AttributeId.fc2State,
        AttributeId.fc2Speed,
        AttributeId.fc2InvalidCrcCount,
        AttributeId.fc2InvalidTxWordCount,
        AttributeId.fc2LinkFailureCount,
        AttributeId.fc2LossOfSignalCount,
        AttributeId.fc2LossOfSyncCount,
        AttributeId.fc2PrimSeqProtocolErrCount
    };


    public HBAStatusView(String alias, Monitor monitor) {
        super(alias, monitor);
    }

    public HBAStatusView(String alias, Monitor monitor, boolean reset) {
        super(alias, monitor, reset);
    }
}
