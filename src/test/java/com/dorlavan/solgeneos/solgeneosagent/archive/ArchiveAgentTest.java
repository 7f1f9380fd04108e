// The archive agent's daemon lifecycle (init, start, stop, destroy) against the two stand-ins: the nine views at the netprobe.
package com.dorlavan.solgeneos.solgeneosagent.archive;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorlavan.solgeneos.solgeneosagent.StandIns;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ArchiveAgentTest
{
	private static final String ME = "lab-router1_ManEnt.SolaceSampler.SolOS-";

	private static StandIns sStandIns;

	@BeforeClass
	public static void startStandIns() throws Exception
	{
		sStandIns = new StandIns();
		sStandIns.startRouter();
		sStandIns.startNetprobe("lab-router1_ManEnt.SolaceSampler");
		// The archive's file names are computed when its class loads: samples.home must be set first.
		File config = new File(sStandIns.mDir, "config");
		config.mkdirs();
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(new File("config/router.properties").toPath()))
			lines.add(line.startsWith("port=") ? "port=" + sStandIns.mRouterPort : line);
		Files.write(new File(config, "router.properties").toPath(), lines);
		lines.clear();
		for (String line : Files.readAllLines(new File("config/geneos.properties").toPath()))
			lines.add(line.startsWith("serverport=") ? "serverport=" + sStandIns.mNetprobePort
					: line.replaceFirst("PollingRate=\\d+", "PollingRate=1"));
		Files.write(new File(config, "geneos.properties").toPath(), lines);
		System.setProperty("samples.home", sStandIns.mDir.getPath());
	}

	@AfterClass
	public static void stopStandIns() throws Exception
	{
		sStandIns.stop();
	}

	@Test
	public void daemonPublishesAlarmsThenTheOtherViewsAndStops() throws Exception
	{
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		SolGeneosAgent agent = new SolGeneosAgent();
		agent.init(null);
		agent.start();

		String[][] expected = {
				{ "Alarms", "Fibre Channel port 2 link down" },
				{ "MessageVPN", "trading | Up" },
				{ "MessageSpool", "Operational Status | AD-Active" },
				{ "RedundancyStatus", "Message Spool Status, Backup | AD-Standby" },
				{ "ClientStats", "Clients Connected - Compressed = 12" },
				{ "Queues", "orders | trading" },
				{ "TopicEndpoints", "te-prices | trading" },
				{ "NeighborLink", "2 | ny-router1" },
				{ "NeighborStats", "3 | ldn-router1" } };
		for (String[] view : expected)
			assertNotNull(view[0] + " view without " + view[1] + ":\n" + sStandIns.output(),
					sStandIns.waitForView(ME + view[0], view[1], 20000));
		// Two or more rows in the views that list items.
		assertTrue(sStandIns.lastView(ME + "Alarms").contains("Power supply 2 input voltage"));
		assertTrue(sStandIns.lastView(ME + "Queues").contains("audit | default"));
		assertTrue(sStandIns.lastView(ME + "TopicEndpoints").contains("te-alerts | default"));
		assertTrue(sStandIns.lastView(ME + "NeighborLink").contains("1 | lab-router2"));

		// The alarms view holds the others back until it has read the router.
		String output = sStandIns.output();
		int alarms = output.indexOf(ME + "Alarms ===");
		for (String[] view : expected)
			assertTrue(view[0] + " before Alarms", alarms <= output.indexOf(ME + view[0] + " ==="));

		agent.stop();
		agent.destroy();
		// Every thread the daemon started ends.
		long end = System.currentTimeMillis() + 10000;
		List<Thread> left = new ArrayList<Thread>();
		do
		{
			Thread.sleep(200);
			left.clear();
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (!before.contains(t) && !t.isDaemon() && t.isAlive())
					left.add(t);
		}
		while (!left.isEmpty() && System.currentTimeMillis() < end);
		assertTrue("threads left running: " + left, left.isEmpty());
	}
}
