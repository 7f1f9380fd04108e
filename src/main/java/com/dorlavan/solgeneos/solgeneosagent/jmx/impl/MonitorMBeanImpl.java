/*
 * Exposes a single Monitor, adding stop, start and resetStats operations to the attributes
 * BaseMBeanImpl derives from the monitor.
 */
package com.dorlavan.solgeneos.solgeneosagent.jmx.impl;

import com.dorlavan.solgeneos.solgeneosagent.monitor.Monitor;

import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

public class MonitorMBeanImpl extends BaseMBeanImpl
{
    protected static final String STOP_MONITOR_OPERATION = "stop";
    protected static final String START_MONITOR_OPERATION = "start";

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException
    {
        // Assumes the bean was registered with a Monitor source; unknown action names fall through
        // and return null.
        Monitor monitor = (Monitor)mSource;

        if (actionName.equals(STOP_MONITOR_OPERATION))
        {
            monitor.stop();
        }
        else if (actionName.equals(START_MONITOR_OPERATION))
        {
            // A start failure reaches the JMX caller as an MBeanException carrying only the
            // original message.
            try
            {
                monitor.start();
            }
            catch (Exception e)
            {
                throw new MBeanException(null, e.getMessage());
            }
        }
        else if (actionName.equals(RESET_STATS_OPERATION))
        {
            monitor.resetStats();
        }
        return null;
    }
    
    public MBeanOperationInfo[] createOperInfo()
    {
        // These three names must match the strings invoke compares, since clients call operations
        // by these names.
        MBeanOperationInfo[] opers = new MBeanOperationInfo[3];
        opers[0] = new MBeanOperationInfo(RESET_STATS_OPERATION, "resets stats", null, null, MBeanOperationInfo.ACTION);
        opers[1] = new MBeanOperationInfo(STOP_MONITOR_OPERATION, "stops a monitor", null, null, MBeanOperationInfo.ACTION);
        opers[2] = new MBeanOperationInfo(START_MONITOR_OPERATION, "starts a monitor", null, null, MBeanOperationInfo.ACTION);
        return opers;
    }
}
