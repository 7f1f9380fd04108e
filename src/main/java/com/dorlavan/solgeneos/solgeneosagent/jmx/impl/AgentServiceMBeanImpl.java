/*
 * Provides agent-wide JMX operations. Besides resetting its own service's stats, it walks the
 * shared SolGeneosAgent.Monitors and Services maps to reset every stat, push one stats-interval
 * count into each monitor, and stop or start every monitor. createOperInfo declares the five
 * operation names that invoke dispatches on, and BaseMBeanImpl places that array in the MBeanInfo
 * at registration.
 */
package com.dorlavan.solgeneos.solgeneosagent.jmx.impl;

import com.dorlavan.common.property.Property;
import com.dorlavan.common.property.PropertySource;
import com.dorlavan.solgeneos.solgeneosagent.SolGeneosAgent;
import com.dorlavan.solgeneos.solgeneosagent.monitor.Monitor;
import com.dorlavan.solgeneos.solgeneosagent.service.Service;

import java.util.Iterator;
import java.util.Map;

import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;

public class AgentServiceMBeanImpl extends ServiceMBeanImpl
{
    protected static final String RESET_ALL_STATS_OPERATION = "resetAllStats";
    protected static final String SET_ALL_STATS_INTERVALS_OPERATION = "setAllStatsIntervals";
    protected static final String STOP_ALL_OPERATION = "stopAll";
    protected static final String START_ALL_OPERATION = "startAll";
    
    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException
    {
        // Assumes the bean was registered with a Service source; action names not matched below do
        // nothing and return null.
        Service service = (Service)mSource;

        if (actionName.equals(RESET_STATS_OPERATION))
        {
            service.resetStats();
        }
        else if (actionName.equals(RESET_ALL_STATS_OPERATION))
        {
            // reset the stats for all monitors
            Iterator<Monitor> mi = SolGeneosAgent.Monitors.values().iterator();
            while (mi.hasNext())
            {
                Monitor monitor = mi.next();
                monitor.resetStats();
            }
            
            // reset the stats for all services
            Iterator<Service> si = SolGeneosAgent.Services.values().iterator();
            while (si.hasNext())
            {
                Service serv = si.next();
                serv.resetStats();
            }
        }
        else if (actionName.equals(SET_ALL_STATS_INTERVALS_OPERATION))
        {
            // set the stats intervals for all monitors
            Iterator<Monitor> mi = SolGeneosAgent.Monitors.values().iterator();
            while (mi.hasNext())
            {
                Monitor monitor = mi.next();
                Map<String, Property<?>> propMap = monitor.getPropertyMap();
                if (propMap != null)
                {
                    // Only monitors whose property map has a statsIntervals property with a
                    // monitor jmx source are updated; the others are skipped without error.
                    Property<?> prop = propMap.get("statsIntervals");
                    if (prop != null)
                    {
                        PropertySource<?> source = prop.getSource("monitor jmx");
                        if (source != null)
                        {
                            // setObjectValue converts params[0], declared as an Integer, to the
                            // property's type. The first failure aborts the loop, so monitors
                            // later in iteration order keep their old value.
                            try
                            {
                                ((PropertySource<Object>)source).setObjectValue(params[0]);
                            }
                            catch (Exception e)
                            {
                                // The cause's message is kept, but the MBeanException wraps no
                                // exception.
                                throw new MBeanException(null, e.getMessage());
                            }
                        }
                    }
                }
            }
        }
        else if (actionName.equals(STOP_ALL_OPERATION))
        {
            // stop is called on each monitor in the map's iteration order.
            Iterator<Monitor> mi = SolGeneosAgent.Monitors.values().iterator();
            while (mi.hasNext())
            {
                Monitor monitor = mi.next();
                monitor.stop();
            }
        }
        else if (actionName.equals(START_ALL_OPERATION))
        {
            // Holds only the latest failure message, since each one overwrites the last; with two
            // failing monitors the caller sees the second one's message.
            String error = null;
            Iterator<Monitor> mi = SolGeneosAgent.Monitors.values().iterator();
            while (mi.hasNext())
            {
                try 
                {
                    Monitor monitor = mi.next();
                    monitor.start();
                }
                catch (Exception e)
                {
                    // catch the error to carry on trying to start them all.
                    error = e.getMessage();
                }
            }
            // Raised only after the loop, so every monitor gets a start attempt first.
            if (error != null)
                throw new MBeanException(null, error);
        }
        
        // Every action, including an unrecognised one, returns null, as none produces a value.
        return null;
    }

    public MBeanOperationInfo[] createOperInfo()
    {
        // set stats intervals signature
        MBeanParameterInfo[] setIntervalsInfo = {
                new MBeanParameterInfo("numIntervals", "java.lang.Integer", "number of stats intervals")
        };

        // Only setAllStatsIntervals takes a parameter, matching invoke's use of params[0]; the
        // other four take none.
        MBeanOperationInfo[] opers = new MBeanOperationInfo[5];
        opers[0] = new MBeanOperationInfo(RESET_STATS_OPERATION, "resets stats", null, null, MBeanOperationInfo.ACTION);
        opers[1] = new MBeanOperationInfo(RESET_ALL_STATS_OPERATION, "resets all stats", null, null, MBeanOperationInfo.ACTION);
        opers[2] = new MBeanOperationInfo(SET_ALL_STATS_INTERVALS_OPERATION, "sets all stats intervals", setIntervalsInfo, null, MBeanOperationInfo.ACTION);
        opers[3] = new MBeanOperationInfo(STOP_ALL_OPERATION, "stops all monitors", null, null, MBeanOperationInfo.ACTION);
        opers[4] = new MBeanOperationInfo(START_ALL_OPERATION, "starts all monitors", null, null, MBeanOperationInfo.ACTION);
        return opers;
    }

}
