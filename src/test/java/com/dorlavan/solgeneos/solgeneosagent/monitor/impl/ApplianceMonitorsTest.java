// Tests of the monitors that read the appliance: the views they publish to the netprobe stand-in, a spool that is not AD-active, and the view settings (a second alias, an inactive view).
package com.dorlavan.solgeneos.solgeneosagent.monitor.impl;

import static com.dorlavan.solgeneos.solgeneosagent.StandIns.assertHas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorlavan.im.IMException;
import com.dorlavan.solgeneos.solgeneosagent.StandIns;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ApplianceMonitorsTest
{
	/**
	 * After the spool leaves AD-Active, the Queues view is only this header line. The same holds
	 * for TOPIC_ENDPOINTS_HEADER and the TopicEndpoints view.
	 */
	private static final String QUEUES_HEADER = "VPN ? Queue Name | VPN | Primary / Backup | Access Type | Messages Spooled"
			+ " | Spool Usage | Bind Count | Ingress Status | Egress Status | Selector\n";
	private static final String TOPIC_ENDPOINTS_HEADER = "VPN ? Topic Endpoint Name | VPN | Primary / Backup"
			+ " | Messages Spooled | Spool Usage | Bind Count | Ingress Status | Egress Status | Selector\n";
	private static StandIns sStandIns;
	/**
	 * This is the router data as it was at the start. The AD-Standby test edits a copy of it and
	 * writes it back afterwards.
	 */
	private static String sRouterData;

	@BeforeClass
	public static void startAgent() throws Exception
	{
		sStandIns = new StandIns();
		// The data is read before the router starts, so it is the unedited file.
		sRouterData = sStandIns.routerData();
		sStandIns.startRouter();
		sStandIns.startNetprobe("LabRouter.SolaceSampler");
		// A view left at the netprobe by an earlier run, which this run's settings set inactive.
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		// The URL uses the netprobe's port on the local host, the same one the agent publishes to.
		config.setServerURL(new URL("http://127.0.0.1:" + sStandIns.mNetprobePort + "/xmlrpc"));
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		// The view OldAlarms is created in group SolOS before the agent starts. The agent
		// therefore finds it present, and since view.old is inactive it has to remove it, which
		// the last test checks.
		client.execute("LabRouter.SolaceSampler.createView", new Object[] { "OldAlarms", "SolOS" });

		// MonitorStatsMonitor is included because published() reads its MonitorStats view to count
		// the intervals of the other monitors.
		File monitors = sStandIns.monitors("AlarmsMonitor", "MessageVPNMonitor", "MessageVPNStatsMonitor", "QueuesMonitor",
				"TopicEndpointMonitor", "MessageVPNBridgeMonitor", "MessageVPNBridgeStatsMonitor", "MessageSpoolMonitor",
				"GlobalClientStatsMonitor", "ServicesMonitor", "SolCacheMonitor", "NeighborLinkMonitor",
				"NeighborStatisticsMonitor", "RedundancyStatusMonitor", "MonitorStatsMonitor");
		// pageSize=2 is smaller than the number of entries these monitors list, for example the
		// seven queues, so their views are only complete if more than one page is read.
		for (String paged : new String[] { "QueuesMonitor", "TopicEndpointMonitor", "MessageVPNBridgeMonitor",
				"MessageVPNBridgeStatsMonitor" })
			append(monitors, paged, "pageSize=2");
		// AlarmsMonitor gets two more aliases: copy publishes a second view named AlarmsCopy, and
		// old names OldAlarms and is inactive.
		append(monitors, "AlarmsMonitor", "view.copy.viewName=AlarmsCopy", "view.old.viewName=OldAlarms", "view.old.active=false");
		sStandIns.startAgent(sStandIns.agentConfig(), monitors);
	}

	@AfterClass
	public static void stopStandIns() throws Exception
	{
		sStandIns.stop();
	}

	private static void append(File dir, String monitor, String... lines) throws Exception
	{
		// APPEND needs the file to exist already, and monitors() wrote it with the monitor's
		// settings.
		Files.write(new File(dir, monitor + ".properties").toPath(), Arrays.asList(lines), StandardOpenOption.APPEND);
	}

	/** The view once it holds the text, after its monitor has run intervals with none aborted. */
	private static String published(String name, String monitor, String text) throws Exception
	{
		// Each caller waits for text from the last row it expects, so the view it gets back is
		// complete.
		String view = sStandIns.waitForView("SolOS-" + name, text, 20000);
		assertNotNull("no " + name + " view with " + text + " at the netprobe:\n" + sStandIns.lastView("SolOS-" + name), view);
		assertNoAbortedIntervals(monitor);
		return view;
	}

	/** Waits for MonitorStats to count two intervals of the monitor, and checks that none was aborted. */
	private static void assertNoAbortedIntervals(String monitor) throws Exception
	{
		// row keeps the last line that matched the monitor. The final error shows it, and it is
		// null if the monitor never appeared.
		List<String> row = null;
		// This polls up to 100 times, 200 ms apart, which is about 20 s.
		for (int i = 0; i < 100; i++)
		{
			String stats = sStandIns.lastView("SolOS-MonitorStats");
			if (stats != null)
			{
				// Columns are found by their header names. The -1 limit keeps empty trailing
				// cells, so the indexes in the header and the row line up.
				List<String> header = Arrays.asList(stats.substring(0, stats.indexOf('\n')).split(" \\| ", -1));
				// Matching on the name followed by " | " keeps another monitor whose name starts
				// with the same text from matching.
				for (String line : stats.split("\n"))
					if (line.startsWith(monitor + " | "))
						row = Arrays.asList(line.split(" \\| ", -1));
				// Two counted intervals mean at least one full interval ran after the view
				// appeared.
				if (row != null && Integer.parseInt(row.get(header.indexOf("numIntervals"))) >= 2)
				{
					assertEquals(monitor + " aborted intervals: " + stats, "0", row.get(header.indexOf("numAbortedIntervals")));
					assertEquals(monitor + " state: " + stats, "Running", row.get(header.indexOf("Status")));
					return;
				}
			}
			Thread.sleep(200);
		}
		throw new AssertionError("MonitorStats never counted two intervals of " + monitor + ": " + row);
	}

	private static int rows(String view)
	{
		// This counts every line after the first. split drops the trailing empty string, so the
		// final newline adds nothing; a header plus four alarm lines gives 4.
		return view.split("\n").length - 1;
	}

	@Test
	public void alarmsListsEveryAlarmNumberedFromOne() throws Exception
	{
		String view = published("Alarms", "AlarmsMonitor", "Identifier | Source | Slot | Alarm");
		assertHas(view, "1 | Power Supply | 0 | Power supply 2 input voltage below threshold",
				"4 | Message Spool | 2 | Message spool usage above 80 percent of quota in VPN trading");
		assertEquals(view, 4, rows(view));
	}

	@Test
	public void messageVpnsGetTheirStatusFromTheirFlags() throws Exception
	{
		// replica is the last row, so waiting for it means all five VPNs are in.
		String view = published("MessageVPNs", "MessageVPNMonitor", "replica");
		assertEquals("Message VPN | Status | Number of Subscriptions | Number of Connections\n" + "default | Up | 412 | 37\n"
				+ "trading | Up | 2950 | 131\n" + "staging | Down | 0 | 0\n" + "legacy | Disabled | 0 | 0\n"
				+ "replica | Unconfigured | 0 | 0\n", view);
	}

	@Test
	public void messageVpnStatsHasOneRowPerVpn() throws Exception
	{
		String view = published("MessageVPNStats", "MessageVPNStatsMonitor", "replica | ");
		assertTrue(view, view.startsWith("Message VPN | Rx Client Messages Total | Rx Client Messages - Control | "));
		assertTrue(view, view.contains("\ntrading | 1328200816 | 1019822 | 461177301 | "));
		assertTrue(view, view.contains("\nstaging | 3574994 | 61797 | "));
		// There is one row for each of the five VPNs: default, trading, staging, legacy and
		// replica.
		assertEquals(view, 5, rows(view));
	}

	@Test
	public void queuesAreReadPageByPageAcrossVpns() throws Exception
	{
		// trading?settlement is the last row, so waiting for it means every page of both VPNs has
		// been read.
		String view = published("Queues", "QueuesMonitor", "trading?settlement");
		assertEquals(QUEUES_HEADER + "default?audit | default | Primary | non-exclusive | 410 | 1 | 2 | Up | Up | No\n"
				+ "default?dead-letters | default | Primary | exclusive | 186 | 0 | 0 | Up | Up | No\n"
				+ "default?notifications | default | Primary | exclusive | 0 | 0 | 1 | Down | Up | No\n"
				+ "trading?fills | trading | Primary | non-exclusive | 0 | 0 | 4 | Up | Up | No\n"
				+ "trading?orders | trading | Primary | exclusive | 1520 | 2 | 1 | Up | Up | No\n"
				+ "trading?risk-feed | trading | Primary | exclusive | 158210 | 18110 | 0 | Up | Up | Yes\n"
				+ "trading?settlement | trading | Primary | exclusive | 3011 | 5 | 1 | Up | Down | No\n", view);
	}

	@Test
	public void topicEndpointsAreReadPageByPageAcrossVpns() throws Exception
	{
		String view = published("TopicEndpoints", "TopicEndpointMonitor", "trading?te-prices");
		assertTrue(view, view.startsWith(TOPIC_ENDPOINTS_HEADER + "default?te-alerts | default | Primary | 12 | 0 | 1 | Up | Up | No\n"));
		assertHas(view, "default?te-logs | default | Primary | 0 | 0 | 0 | Down | Up | No",
				"default?te-metrics | default | Primary | 8841 | 2 | 1 | Up | Down | No",
				"trading?te-archive | trading | Primary | 52011 | 6 | 0 | Up | Up | No",
				"trading?te-news | trading | Primary | 0 | 0 | 1 | Up | Up | Yes");
		// The six rows are te-alerts and the four checked above, plus trading?te-prices, which the
		// test waited for.
		assertEquals(view, 6, rows(view));
	}

	@Test
	public void bridgesAreReadPageByPage() throws Exception
	{
		// The ny-bridge has a backup row and a primary row, and the primary row comes last.
		String view = published("MessageVPNBridges", "MessageVPNBridgeMonitor", "trading?ny-bridge | trading | primary");
		assertTrue(view, view.startsWith("Local Message VPN ? Name | Local Message VPN | Redundancy Type | Remote Message VPN"));
		assertHas(view, "default?ldn-bridge | default | auto | default | ldn-router1 | Enabled | Remote | Ready-InSync | Ready | Bound | 86412",
				"staging?dr-bridge | staging | auto |  |  | Disabled | Local | Shutdown | Shutdown |  | 0",
				"trading?ny-bridge | trading | backup | trading | ny-router2 | Enabled | Local | Ready-InSync | Ready | Bound | 1209588");
		assertEquals(view, 4, rows(view));
	}

	@Test
	public void bridgeStatsAreReadPageByPage() throws Exception
	{
		String view = published("MessageVPNBridgeStats", "MessageVPNBridgeStatsMonitor", "trading?ny-bridge | trading | primary");
		assertHas(view, "default?ldn-bridge | default | auto | 1024157 | 711 | 120332 | 0 | 903114 | 11 | 4532 | 0 | 859064 | 709"
				+ " | 88210 | 0 | 770145 | 9 | 3582 | 0");
		// Only the start of each of these rows is checked. The remaining counters are not
		// compared.
		for (String start : new String[] { "staging?dr-bridge | staging | auto | 0 | ", "trading?ny-bridge | trading | backup | 2188 | ",
				"trading?ny-bridge | trading | primary | 22434434 | " })
			assertTrue(start + " missing from\n" + view, view.contains("\n" + start));
		assertEquals(view, 4, rows(view));
	}

	@Test
	public void messageSpoolListsItsSettingsThenItsStats() throws Exception
	{
		String view = published("MessageSpool", "MessageSpoolMonitor", "Disk Partition Usage - Standby (%)");
		assertTrue(view, view.startsWith("Item | Value\nConfig Status | Enabled (Primary)\n"));
		assertHas(view, "Operational Status | AD-Active", "Datapath Status | Up", "Queue and Topic Endpoint Spools - Queues Used | 7",
				"Messages Spooled - Total | 163337", "Disk Partition Usage - Standby (%) | 21");
	}

	@Test
	public void globalClientStatsHasHeadlinesAndTable() throws Exception
	{
		String view = published("GlobalClientStats", "GlobalClientStatsMonitor", "Egress Discards - Message Spool Egress Discards");
		assertTrue(view, view.startsWith("Clients Connected - Non-compressed = 184\nClients Connected - Compressed = 12\n"));
		assertHas(view, "Clients Connected - MQTT = 4", "Item | Value", "Rx Client Messages Total | 1431920240",
				"Ingress Discards - TTL Exceeded | 41", "Tx Client Byte Rate | 9233202");
	}

	@Test
	public void servicesHasAdminStateHeadlinesAndOneRowPerService() throws Exception
	{
		String view = published("Services", "ServicesMonitor", "mqtt ? trading");
		// SMF and Web-Transport come from the service rows, the others from the service profile.
		assertHas(view, "Admin State - Msg-Backgone = Enabled", "Admin State - MQTT = Shutdown", "Admin State - SMF = Enabled",
				"Admin State - Web-Transport = Shutdown",
				"smf | smf | true | msg-backbone |  | 55555 | Up | 55003 | Up | 55556 | Up | 55443 | Up |  |  |  | ",
				"rest ? trading | rest | true | msg-backbone | trading | 9000 | Up |  |  |  |  | 9443 | Up |  |  |  | ");
		assertTrue(view, view.contains("\nService ? VPN | Service | Configuration Status | VRF | MsgVpn | Port | "));
		// rows() counts every line after the first, so the headline lines and the table's own
		// header line are part of the 11.
		assertEquals(view, 6 + 5, rows(view));
	}

	@Test
	public void solCacheSkipsTheStatsOfInstancesNotAvailableOrNotOk() throws Exception
	{
		String view = published("SolCache", "SolCacheMonitor", "default?instance1");
		assertTrue(view, view.startsWith("VPN ? Instance | VPN | Distributed Cache | Distributed Cache Mgmt Enabled | Cache Cluster"));
		// A skipped instance has an empty cell for each of the 32 stats, as wide as the header.
		String noStats = String.join("", Collections.nCopies(32, " | "));
		assertHas(view, "trading?instance2 | trading | quotes-cache | true | cluster-equities | NotAvail" + noStats,
				"trading?instance3 | trading | quotes-cache | true | cluster-equities | timeout" + noStats);
		// This counts the header's column names. The -1 limit keeps empty trailing ones, so the
		// number matches the cells of a skipped row.
		assertEquals(view, 38, view.substring(0, view.indexOf('\n')).split(" \\| ", -1).length);
		assertTrue(view, view.contains("\ntrading?instance1 | trading | quotes-cache | true | cluster-equities | Up | 18211 | "));
		assertTrue(view, view.contains("\ndefault?instance1 | default | news-cache | false | cluster-news | Up | 2012 | "));
	}

	@Test
	public void neighborLinksAreNumbered() throws Exception
	{
		String view = published("NeighborLinks", "NeighborLinkMonitor", "ldn-router1");
		assertHas(view, "Neighbor | Router Name | IP Address | Data Port | Control Port | State | Link Cost - Configured"
				+ " | Link Cost - Actual | Link Up Time", "1 | lab-router2 | 10.10.1.12 | 55555 | 55556 | Ok | 1 | 1 | 1209600",
				"3 | ldn-router1 | 10.30.1.11 | 55555 | 55556 | Down | 20 | 0 | 0");
		assertEquals(view, 3, rows(view));
	}

	@Test
	public void neighborStatisticsAreNumbered() throws Exception
	{
		String view = published("NeighborStatistics", "NeighborStatisticsMonitor", "ldn-router1");
		assertTrue(view, view.startsWith("Neighbor | Router Name | IP Address | Data Port | Control Port | Total Messages Received"));
		assertTrue(view, view.contains("\n2 | ny-router1 | 10.20.1.11 | 55555 | 55556 | 2726524 | 2692122 | "));
		assertEquals(view, 3, rows(view));
	}

	@Test
	public void redundancyStatusShowsTheRouterAndItsMate() throws Exception
	{
		String view = published("RedundancyStatus", "RedundancyStatusMonitor", "Mate Reported VRRP Priority, Backup");
		assertHas(view, "Item | Value", "Auto Revert | No", "ADB Link Status | Up", "Routing Interface, Primary | 1/1/lag1:1",
				"Routing Interface, Backup | 1/1/lag1:2", "Message Spool Status, Backup | AD-Standby",
				"Mate Reported ADB Status, Backup | 100");
	}

	@Test
	public void queuesAndTopicEndpointsPublishWhatTheyHaveWhenTheSpoolIsNotAdActive() throws Exception
	{
		// The Queues view must be full first, so that the header-only view that follows is a
		// change caused by the edit.
		published("Queues", "QueuesMonitor", "trading?settlement");
		String active = "operationalStatus = AD-Active";
		// This guards that the replace below really changes the data. If the text were missing,
		// the test would pass without a standby spool.
		assertTrue(sRouterData.contains(active));
		sStandIns.writeRouterData(sRouterData.replace(active, "operationalStatus = AD-Standby"));
		try
		{
			// The MessageSpool view showing AD-Standby proves that the monitors have read the
			// edited data.
			assertNotNull(sStandIns.waitForView("SolOS-MessageSpool", "Operational Status | AD-Standby", 20000));
			// This polls up to about 20 s until both views hold only their header.
			for (int i = 0; i < 100 && !(QUEUES_HEADER.equals(sStandIns.lastView("SolOS-Queues"))
					&& TOPIC_ENDPOINTS_HEADER.equals(sStandIns.lastView("SolOS-TopicEndpoints"))); i++)
				Thread.sleep(200);
			assertEquals(QUEUES_HEADER, sStandIns.lastView("SolOS-Queues"));
			assertEquals(TOPIC_ENDPOINTS_HEADER, sStandIns.lastView("SolOS-TopicEndpoints"));
			// Waiting lets more intervals run with the spool on standby before the abort counts
			// are checked.
			Thread.sleep(2000);
			// A standby spool yields empty tables, not aborted intervals.
			assertNoAbortedIntervals("QueuesMonitor");
			assertNoAbortedIntervals("TopicEndpointMonitor");
		}
		finally
		{
			// The original data is written back in finally, so the later tests and the check below
			// see an AD-Active spool again.
			sStandIns.writeRouterData(sRouterData);
		}
		// The rows must come back once the spool is AD-Active again.
		published("Queues", "QueuesMonitor", "trading?settlement");
	}

	@Test
	public void aSpoolNotAdActiveIsFoundInTheCauseChainPastCausesWithoutMessage()
	{
		// The message sits two causes deep, behind a RuntimeException whose message is null, so
		// the search has to walk past causes that have no message.
		Exception inactive = new IMException("request failed", null,
				new RuntimeException(null, new IllegalStateException("Message-spool operational status is not AD-Active")));
		// This chain has the same shape but no message anywhere, so neither monitor may treat it
		// as a spool that is not AD-Active.
		Exception other = new IMException("request failed", null, new RuntimeException(null, new IllegalStateException()));
		assertTrue(new QueuesMonitor().isADNotActiveException(inactive));
		assertTrue(new TopicEndpointMonitor().isADNotActiveException(inactive));
		assertFalse(new QueuesMonitor().isADNotActiveException(other));
		assertFalse(new TopicEndpointMonitor().isADNotActiveException(other));
	}

	@Test
	public void aSecondAliasPublishesASecondViewAndAnInactiveOneIsRemoved() throws Exception
	{
		String copy = published("AlarmsCopy", "AlarmsMonitor", "Identifier | Source | Slot | Alarm");
		assertHas(copy, "1 | Power Supply | 0 | Power supply 2 input voltage below threshold");
		String removed = "=== LabRouter.SolaceSampler.SolOS-OldAlarms removed ===";
		// The call returns the netprobe output as it stood when the removal line was found, or
		// when it gave up after 20 s.
		String output = sStandIns.waitForOutput(removed, 20000);
		assertTrue(output, output.contains(removed));
		// No publish of OldAlarms may follow its removal, because the inactive alias must not
		// bring the view back.
		assertFalse(output, output.substring(output.indexOf(removed)).contains("=== LabRouter.SolaceSampler.SolOS-OldAlarms ==="));
	}
}
