package com.dorlavan.solgeneos.solgeneosagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorlavan.solgeneos.solgeneosagent.service.Service;
import com.dorlavan.solgeneos.solgeneosagent.service.appliance.ApplianceService;
import com.dorlavan.solgeneos.solgeneosagent.service.netprobe.NetProbeService;
import com.dorlavan.solgeneos.solgeneosagent.stats.Stat;
import com.dorlavan.solgeneos.solgeneosagent.stats.StatDef;
import com.dorlavan.solgeneos.solgeneosagent.util.CipherToolTest;

import java.lang.management.ManagementFactory;
import java.util.Properties;
import java.util.TreeMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The agent's start against the two stand-ins: its services, a dataview at the netprobe, its MBeans,
 * and the services going down and back up with the stand-ins.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgentTest
{
	private static StandIns sStandIns;

	@BeforeClass
	public static void startAgentBeforeRouter() throws Exception
	{
		sStandIns = new StandIns();
		// The netprobe starts before the agent but the router does not, so test1 can first observe
		// the appliance service down.
		sStandIns.startNetprobe("LabRouter.SolaceSampler");
		String encrypted = CipherToolTest.runPasswordTool("admin");
		// An empty value makes agentConfig remove the key, so the plain password is dropped and
		// only the encrypted form made by the password tool is left for the agent to use.
		sStandIns.startAgent(sStandIns.agentConfig("password=", "encrypted_password=" + encrypted,
				"netprobe.np1.heartbeat=1", "netprobe.np1.replyTimeout=1"),
				sStandIns.monitors("MessageVPNMonitor", "AlarmsMonitor"));
	}

	@AfterClass
	public static void stopStandIns() throws Exception
	{
		sStandIns.stop();
	}

	private static void waitForState(Service.State expected, Service service) throws InterruptedException
	{
		// Polls up to 100 times, 100 ms apart, for about 10 seconds, then asserts, so a timeout
		// fails showing the last state seen.
		for (int i = 0; i < 100 && !expected.equals(stateOf(service)); i++)
			Thread.sleep(100);
		assertEquals(expected.toString(), stateOf(service));
	}

	private static String stateOf(Service service)
	{
		// The state is read as text from the service's stat snapshot, not from getState.
		TreeMap<String, Stat> stats = new TreeMap<String, Stat>();
		service.getStatSnapshot(stats);
		return stats.get(StatDef.STATE_STAT_DEF.getName()).getValue().toString();
	}

	@Test
	public void test1ApplianceServiceComesUpWithTheRouterAndViewsArrive() throws Exception
	{
		// Before the router starts, the appliance service must be down.
		assertEquals(Service.State.DOWN, SolGeneosAgent.ApplianceService.getState());

		sStandIns.startRouter();
		// waitForView returns null if no MessageVPNs view containing trading appears within 20
		// seconds.
		String view = sStandIns.waitForView("SolOS-MessageVPNs", "trading", 20000);
		assertNotNull("no MessageVPNs view at the netprobe", view);
		assertEquals(Service.State.UP, SolGeneosAgent.ApplianceService.getState());
		assertNotNull(sStandIns.waitForView("SolOS-Alarms", "Identifier", 20000));

		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// Each name is appended to the agent's JMX domain; the netprobe service uses the
		// type(name) form that addService also uses for its map key.
		for (String name : new String[] { "service=SolGeneosAgent", "service=ApplianceService", "service=NetProbe(np1)",
				"monitor=MessageVPNMonitor", "monitor=AlarmsMonitor" })
			assertTrue(name, server.isRegistered(new ObjectName("com.dorlavan.solgeneos.solgeneosagent:" + name)));
	}

	@Test
	public void test2NetprobeServiceGoesDownAndReportingResumes() throws Exception
	{
		// The service is fetched before the netprobe process stops, so the same object is watched
		// going down and coming back up.
		NetProbeService netprobe = NetProbeService.getNetProbe("np1");
		sStandIns.stopNetprobe();
		waitForState(Service.State.DOWN, netprobe);

		sStandIns.startNetprobe("LabRouter.SolaceSampler");
		waitForState(Service.State.UP, netprobe);
		assertNotNull(sStandIns.waitForView("SolOS-MessageVPNs", "trading", 20000));
	}

	@Test
	public void test3ApplianceServiceWithoutPasswordIsShutDown() throws Exception
	{
		Properties props = new Properties();
		// Only the address and user are set, so with neither password nor encrypted_password the
		// service shuts down in initialize and stores the reason as its last error stat.
		props.setProperty("ipaddress", "127.0.0.1");
		props.setProperty("username", "admin");
		ApplianceService service = new ApplianceService(props);
		service.initialize();
		assertEquals(Service.State.SHUTDOWN, service.getState());
		TreeMap<String, Stat> stats = new TreeMap<String, Stat>();
		service.getStatSnapshot(stats);
		assertEquals("encrypted_password or password properties were not set, you must have one of them.",
				stats.get(StatDef.LAST_ERROR_STAT_DEF.getName()).getValue());
	}
}
