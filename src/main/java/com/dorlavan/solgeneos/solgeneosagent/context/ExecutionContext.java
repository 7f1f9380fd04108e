/*
 * Runs a monitor's collection or reporting step, leaving the thread and timing to the
 * implementation.
 */
package com.dorlavan.solgeneos.solgeneosagent.context;

import com.dorlavan.solgeneos.solgeneosagent.monitor.Monitor;

public interface ExecutionContext
{
    public void executeCollection(Monitor monitor);

    public void executeReporting(Monitor monitor);

}
