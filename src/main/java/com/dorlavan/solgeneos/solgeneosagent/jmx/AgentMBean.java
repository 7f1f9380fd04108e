package com.dorlavan.solgeneos.solgeneosagent.jmx;

import javax.management.DynamicMBean;

/**
 * DynamicMBean that exposes an agent object's properties, stats and operations over JMX.
 */
public interface AgentMBean extends DynamicMBean
{
    /**
     * Supplies the MBean an instance of the object from which to 
     * retrieve stats and properties.
     */
    public void register(Object source, String prefix) throws Exception;

}
