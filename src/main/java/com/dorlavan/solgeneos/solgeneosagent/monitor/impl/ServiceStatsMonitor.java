/*
 * Reports one table row for each service in SolGeneosAgent.Services, showing its state, time in
 * state, last error and times down. The heading names also serve as keys into each service's stat
 * snapshot, so a cell is filled only when the service reports a stat of that exact name. The
 * monitor runs in the self-monitoring collecting context and does not start automatically.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.impl;

import com.dorlavan.solgeneos.solgeneosagent.SolGeneosAgent;
import com.dorlavan.solgeneos.solgeneosagent.monitor.BaseMonitor;
import com.dorlavan.solgeneos.solgeneosagent.monitor.Monitor;
import com.dorlavan.solgeneos.solgeneosagent.monitor.View;
import com.dorlavan.solgeneos.solgeneosagent.service.Service;
import com.dorlavan.solgeneos.solgeneosagent.stats.Stat;
import com.dorlavan.solgeneos.solgeneosagent.stats.StatDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Reports various statistics about collector
 */
public class ServiceStatsMonitor extends BaseMonitor {
	@Override
	public void onPreInitialize() throws Exception {
		// Set in the pre-initialize hook, so the monitor collects in the self-monitoring context
		// and does not auto-start.
		setCollectingContext(SolGeneosAgent.SelfMonitorCollectingContext);
		setAutoStart(false);
	}

	@Override
	protected int getSamplingRateFloor() {
		return 1;
	}
	
	@Override
	protected Monitor.State onCollect() {
		// Every heading after the first is a stat name that is used as a lookup key in the
		// snapshot.
		String[] headings = {
				"Service",
				StatDef.STATE_STAT_DEF.getName(),
				StatDef.TIME_IN_STATE_STAT_DEF.getName(),
				StatDef.LAST_ERROR_STAT_DEF.getName(),
				StatDef.TIMES_DOWN_STAT_DEF.getName()
		};

		Vector<Object> tableContent = new Vector<Object>();
		tableContent.addElement(Arrays.asList(headings));
		
		Iterator<Service> it = SolGeneosAgent.Services.values().iterator();
		while(it.hasNext()) {
			Service service = it.next();

			// A fresh map is used for each service, so stats from one service never fill another
			// service's row.
			TreeMap<String, Stat> stats = new TreeMap<String, Stat>();
			service.getStatSnapshot(stats);
			
			ArrayList<String> values = new ArrayList<String>();
			String serviceName;
			// A service with a null or empty type shows its bare name. Otherwise type and name are
			// combined: type "router" and name "r1" give "router(r1)".
			if (service.getType() == null || service.getType().length() == 0) {
				serviceName = service.getName();
			}
			else {
				serviceName = service.getType() + "(" + service.getName() + ")";
			}

			values.add(serviceName);
			// Starts at 1 because column 0 holds the service name, not a stat.
			for(int j=1; j<headings.length; j++) {
				String heading = headings[j];
				
				Stat stat = stats.get(heading);
				// A stat the service lacks leaves an empty cell. Otherwise the definition's
				// formatter renders the value when one is set, and the value's own toString is
				// used when it is not.
				if (stat == null) {
					values.add("");
				} 
				else if (stat.getDef().getFormatter() == null) {
					values.add(stat.getValue().toString());
				} 
				else {
					values.add(stat.getDef().getFormatter().format(stat.getValue()).toString());
				}
			}
			
			tableContent.addElement(values);
		}
		
		// Every active view receives this same Vector instance, and inactive views keep their
		// earlier content.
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
