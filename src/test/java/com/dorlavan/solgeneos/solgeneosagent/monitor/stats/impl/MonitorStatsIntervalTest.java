// Tests of a monitor's interval times: a cloned snapshot, and how durations of a day or more are shown.
package com.dorlavan.solgeneos.solgeneosagent.monitor.stats.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MonitorStatsIntervalTest
{
	@Test
	public void aCloneKeepsItsTimesWhileTheOriginalGoesOn()
	{
		MonitorStatsIntervalimpl interval = new MonitorStatsIntervalimpl();
		interval.setCollectionStartTime(1000);
		// The clone is taken while only the start time is set, so the end and reporting times set
		// on the original afterwards must not appear in the snapshot.
		MonitorStatsIntervalimpl snapshot = (MonitorStatsIntervalimpl)interval.clone();
		interval.setCollectionEndTime(4000);
		interval.setReportingStartTime(4000);
		assertTrue(snapshot.isCollectionRunning());
		assertEquals(0, snapshot.getCollectionEndTime());
		assertFalse(snapshot.wasReportingRun());
		// The collection time is the end minus the start: 4000 - 1000 = 3000.
		assertEquals(3000, interval.getCollectionTime());
	}

	@Test
	public void durationsOfADayOrMoreShowTheDaysThenTheTimeOfDay()
	{
		// One hour, two minutes and three seconds in milliseconds: 3723 * 1000 = 3,723,000.
		long hms = (3600 + 2 * 60 + 3) * 1000L;
		long day = 24 * 3600 * 1000L;
		String[] expected = { "01:02:03", "1 days 01:02:03", "2 days 01:02:03", "30 days 01:02:03" };
		int[] days = { 0, 1, 2, 30 };
		for (int i = 0; i < days.length; i++)
		{
			MonitorStatsIntervalimpl interval = new MonitorStatsIntervalimpl();
			interval.setCollectionStartTime(1000);
			// For 2 days, end = 1000 + 2 * 86,400,000 + 3,723,000, which shows as "2 days
			// 01:02:03". With 0 days only "01:02:03" is shown.
			interval.setCollectionEndTime(1000 + days[i] * day + hms);
			assertEquals(expected[i], interval.getCollectionTimeStr(0));
		}
	}
}
