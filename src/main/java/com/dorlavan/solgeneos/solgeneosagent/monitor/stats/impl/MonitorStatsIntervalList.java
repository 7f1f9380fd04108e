/*
 * Keeps the most recent completed intervals, newest first, up to a fixed capacity. Alongside them
 * it holds running totals and integer averages for the collection queue, collection, reporting
 * queue, reporting and total durations. Totals are updated on each add by adding the new interval
 * and subtracting any evicted one, so the averages never need a rescan of the list.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.stats.impl;

import com.dorlavan.solgeneos.solgeneosagent.monitor.stats.MonitorStatsInterval;

import java.util.LinkedList;
import java.util.List;

public class MonitorStatsIntervalList implements Cloneable
{
    private LinkedList<MonitorStatsInterval> mIntervals         = new LinkedList<MonitorStatsInterval>();

    /**
     * Capacity; MonitorStats only builds a list with a positive value.
     */
    private int                            mNumIntervals       = 0;
    private long                           mCollectionQueueRunningTotal = 0;
    private long                           mCollectionRunningTotal = 0;
    private long                           mReportingQueueRunningTotal = 0;
    private long                           mReportingRunningTotal = 0;
    private long                           mTotalRunningTotal  = 0;
    private int                            mCollectionQueueAvg = 0;
    private int                            mCollectionAvg      = 0;
    private int                            mReportingQueueAvg  = 0;
    private int                            mReportingAvg       = 0;
    private int                            mTotalAvg           = 0;


    public MonitorStatsIntervalList(int numIntervals)
    {
        mNumIntervals = numIntervals;
        mCollectionQueueRunningTotal = 0;
        mCollectionRunningTotal = 0;
        mReportingQueueRunningTotal = 0;
        mReportingRunningTotal = 0;
        mTotalRunningTotal = 0;
        mCollectionQueueAvg = 0;
        mCollectionAvg = 0;
        mReportingQueueAvg = 0;
        mReportingAvg = 0;
        mTotalAvg = 0;
    }


    /**
     * Returns the backing list itself, with the newest interval at index 0.
     */
    public List<MonitorStatsInterval> getIntervals()
    {
        return mIntervals;
    }


    /**
     * Example with capacity 3 and collection times 10, 20, 30: the total is 60 and the average 20.
     * Adding 40 makes four entries, so 10 is evicted from the tail, the total becomes 90 and the
     * average 30.
     */
    public void add(MonitorStatsIntervalimpl interval)
    {
        mIntervals.addFirst(interval);

        mCollectionQueueRunningTotal += interval.getCollectionQueueTime();
        mCollectionRunningTotal += interval.getCollectionTime();
        mReportingQueueRunningTotal += interval.getReportingQueueTime();
        mReportingRunningTotal += interval.getReportingTime();
        mTotalRunningTotal += interval.getTotalTime();

        if (mIntervals.size() > mNumIntervals)
        {
            // Old Interval must be dropped from the list/stats
            MonitorStatsInterval droppedInterval = mIntervals.removeLast();
            mCollectionQueueRunningTotal -= droppedInterval.getCollectionQueueTime();
            mCollectionRunningTotal -= droppedInterval.getCollectionTime();
            mReportingQueueRunningTotal -= droppedInterval.getReportingQueueTime();
            mReportingRunningTotal -= droppedInterval.getReportingTime();
            mTotalRunningTotal -= droppedInterval.getTotalTime();

        }

        // After eviction the size never exceeds a positive capacity, so base is the current count.
        // Dividing a long by this double and casting truncates, so totals of 10 and 11 give an
        // average of 10, not 10.5.
        double base = Math.min(mNumIntervals, mIntervals.size());
        mCollectionQueueAvg = (int)(mCollectionQueueRunningTotal / base);
        mCollectionAvg = (int)(mCollectionRunningTotal / base);
        mReportingQueueAvg = (int)(mReportingQueueRunningTotal / base);
        mReportingAvg = (int)(mReportingRunningTotal / base);
        mTotalAvg = (int)(mTotalRunningTotal / base);
    }


    public int getCollectionQueueAvg()
    {
        return mCollectionQueueAvg;
    }


    public int getCollectionAvg()
    {
        return mCollectionAvg;
    }


    public int getReportingQueueAvg()
    {
        return mReportingQueueAvg;
    }


    public int getReportingAvg()
    {
        return mReportingAvg;
    }


    public int getTotalAvg()
    {
        return mTotalAvg;
    }


    /**
     * Object.clone copies fields shallowly, so the clone shares the same interval list as the
     * original. The catch cannot trigger, because the class implements Cloneable.
     */
    @Override
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
