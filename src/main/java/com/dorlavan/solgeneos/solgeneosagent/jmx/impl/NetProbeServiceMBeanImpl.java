/*
 * Exposes a NetProbeService, letting a JMX client reset its stats or start and stop its heartbeat,
 * alongside the attributes BaseMBeanImpl derives from the service.
 */
package com.dorlavan.solgeneos.solgeneosagent.jmx.impl;

import com.dorlavan.solgeneos.solgeneosagent.service.netprobe.NetProbeService;

import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

public class NetProbeServiceMBeanImpl extends BaseMBeanImpl
{
    protected static final String START_HEARTBEAT_OPERATION = "startHeartbeat";
    protected static final String STOP_HEARTBEAT_OPERATION = "stopHeartbeat";

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException
    {
        // Assumes registration with a NetProbeService source; unmatched action names do nothing
        // and return null.
        NetProbeService service = (NetProbeService)mSource;

        if (actionName.equals(RESET_STATS_OPERATION))
        {
            service.resetStats();
        }
        else if (actionName.equals(START_HEARTBEAT_OPERATION))
        {
            service.startHeartbeat();
        }
        else if (actionName.equals(STOP_HEARTBEAT_OPERATION))
        {
            service.stopHeartbeat();
        }
        return null;
    }

    public MBeanOperationInfo[] createOperInfo()
    {
        // Declares exactly the three names invoke handles, none of them taking parameters.
        MBeanOperationInfo[] opers = new MBeanOperationInfo[3];
        opers[0] = new MBeanOperationInfo(RESET_STATS_OPERATION, "resets stats", null, null, MBeanOperationInfo.ACTION);
        opers[1] = new MBeanOperationInfo(START_HEARTBEAT_OPERATION, "start heartbeat", null, null, MBeanOperationInfo.ACTION);
        opers[2] = new MBeanOperationInfo(STOP_HEARTBEAT_OPERATION, "stop heartbeat", null, null, MBeanOperationInfo.ACTION);
        return opers;
    }
}
