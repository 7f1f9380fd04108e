/*
 * Read-only view of one monitor cycle's timings, split into the phases that MonitorStats stamps on
 * state changes: waiting, collection queue, collection, reporting queue, reporting, stopping and
 * stopped. Each phase exposes the same set of queries. MonitorStatsIntervalList sums the
 * collection, reporting and total durations of these intervals to build its rolling averages.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.stats;

public interface MonitorStatsInterval
{
    /**
     * Each phase follows this pattern of seven queries: two flags, start and end stamps, a
     * duration, a duration taken against a supplied time, and that duration as a string.
     */
    boolean wasWaiting();
    boolean isWaiting();
    long getWaitingStartTime();
    long getWaitingEndTime();
    long getWaitingTime();
    long getWaitingTime(long time);
    String getWaitingTimeStr(long time);

    boolean wasCollectionQueued();
    boolean isCollectionQueuedRunning();
    long getCollectionQueueStartTime();
    long getCollectionQueueEndTime();
    long getCollectionQueueTime();
    long getCollectionQueueTime(long time);
    String getCollectionQueueTimeStr(long time);
    
    boolean wasCollectionRun();
    boolean isCollectionRunning();
    long getCollectionStartTime();
    long getCollectionEndTime();
    long getCollectionTime();
    long getCollectionTime(long time);
    String getCollectionTimeStr(long time);

    boolean wasReportingQueued();
    boolean isReportingQueuedRunning();
    long getReportingQueueStartTime();
    long getReportingQueueEndTime();
    long getReportingQueueTime();
    long getReportingQueueTime(long time);
    String getReportingQueueTimeStr(long time);
    
    boolean wasReportingRun();
    boolean isReportingRunning();
    long getReportingStartTime();
    long getReportingEndTime();
    long getReportingTime();
    long getReportingTime(long time);
    String getReportingTimeStr(long time);

    /**
     * Whole-cycle duration, summed and averaged by MonitorStatsIntervalList alongside the
     * per-phase durations.
     */
    long getTotalTime();

    boolean wasStopping();
    boolean isStopping();
    long getStoppingStartTime();
    long getStoppingEndTime();
    long getStoppingTime();
    long getStoppingTime(long time);
    String getStoppingTimeStr(long time);

    boolean wasStopped();
    boolean isStopped();
    long getStoppedStartTime();
    long getStoppedEndTime();
    long getStoppedTime();
    long getStoppedTime(long time);
    String getStoppedTimeStr(long time);

    Object clone();
}
