/*
 * Exposes a Service with a single resetStats operation; AgentServiceMBeanImpl extends it and
 * replaces both invoke and createOperInfo.
 */
package com.dorlavan.solgeneos.solgeneosagent.jmx.impl;

import com.dorlavan.solgeneos.solgeneosagent.service.Service;

import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

public class ServiceMBeanImpl extends BaseMBeanImpl
{

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException
    {
        // Assumes a Service source; any action other than resetStats is ignored and returns null.
        Service service = (Service)mSource;

        if (actionName.equals(RESET_STATS_OPERATION))
        {
            service.resetStats();
        }
        return null;
    }

    public MBeanOperationInfo[] createOperInfo()
    {
        MBeanOperationInfo[] opers = new MBeanOperationInfo[1];
        opers[0] = new MBeanOperationInfo(RESET_STATS_OPERATION, "resets stats", null, null, MBeanOperationInfo.ACTION);
        return opers;
    }
}
