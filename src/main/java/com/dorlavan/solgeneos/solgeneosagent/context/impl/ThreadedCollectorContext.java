/*
 * Runs monitor collection on one dedicated daemon thread. Callers hand monitors to
 * executeCollection, which queues them, and the thread started in the constructor takes each one
 * in arrival order and calls collect. Reporting is refused.
 */
package com.dorlavan.solgeneos.solgeneosagent.context.impl;

import com.dorlavan.solgeneos.solgeneosagent.context.ExecutionContext;
import com.dorlavan.solgeneos.solgeneosagent.monitor.Monitor;

import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThreadedCollectorContext implements ExecutionContext, Runnable
{
    private static final Log Logger = LogFactory.getLog(ThreadedCollectorContext.class);

    protected Thread mThread;
    protected ArrayBlockingQueue<Monitor> mQueue = new ArrayBlockingQueue<Monitor>(100);

    public ThreadedCollectorContext(String name)
    {
        mThread = new Thread(this, name);
        mThread.setDaemon(true);
        mThread.start();
    }

    public void executeCollection(Monitor monitor)
    {
        // ArrayBlockingQueue.add throws IllegalStateException once 100 monitors are waiting,
        // rather than blocking the caller.
        mQueue.add(monitor);
    }

    public void executeReporting(Monitor monitor)
    {
        throw new UnsupportedOperationException();
    }

    public void run()
    {
        while (true)
        {
            try
            {
                Monitor monitor = mQueue.take();
                monitor.collect();
            }
            catch (Throwable t)
            {
                // Any failure is logged and the loop carries on, so one failing monitor does not
                // stop later collections.
                if (Logger.isErrorEnabled())
                    Logger.error("ThreadedCollectorContext error", t);
            }
        }
    }   

}
