/*
 * Records how long each monitor cycle spends in each state and keeps counts of cycles, missed
 * cycles and aborted cycles. As a MonitorListener it receives state changes and stamps the end of
 * the old state and the start of the new one on the open interval. Each entry into WAITING closes
 * a cycle: the interval is pushed into a bounded MonitorStatsIntervalList and the averages are
 * logged. Every public method but the constructor synchronizes on a lock object supplied by the
 * caller. Timing stays off until setStatsIntervals receives a positive capacity.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.stats.impl;

import com.dorlavan.solgeneos.solgeneosagent.monitor.Monitor;
import com.dorlavan.solgeneos.solgeneosagent.monitor.MonitorListener;
import com.dorlavan.solgeneos.solgeneosagent.monitor.stats.MonitorStatsInterval;
import com.dorlavan.solgeneos.solgeneosagent.stats.StatFormatter;

import org.apache.commons.logging.Log;

public class MonitorStats implements MonitorListener
{
    private Log                 mLog           = null;
    /**
     * Supplied by the caller rather than created here, so any code that synchronizes on the same
     * object is serialized with these methods.
     */
    private Object              mLock          = null;
    /**
     * Capacity of the rolling list. Zero or less turns interval timing off, though the missed and
     * aborted counters still count.
     */
    private int                 mStatsIntervals = 0;

    private MonitorStatsIntervalList mList         = null;
    /**
     * Interval currently being stamped. It is null until the first state change after timing is
     * enabled, and that null is what marks the startup case in onMonitorStateChange.
     */
    private MonitorStatsIntervalimpl mCurrentInterval = null;

    private long mNumMissedIntervals = 0;
    private long mNumAbortedIntervals = 0;
    /**
     * Cycle count, raised only through incrementNumIntervals; state changes never touch it.
     */
    private long mTotal = 0;


    public MonitorStats(Object lock, Log log)
    {
        mLog = log;
        mLock = lock;
        mStatsIntervals = 0;
        mList = null;
        mCurrentInterval = null;
        mNumMissedIntervals = 0;
        mNumAbortedIntervals = 0;
        mTotal = 0;
    }


    /**
     * Returns the live open interval, not a copy, so its values can keep changing after the lock
     * is released.
     */
    public MonitorStatsInterval getCurrentInterval()
    {
        synchronized (mLock)
        {
            return mCurrentInterval;
        }
    }


    public MonitorStatsIntervalList getIntervalList()
    {
        synchronized (mLock)
        {
            return mList;
        }
    }


    public long getNumIntervals()
    {
        synchronized (mLock)
        {
            return mTotal;
        }
    }


    public long getNumMissedIntervals()
    {
        synchronized (mLock)
        {
            return mNumMissedIntervals;
        }
    }


    public long getNumAbortedIntervals()
    {
        synchronized (mLock)
        {
            return mNumAbortedIntervals;
        }
    }


    /**
     * An equal value returns early, so the existing history survives. A new positive value
     * replaces the list with an empty one but keeps the open interval. Zero or a negative value
     * drops both.
     */
    public void setStatsIntervals(int statsIntervals)
    {
        synchronized (mLock)
        {
            if (mStatsIntervals == statsIntervals)
            {
                return;
            }

            mStatsIntervals = statsIntervals;
            if (mStatsIntervals > 0)
            {
                mList = new MonitorStatsIntervalList(mStatsIntervals);
            }
            else
            {
                mList = null;
                mCurrentInterval = null;
            }
        }
    }


    /**
     * Zeroes the three counters. When timing is on, it also starts an empty list and a fresh open
     * interval; when timing is off, the list and interval stay as they are.
     */
    public void reset()
    {
        synchronized (mLock)
        {
            mNumMissedIntervals = 0;
            mNumAbortedIntervals = 0;
            mTotal = 0;

            if (mStatsIntervals > 0)
            {
                mList = new MonitorStatsIntervalList(mStatsIntervals);
                mCurrentInterval = new MonitorStatsIntervalimpl();
            }
        }
    }


    public void incrementNumIntervals()
    {
        synchronized (mLock)
        {
            mTotal++;
        }
    }


    public void incrementNumAbortedIntervals()
    {
        synchronized (mLock)
        {
            mNumAbortedIntervals++;
            if (mLog.isDebugEnabled())
            {
                mLog.debug("Aborted Interval (total " + mNumAbortedIntervals + ")");
            }
        }
    }


    /**
     * Counted whether or not timing is on, since mStatsIntervals is not checked here.
     */
    @Override
    public void onMonitorMissedInterval(Monitor monitor)
    {
        synchronized (mLock)
        {
            mNumMissedIntervals++;
            if (mLog.isDebugEnabled())
            {
                mLog.debug("Missed Interval (total " + mNumMissedIntervals + ")");
            }
        }
    }


    @Override
    public void onMonitorStateChange(Monitor monitor, Monitor.State oldState, Monitor.State newState)
    {
        synchronized (mLock)
        {
            if (mStatsIntervals > 0)
            {
                // startup marks the first event after timing is enabled. There is no earlier state
                // to close, so the end-time switch below is skipped.
                boolean startup = false;
                if (mCurrentInterval == null)
                {
                    mCurrentInterval = new MonitorStatsIntervalimpl();
                    startup = true;
                }
                // One timestamp serves as both the old state's end and the new state's start, so
                // consecutive phases leave no gap.
                long currentTime = System.currentTimeMillis();
                if (!startup)
                {
                    switch (oldState)
                    {
                    case WAITING:
                        mCurrentInterval.setWaitingEndTime(currentTime);
                        break;
                    case COLLECTING_QUEUE:
                        mCurrentInterval.setCollectionQueueEndTime(currentTime);
                        break;
                    case COLLECTING:
                        mCurrentInterval.setCollectionEndTime(currentTime);
                        break;
                    case REPORTING_QUEUE:
                        mCurrentInterval.setReportingQueueEndTime(currentTime);
                        break;
                    case REPORTING:
                        mCurrentInterval.setReportingEndTime(currentTime);
                        break;
                    case STOPPING:
                        mCurrentInterval.setStoppingEndTime(currentTime);
                        break;
                    case STOPPED:
                        mCurrentInterval.setStoppedEndTime(currentTime);
                        break;
                    default:
                        break;
                    }
                }

                switch (newState)
                {
                // Entering WAITING closes a cycle. For example, the sequence COLLECTING_QUEUE,
                // COLLECTING, REPORTING_QUEUE, REPORTING, then WAITING stamps the reporting end,
                // adds the interval to the list, logs, and opens a new interval whose waiting
                // start is that same timestamp.
                case WAITING:
                    if (!startup)
                    {
                        mList.add(mCurrentInterval);
                        // Logged after the add so the averages already include the interval just
                        // closed, and before the replacement so the per-interval figures are that
                        // closed cycle's.
                        logStats(currentTime);
                        mCurrentInterval = new MonitorStatsIntervalimpl();
                    }
                    mCurrentInterval.setWaitingStartTime(currentTime);
                    break;
                case COLLECTING_QUEUE:
                    mCurrentInterval.setCollectionQueueStartTime(currentTime);
                    break;
                case COLLECTING:
                    mCurrentInterval.setCollectionStartTime(currentTime);
                    break;
                case REPORTING_QUEUE:
                    mCurrentInterval.setReportingQueueStartTime(currentTime);
                    break;
                case REPORTING:
                    mCurrentInterval.setReportingStartTime(currentTime);
                    break;
                case STOPPING:
                    mCurrentInterval.setStoppingStartTime(currentTime);
                    break;
                case STOPPED:
                    mCurrentInterval.setStoppedStartTime(currentTime);
                    break;
                default:
                    break;
                }
            }
        }
    }


    /**
     * Called only from onMonitorStateChange while the lock is held. Each pair in the message shows
     * the closed interval's figure followed by the rolling average for that phase.
     */
    private void logStats(long currentTime)
    {
        if (mLog.isDebugEnabled())
        {
            mLog.debug(String.format("Total Intervals = %d, Missed Intervals = %d" +
                                     ", Aborted Intervals = %d" +
                                     ", Collection Q Time = %s (%s)" +
                                     ", Collection Time = %s (%s)" +
                                     ", Reporting Q Time = %s (%s)" +
                                     ", Reporting Time = %s (%s)" +
                                     ", Total Time = %s (%s)",
                                     mTotal, 
                                     mNumMissedIntervals, 
                                     mNumAbortedIntervals, 
                                     mCurrentInterval.getCollectionQueueTimeStr(currentTime), 
                                     StatFormatter.DefaultTimeFormatter.format(mList.getCollectionQueueAvg()), 
                                     mCurrentInterval.getCollectionTimeStr(currentTime), 
                                     StatFormatter.DefaultTimeFormatter.format(mList.getCollectionAvg()), 
                                     mCurrentInterval.getReportingQueueTimeStr(currentTime), 
                                     StatFormatter.DefaultTimeFormatter.format(mList.getReportingQueueAvg()), 
                                     mCurrentInterval.getReportingTimeStr(currentTime), 
                                     StatFormatter.DefaultTimeFormatter.format(mList.getReportingAvg()), 
                                     mCurrentInterval.getTotalTimeStr(), 
                                     StatFormatter.DefaultTimeFormatter.format(mList.getTotalAvg())));
        }
    }

}
