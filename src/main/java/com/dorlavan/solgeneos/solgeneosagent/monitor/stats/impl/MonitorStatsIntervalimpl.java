/*
 * Records start and end timestamps for seven phases of a monitor run: waiting, collection queue,
 * collection, reporting queue, reporting, stopping and stopped. Each phase is a TimeInterval where
 * 0 means unset, so the setters alone move a phase through three states: not run, then running
 * (start set, end still 0), then finished (both set). Readers get the raw times, an elapsed
 * duration measured against a caller-supplied current time while a phase is still open, or
 * formatted text through StatFormatter. getTotalTime and toString combine only the two queue
 * phases and the two running phases, and clone gives a copy whose intervals change independently.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.stats.impl;

import com.dorlavan.solgeneos.solgeneosagent.monitor.stats.MonitorStatsInterval;
import com.dorlavan.solgeneos.solgeneosagent.stats.StatFormatter;

public class MonitorStatsIntervalimpl implements MonitorStatsInterval, Cloneable
{
	/**
	 * Text returned by every getXxxTimeStr method for a phase whose start time was never set.
	 */
	public static String NOT_RUN_STRING = "Not Run";
	
	/**
	 * Holds one phase's start and end, both 0 until set; no check ties the end to the start, so an
	 * end set before the start gives a negative duration.
	 */
	private class TimeInterval
	{
		public long startTime = 0;
		public long endTime = 0;
		
		public boolean wasStarted()
		{
			// A start time of exactly 0 cannot be told apart from never started.
			return startTime != 0;
		}
		
		public boolean isStarted()
		{
			// Setting the end time back to 0 makes a finished interval count as running again.
			return startTime != 0 && endTime == 0;
		}

		public long getTime()
		{
			// Gives a useful value only once both times are set; with the end still 0 the result
			// is the negated start time, which is why getTotalTime checks the state first.
			return endTime - startTime;
		}
		
		public long getTime(long currentTime)
		{
			// Example: start 1000, end 0 and currentTime 1500 give 500; once end is 1300 the
			// result is 300 whatever currentTime is; with start 0 the result is 0.
			if(wasStarted() == false)
			{
				return 0;
			}
			else
			{
				if(isStarted())
				{
					return currentTime - startTime;
				}
				else
				{
					return getTime();
				}
			}
		}

		public String getTimeStr(long currentTime)
		{
			// Follows the same three cases as getTime(long), but a phase never run yields
			// NOT_RUN_STRING rather than a formatted zero.
			if(wasStarted() == false)
			{
				return NOT_RUN_STRING;
			}
			else
			{
				if(isStarted())
				{
					return StatFormatter.DefaultTimeFormatter.format(currentTime - startTime);
				}
				else
				{
					return StatFormatter.DefaultTimeFormatter.format(getTime());
				}
			}
		}

		/** A new interval with the same times. */
		public TimeInterval copy()
		{
			TimeInterval copy = new TimeInterval();
			copy.startTime = startTime;
			copy.endTime = endTime;
			return copy;
		}

		@Override
		public String toString()
		{
			return "(" + startTime + ":" + endTime + ")";
		}
	}
	
	// Waiting queue before execution
	private TimeInterval mWaitingInterval = new TimeInterval();

	// Collection intervals
	private TimeInterval mCollectionQueueInterval = new TimeInterval();
	private TimeInterval mCollectionInterval = new TimeInterval();
	
	// Reporting intervals
	private TimeInterval mReportingQueueInterval = new TimeInterval();
	private TimeInterval mReportingInterval = new TimeInterval();
	
	/**
	 * The stopping and stopped phases are tracked like the others but are left out of getTotalTime
	 * and toString.
	 */
	private TimeInterval mStoppingInterval = new TimeInterval();
	private TimeInterval mStoppedInterval = new TimeInterval();

	// Waiting
	@Override
	public boolean wasWaiting()
	{
		return mWaitingInterval.wasStarted();
	}

	@Override
	public boolean isWaiting()
	{
		return mWaitingInterval.isStarted();
	}
	
	/**
	 * Plain setter with no checks: the caller decides when each phase starts and ends. All times
	 * for one object should come from the same clock so that durations and the
	 * getXxxTime(currentTime) results agree.
	 */
	public void setWaitingStartTime(long start)
	{
		mWaitingInterval.startTime = start;
	}

	public void setWaitingEndTime(long end)
	{
		mWaitingInterval.endTime = end;
	}

	@Override
	public long getWaitingStartTime()
	{
		return mWaitingInterval.startTime;
	}

	@Override
	public long getWaitingEndTime()
	{
		return mWaitingInterval.endTime;
	}

	@Override
	public long getWaitingTime()
	{
		// Returns end minus start with no state check; use getWaitingTime(long) while the phase
		// may still be open.
		return mWaitingInterval.getTime();
	}

	/**
	 * Uses currentTime only while the phase is open; a finished phase returns its fixed duration.
	 */
	@Override
	public long getWaitingTime(long currentTime)
	{
		return mWaitingInterval.getTime(currentTime);
	}

	@Override
	public String getWaitingTimeStr(long currentTime)
	{
		return mWaitingInterval.getTimeStr(currentTime);
	}

	// Collection queue
	public void setCollectionQueueStartTime(long start)
	{
		mCollectionQueueInterval.startTime = start;
	}

	public void setCollectionQueueEndTime(long end)
	{
		mCollectionQueueInterval.endTime = end;
	}

	@Override
	public long getCollectionQueueStartTime()
	{
		return mCollectionQueueInterval.startTime;
	}

	@Override
	public long getCollectionQueueEndTime()
	{
		return mCollectionQueueInterval.endTime;
	}

	@Override
	public boolean wasCollectionQueued()
	{
		return mCollectionQueueInterval.wasStarted();
	}

	@Override
	public boolean isCollectionQueuedRunning()
	{
		// True only between setting the collection queue start and setting its end.
		return mCollectionQueueInterval.isStarted();
	}

	@Override
	public long getCollectionQueueTime()
	{
		// Has the same caveat as getWaitingTime(): before the end is set this is the negated start
		// time.
		return mCollectionQueueInterval.getTime();
	}

	@Override
	public long getCollectionQueueTime(long currentTime)
	{
		return mCollectionQueueInterval.getTime(currentTime);
	}

	@Override
	public String getCollectionQueueTimeStr(long currentTime)
	{
		return mCollectionQueueInterval.getTimeStr(currentTime);
	}

	// Collection running
	public void setCollectionStartTime(long start)
	{
		mCollectionInterval.startTime = start;
	}

	public void setCollectionEndTime(long end)
	{
		mCollectionInterval.endTime = end;
	}

	@Override
	public long getCollectionStartTime()
	{
		return mCollectionInterval.startTime;
	}

	@Override
	public long getCollectionEndTime()
	{
		return mCollectionInterval.endTime;
	}

	@Override
	public boolean wasCollectionRun()
	{
		return mCollectionInterval.wasStarted();
	}

	@Override
	public boolean isCollectionRunning()
	{
		// A collection that has both times set reads false here but still reads true from
		// wasCollectionRun.
		return mCollectionInterval.isStarted();
	}
	
	@Override
	public long getCollectionTime()
	{
		return mCollectionInterval.getTime();
	}

	@Override
	public long getCollectionTime(long currentTime)
	{
		return mCollectionInterval.getTime(currentTime);
	}
	
	@Override
	public String getCollectionTimeStr(long currentTime)
	{
		return mCollectionInterval.getTimeStr(currentTime);
	}
	
	// Reporting queue
	public void setReportingQueueStartTime(long start)
	{
		mReportingQueueInterval.startTime = start;
	}

	public void setReportingQueueEndTime(long end)
	{
		mReportingQueueInterval.endTime = end;
	}
	
	@Override
	public long getReportingQueueStartTime()
	{
		return mReportingQueueInterval.startTime;
	}
	
	@Override
	public long getReportingQueueEndTime()
	{
		return mReportingQueueInterval.endTime;
	}

	@Override
	public boolean wasReportingQueued()
	{
		return mReportingQueueInterval.wasStarted();
	}

	@Override
	public boolean isReportingQueuedRunning()
	{
		return mReportingQueueInterval.isStarted();
	}

	@Override
	public long getReportingQueueTime()
	{
		return mReportingQueueInterval.getTime();
	}

	@Override
	public long getReportingQueueTime(long currentTime)
	{
		return mReportingQueueInterval.getTime(currentTime);
	}

	@Override
	public String getReportingQueueTimeStr(long currentTime)
	{
		return mReportingQueueInterval.getTimeStr(currentTime);
	}

	// Reporting running
	public void setReportingStartTime(long start)
	{
		mReportingInterval.startTime = start;
	}

	public void setReportingEndTime(long end)
	{
		mReportingInterval.endTime = end;
	}
	
	@Override
	public long getReportingStartTime()
	{
		return mReportingInterval.startTime;
	}
	
	@Override
	public long getReportingEndTime()
	{
		return mReportingInterval.endTime;
	}

	@Override
	public boolean wasReportingRun()
	{
		return mReportingInterval.wasStarted();
	}

	@Override
	public boolean isReportingRunning()
	{
		// While this is true, getTotalTime leaves the reporting phase out entirely rather than
		// counting its time so far.
		return mReportingInterval.isStarted();
	}
	
	@Override
	public long getReportingTime()
	{
		return mReportingInterval.getTime();
	}

	@Override
	public long getReportingTime(long currentTime)
	{
		return mReportingInterval.getTime(currentTime);
	}
	
	@Override
	public String getReportingTimeStr(long currentTime)
	{
		return mReportingInterval.getTimeStr(currentTime);
	}
	
	/**
	 * Stopping is tracked like the other phases, so it is true once a stopping start time has been
	 * set, even after it has ended.
	 */
	@Override
	public boolean wasStopping()
	{
		return mStoppingInterval.wasStarted();
	}
	
	@Override
	public boolean isStopping()
	{
		return mStoppingInterval.isStarted();
	}
	
	public void setStoppingStartTime(long start)
	{
		mStoppingInterval.startTime = start;
	}

	public void setStoppingEndTime(long end)
	{
		mStoppingInterval.endTime = end;
	}

	@Override
	public long getStoppingStartTime()
	{
		return mStoppingInterval.startTime;
	}

	@Override
	public long getStoppingEndTime()
	{
		return mStoppingInterval.endTime;
	}

	@Override
	public long getStoppingTime()
	{
		return mStoppingInterval.getTime();
	}

	@Override
	public long getStoppingTime(long currentTime)
	{
		return mStoppingInterval.getTime(currentTime);
	}
	
	@Override
	public String getStoppingTimeStr(long currentTime)
	{
		return mStoppingInterval.getTimeStr(currentTime);
	}

	/**
	 * The stopped phase has its own interval, separate from the stopping phase; either can be set
	 * without the other.
	 */
	@Override
	public boolean wasStopped()
	{
		return mStoppedInterval.wasStarted();
	}
	
	@Override
	public boolean isStopped()
	{
		return mStoppedInterval.isStarted();
	}
	
	public void setStoppedStartTime(long start)
	{
		mStoppedInterval.startTime = start;
	}

	public void setStoppedEndTime(long end)
	{
		mStoppedInterval.endTime = end;
	}

	@Override
	public long getStoppedStartTime()
	{
		return mStoppedInterval.startTime;
	}

	@Override
	public long getStoppedEndTime()
	{
		return mStoppedInterval.endTime;
	}

	@Override
	public long getStoppedTime()
	{
		return mStoppedInterval.getTime();
	}

	@Override
	public long getStoppedTime(long currentTime)
	{
		return mStoppedInterval.getTime(currentTime);
	}
	
	@Override
	public String getStoppedTimeStr(long currentTime)
	{
		return mStoppedInterval.getTimeStr(currentTime);
	}

	// Total time across all steps from start to finish (queue times and running times)
	@Override
	public long getTotalTime()
	{
		// Example: collection queue runs 1000 to 1200 (200) and collection runs 1200 to 1700
		// (500), while reporting queue started at 1700 but has no end and reporting never ran; the
		// total is 700.
		long total = 0;
		// Each phase counts only when it has started and has already ended; open or never-run
		// phases add nothing.
		if(wasCollectionQueued() && isCollectionQueuedRunning() == false)
		{
			total += getCollectionQueueTime();
		}
		if(wasCollectionRun() &&  isCollectionRunning() == false)
		{
			total += getCollectionTime();
		}
		if(wasReportingQueued() &&  isReportingQueuedRunning() == false)
		{
			total += getReportingQueueTime();
		}
		if(wasReportingRun() &&  isReportingRunning() == false)
		{
			total += getReportingTime();
		}
		return total;
	}

	public String getTotalTimeStr()
	{
		// Unlike the per-phase strings, a run with nothing finished formats a zero duration rather
		// than NOT_RUN_STRING.
		return StatFormatter.DefaultTimeFormatter.format(getTotalTime());
	}

	/**
	 * The copy has TimeInterval objects of its own, so times set later on either one leave the
	 * other as it was.
	 */
	@Override
	public Object clone()
	{
		try
		{
			// The seven field replacements must follow super.clone, since they overwrite the
			// interval references that super.clone copied over as-is.
			MonitorStatsIntervalimpl copy = (MonitorStatsIntervalimpl)super.clone();
			copy.mWaitingInterval = mWaitingInterval.copy();
			copy.mCollectionQueueInterval = mCollectionQueueInterval.copy();
			copy.mCollectionInterval = mCollectionInterval.copy();
			copy.mReportingQueueInterval = mReportingQueueInterval.copy();
			copy.mReportingInterval = mReportingInterval.copy();
			copy.mStoppingInterval = mStoppingInterval.copy();
			copy.mStoppedInterval = mStoppedInterval.copy();
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			// Can't occur
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String toString()
	{
		// One timestamp is read and passed to all four phase strings, so open phases are measured
		// against the same instant. In-progress values are meaningful only when the start times
		// were taken in System.currentTimeMillis milliseconds.
		long currentTime = System.currentTimeMillis();
		return String.format(
				"Collection Q Time = %s, Collection Time = %s, Reporting Q Time = %s, Reporting Time = %s, Total Time = %s", 
				getCollectionQueueTimeStr(currentTime), getCollectionTimeStr(currentTime), getReportingQueueTimeStr(currentTime), getReportingTimeStr(currentTime), getTotalTimeStr());
	}
	
}
