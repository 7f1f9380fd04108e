// The archive agent's daemon lifecycle (init, start, stop, start again, destroy) against the two stand-ins: the nine views at the
// netprobe; and views of two routers in one process.
package com.dorlavan.solgeneos.solgeneosagent.archive;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.attribute.AttributeList;
import com.dorlavan.im.dn.DistinguishedName;
import com.dorlavan.im.request.IMAction;
import com.dorlavan.solgeneos.solgeneosagent.StandIns;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ArchiveAgentTest
{
	/**
	 * Prefix of the first managed entity's view names: the entity, the sampler and the SolOS
	 * header, with the view name appended.
	 */
	private static final String ME = "lab-router1_ManEnt.SolaceSampler.SolOS-";
	/**
	 * Prefixes of the two managed entities in the two-router test, in the same order as the
	 * routers there.
	 */
	private static final String[] TWO_MES = { "lab-router2_ManEnt.SolaceSampler.SolOS-", "lab-router3_ManEnt.SolaceSampler.SolOS-" };

	private static StandIns sStandIns;

	@BeforeClass
	public static void startStandIns() throws Exception
	{
		sStandIns = new StandIns();
		// The router and netprobe start before any agent, and the netprobe is given all three
		// managed entities that the two tests use.
		sStandIns.startRouter();
		sStandIns.startNetprobe("lab-router1_ManEnt.SolaceSampler", "lab-router2_ManEnt.SolaceSampler",
				"lab-router3_ManEnt.SolaceSampler");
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
					: line.replaceFirst("PollingRate=\\d+", "PollingRate=1").replaceFirst("watchDogTimeout=\\d+", "watchDogTimeout=4"));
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
		// Threads alive before the agent starts; at the end, any live non-daemon thread outside
		// this set was started during the test.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		// With no import for it, this resolves to the SolGeneosAgent of this archive package,
		// whose lifecycle is init, start, stop and destroy.
		SolGeneosAgent agent = new SolGeneosAgent();
		agent.init(null);
		agent.start();

		// Each row pairs a view name suffix with a line that view's content must hold; each view
		// is waited for up to 20 seconds.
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
		// indexOf finds the first Alarms header, and every other view's first header must come at
		// or after it. Each view was already awaited above, so none gives -1.
		int alarms = output.indexOf(ME + "Alarms ===");
		for (String[] view : expected)
			assertTrue(view[0] + " before Alarms", alarms <= output.indexOf(ME + view[0] + " ==="));

		// Stopped and started again, the same instance goes on: its views read the router once more.
		agent.stop();
		Thread.sleep(2000);
		// Raising the connection count from 131 to 132 makes a fresh read of the router after the
		// restart show up as a changed MessageVPN row.
		sStandIns.writeRouterData(sStandIns.routerData().replace("vpnNumConnections = 131", "vpnNumConnections = 132"));
		agent.start();
		assertNotNull(sStandIns.output(), sStandIns.waitForView(ME + "MessageVPN", "trading | Up | 2950 | 132", 20000));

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

	private static DistinguishedName createRouter(int port) throws Exception
	{
		AttributeList args = new AttributeList();
		args.add(AttributeId.mgmtIPAddress, "127.0.0.1");
		args.add(AttributeId.mgmtPort, port);
		args.add(AttributeId.mgmtUsername, "admin");
		args.add(AttributeId.mgmtPassword, "admin");
		return (DistinguishedName) IMManager.onlyInstance.performAction(
				new IMAction("createRouter", IMManager.onlyInstance.getRootDN(), args)).getActionResult();
	}

	@Test
	public void viewsOfTwoRoutersInOneProcessEachReadTheirOwnRouter() throws Exception
	{
		StandIns other = new StandIns();
		// The second router's data differs from the first: trading becomes equities, ldn-router1
		// becomes tyo-router1, and two statuses change. Each view's content therefore shows which
		// router it read.
		other.writeRouterData(other.routerData().replace("trading", "equities").replace("ldn-router1", "tyo-router1")
				.replace("operationalStatus = AD-Active", "operationalStatus = AD-Standby")
				.replace("msgSpoolStatusSummary = AD-Standby", "msgSpoolStatusSummary = Down"));
		other.startRouter();
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		// The views get an XML-RPC client for the netprobe child's /xmlrpc URL directly.
		config.setServerURL(new URL("http://127.0.0.1:" + sStandIns.mNetprobePort + "/xmlrpc"));
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		// One parent agent, not started here, is shared by the views of both routers.
		SolGeneosAgent parent = new SolGeneosAgent();
		List<Runnable> stops = new ArrayList<Runnable>();
		try
		{
			String[] managedEntities = { "lab-router2_ManEnt", "lab-router3_ManEnt" };
			// Router i pairs with managed entity i: the first router is on the shared router
			// child's port, the second on the other router's port.
			DistinguishedName[] routers = { createRouter(sStandIns.mRouterPort), createRouter(other.mRouterPort) };
			for (int i = 0; i < 2; i++)
			{
				MessageVPNView vpns = new MessageVPNView(parent, client, routers[i], managedEntities[i], "SolaceSampler", "SolOS", 1);
				MessageSpoolView spool = new MessageSpoolView(parent, client, routers[i], managedEntities[i], "SolaceSampler", "SolOS", 2);
				RedundancyStatusView redundancy = new RedundancyStatusView(parent, client, routers[i], managedEntities[i], "SolaceSampler", "SolOS", 3);
				NeighborStatisticsView neighbors = new NeighborStatisticsView(parent, client, routers[i], managedEntities[i], "SolaceSampler", "SolOS", 8);
				vpns.setPollingRate(1000);
				spool.setPollingRate(1000);
				redundancy.setPollingRate(1000);
				neighbors.setPollingRate(1000);
				// Stop handles are collected as the views are built, so the finally block stops
				// every view created even if a later constructor throws.
				stops.addAll(Arrays.<Runnable>asList(vpns::stop, spool::stop, redundancy::stop, neighbors::stop));
			}
			String[][] expected = {
					{ "MessageVPN", "trading | Up", "equities | Up" },
					{ "MessageSpool", "Operational Status | AD-Active", "Operational Status | AD-Standby" },
					{ "RedundancyStatus", "Message Spool Status, Backup | AD-Standby", "Message Spool Status, Backup | Down" },
					{ "NeighborStats", "3 | ldn-router1", "3 | tyo-router1" } };
			// Only the second managed entity's views are awaited, each for the second router's
			// text.
			for (String[] view : expected)
				assertNotNull(view[0] + ":\n" + sStandIns.output(), sStandIns.waitForView(TWO_MES[1] + view[0], view[2], 20000));
			// Polls of the first router's views go on after the second router's views were built.
			Thread.sleep(2500);
			for (String[] view : expected)
			{
				String first = sStandIns.lastView(TWO_MES[0] + view[0]);
				assertTrue(view[0] + ":\n" + first, first.contains(view[1]));
				assertFalse(view[0] + ":\n" + first, first.contains(view[2]));
			}
		}
		finally
		{
			// The views stop before the second router process; the shared router and netprobe stay
			// up until stopStandIns.
			for (Runnable stop : stops)
				stop.run();
			other.stop();
		}
	}
}
