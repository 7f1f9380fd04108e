/*
 * Runs monitor reporting on one dedicated daemon thread. Callers hand monitors to
 * executeReporting, which queues them, and the thread started in the constructor takes each one in
 * arrival order and calls report. Collection is refused.
 */
package com.dorlavan.solgeneos.solgeneosagent.context.impl;

import com.dorlavan.solgeneos.solgeneosagent.context.ExecutionContext;
import com.dorlavan.solgeneos.solgeneosagent.monitor.Monitor;

import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThreadedReporterContext implements ExecutionContext, Runnable
{
    private static final Log Logger = LogFactory.getLog(ThreadedReporterContext.class);

    protected Thread mThread;
    protected ArrayBlockingQueue<Monitor> mQueue = new ArrayBlockingQueue<Monitor>(100);

    public ThreadedReporterContext(String name)
    {
        mThread = new Thread(this, name);
        mThread.setDaemon(true);
        mThread.start();
    }

    public void executeCollection(Monitor monitor)
    {
        throw new UnsupportedOperationException();
    }

    public void executeReporting(Monitor monitor)
    {
        // ArrayBlockingQueue.add throws IllegalStateException once 100 monitors are waiting,
        // rather than blocking the caller.
        mQueue.add(monitor);
    }

    public void run()
    {
        while (true)
        {
            try
            {
                Monitor monitor = mQueue.take();
                monitor.report();
            }
            catch (Throwable t)
            {
                // Any failure is logged and the loop carries on, so one failing monitor does not
                // stop later reports.
                if (Logger.isErrorEnabled())
                    Logger.error("ThreadedReporterContext error", t);
            }
        }
    }   

}
