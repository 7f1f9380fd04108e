/*
 * Reports on the agent's own monitors, one row per monitor. onPreInitialize places this monitor in
 * the self-monitor collecting context, turns auto start off and sets a sampling rate of 10.
 * onCollect walks SolGeneosAgent.Monitors and takes each monitor's property map and a stat
 * snapshot. It lays out name, state, last error, seven configuration properties and eight runtime
 * statistics against the heading array, and the table goes to every active view.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.impl;

import com.dorlavan.common.property.Property;
import com.dorlavan.solgeneos.solgeneosagent.SolGeneosAgent;
import com.dorlavan.solgeneos.solgeneosagent.monitor.BaseMonitor;
import com.dorlavan.solgeneos.solgeneosagent.monitor.Monitor;
import com.dorlavan.solgeneos.solgeneosagent.monitor.View;
import com.dorlavan.solgeneos.solgeneosagent.stats.Stat;
import com.dorlavan.solgeneos.solgeneosagent.stats.StatDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class MonitorStatsMonitor extends BaseMonitor {

	/**
	 * The onCollect loops fix the index layout: 0 name, 1 status, 2 last error, 3 to 9 property
	 * names looked up verbatim, and 10 onward stat names. Adding a configuration heading means
	 * moving the hard-coded loop bounds.
	 */
	private static String[] columnHeadings = { 
		"Monitor", "Status", 
		StatDef.LAST_ERROR_STAT_DEF.getName(),
		/*
		 * Configuration
		 */
		"autoStart", "groupHeader", "managedEntities", "pageSize", "sampler",
		"samplingRate", "statsIntervals", 
		/*
		 *	Statistics 
		 */
		NUM_INTERVALS_STAT_DEF.getName(), 
		NUM_MISSED_INTERVALS_STAT_DEF.getName(),
		NUM_ABORTED_INTERVALS_STAT_DEF.getName(), 
		COLLECTION_Q_AVG_STAT_DEF.getName(), 
		COLLECTION_AVG_STAT_DEF.getName(),
		REPORTING_Q_AVG_STAT_DEF.getName(), 
		REPORTING_AVG_STAT_DEF.getName(), 
		TOTAL_AVG_STAT_DEF.getName() };

	@Override
	public void onPreInitialize() throws Exception {

		/*
		 * Monitor Configuration
		 */

		setCollectingContext(SolGeneosAgent.SelfMonitorCollectingContext);

		setAutoStart(false);
		setSamplingRate(10);
	}
	/**
	 * Returns 1 as this monitor's sampling-rate floor, below the rate of 10 set in
	 * onPreInitialize.
	 */
	@Override
	protected  int getSamplingRateFloor (){
		return 1;
	}

	@Override
	protected Monitor.State onCollect() {

		Vector<Object> tableContent = new Vector<Object>();

		tableContent.addElement(Arrays.asList(columnHeadings));

		Iterator<Monitor> it = SolGeneosAgent.Monitors.values().iterator();

		while (it.hasNext()) {
			Monitor monitor = it.next();

			Map<String, Property<?>> props = monitor.getPropertyMap();
			TreeMap<String, Stat> stats = new TreeMap<String, Stat>();
			// Each monitor gets a new map, so stats from one monitor never carry over into the
			// next monitor's row.
			monitor.getStatSnapshot(stats);

			ArrayList<String> values = new ArrayList<String>();

			values.add(monitor.getName());

			// The state is compared as text with STOPPED: any other state value shows as
			// "Running", and a missing state leaves the cell blank.
			Stat stat = stats.get(StatDef.STATE_STAT_DEF.getName());

			if (stat != null && stat.getValue() != null) {
				if (stat.getValue().equals(Monitor.State.STOPPED.toString())) {
					values.add("Stopped");
				} else {
					values.add("Running");
				}
			} else {
				values.add("");
			}

			stat = stats.get(StatDef.LAST_ERROR_STAT_DEF.getName());
			if (stat != null && stat.getValue() != null) {
				values.add(stat.getValue().toString());
			} else {
				values.add("");
			}

			// Each heading doubles as the property key, so these seven headings must stay exactly
			// equal to the property names.
			for (int j = 3; j <= 9; j++) { // monitor configuration properties
				String heading = columnHeadings[j];
				Property<?> prop = props.get(heading);
				if (prop != null && prop.getValue() != null) {
					values.add(prop.getValue().toString());
				} else {
					values.add("");
				}
			}

			for (int j = 10; j < columnHeadings.length; j++) {// monitor runtime statistics
				String heading = columnHeadings[j];
				stat = stats.get(heading);
				if (stat == null) {
					values.add("");
				} else if (stat.getDef().getFormatter() == null){
					values.add(stat.getValue().toString());					
				} else {
					values.add(stat.getDef().getFormatter().format(stat.getValue()).toString());
				}
			}

			tableContent.addElement(values);
		}
		
		TreeMap<String, View> viewMap = getViewMap();

		if (viewMap != null && viewMap.size() > 0) {
			Iterator<String> viewIt = viewMap.keySet().iterator();

			while (viewIt.hasNext()) {
				View view = viewMap.get(viewIt.next());

				if (view.isActive()) {
					view.setTableContent(tableContent);
				}
			}
		}

		return Monitor.State.REPORTING_QUEUE;
	}
}
