// Tests of the agent's MBeans through the platform MBean server, and of a monitor and view brought by a jar in monitors/.
package com.dorlavan.solgeneos.solgeneosagent.jmx.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorlavan.solgeneos.solgeneosagent.SolGeneosAgent;
import com.dorlavan.solgeneos.solgeneosagent.StandIns;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.management.Attribute;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * NAME_ASCENDING runs test1 to test6 in that order against the one agent that the class setup
 * starts, so each test sees the MBean state the earlier ones left. For example, test3 stops and
 * restarts every monitor after test2 has changed MessageVPNMonitor's settings.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JmxTest
{
	/**
	 * These are key properties that name() puts after the agent's domain to build each MBean's
	 * ObjectName.
	 */
	private static final String AGENT = "service=SolGeneosAgent";
	private static final String APPLIANCE = "service=ApplianceService";
	private static final String NETPROBE = "service=NetProbe(np1)";
	private static final String ALARMS = "monitor=AlarmsMonitor";
	private static final String VPNS = "monitor=MessageVPNMonitor";
	/**
	 * The netprobe output holds this text once for each heartbeat it receives, and heartbeats()
	 * counts how often it occurs.
	 */
	private static final String HEARTBEAT = "heartbeat LabRouter.SolaceSampler";
	/** A monitor publishing a setting of a _user*.properties file, and a view class of its own. */
	private static final String HELLO_MONITOR = "package lab;\n"
			+ "import com.dorlavan.solgeneos.solgeneosagent.UserPropertiesConfig;\n"
			+ "import com.dorlavan.solgeneos.solgeneosagent.monitor.*;\n"
			+ "import java.util.*;\n"
			+ "public class HelloMonitor extends BaseMonitor {\n"
			+ "	protected Monitor.State onCollect() {\n"
			+ "		String greeting = UserPropertiesConfig.getConfig(\"_userJmxTest.properties\").getProperties().getProperty(\"greeting\");\n"
			+ "		for (View view : getViewMap().values()) {\n"
			+ "			view.setTableContent(new Vector<Object>(Arrays.asList(Arrays.asList(\"Key\", \"Value\"),\n"
			+ "					Arrays.asList(\"greeting\", greeting), Arrays.asList(\"view\", view.getClass().getName()))));\n"
			+ "		}\n"
			+ "		return null;\n"
			+ "	}\n"
			+ "}\n";
	/**
	 * HelloView only passes its constructor arguments on to BaseView. HelloMonitor writes the
	 * view's class name into the table, so test6 can see that this class was the one used.
	 */
	private static final String HELLO_VIEW = "package lab;\n"
			+ "import com.dorlavan.solgeneos.solgeneosagent.monitor.*;\n"
			+ "public class HelloView extends BaseView {\n"
			+ "	public HelloView(String alias, Monitor monitor, boolean reset) { super(alias, monitor, reset); }\n"
			+ "}\n";

	/**
	 * The test methods share this one instance, which the setup starts and stopStandIns stops.
	 */
	private static StandIns sStandIns;
	/**
	 * The tests read and write the agent's MBeans through this JVM's platform server, so the agent
	 * registers them in the same JVM that runs the tests.
	 */
	private static final MBeanServer sServer = ManagementFactory.getPlatformMBeanServer();

	@BeforeClass
	public static void startAgentBeforeRouter() throws Exception
	{
		sStandIns = new StandIns();
		sStandIns.startNetprobe("LabRouter.SolaceSampler");
		// The monitor files for AlarmsMonitor and MessageVPNMonitor go in this directory, and the
		// hello files below are added next to them.
		File monitors = sStandIns.monitors("AlarmsMonitor", "MessageVPNMonitor");
		write(new File(monitors, "_userJmxTest.properties"), "greeting=hello from a user file");
		// HelloMonitor samples every second and has one view alias, main, named Hello, with
		// lab.HelloView as its class. test6 finds that view as SolOS-Hello.
		write(new File(monitors, "HelloMonitor.properties"), "monitorClassName=lab.HelloMonitor\nsamplingRate=1\n"
				+ "view.main.viewName=Hello\nview.main.viewClassName=lab.HelloView");
		// The jar goes in the monitors directory, and test6 checks that HelloMonitor was loaded
		// through the agent's monitor class loader.
		buildJar(new File(monitors, "hello.jar"));
		// Started before the router, so the appliance service has been down once.
		sStandIns.startAgent(sStandIns.agentConfig("netprobe.np1.heartbeat=1", "netprobe.np1.replyTimeout=1"), monitors);
		// This runs after startAgent, whose config sets the np1 heartbeat to 1 second. test4
		// relies on that short period to see heartbeats stop and resume within seconds.
		sStandIns.startRouter();
	}

	@AfterClass
	public static void stopStandIns() throws Exception
	{
		sStandIns.stop();
	}

	private static void write(File file, String text) throws Exception
	{
		// The texts written here are plain ASCII, so ISO_8859_1 writes each character as one byte.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Compiles HelloMonitor and HelloView against target/classes into a jar. */
	private static void buildJar(File jar) throws Exception
	{
		// The sources and the compiled classes share this tree, because -d points at src. That
		// puts lab/HelloMonitor.class next to its source, where the jar loop reads it.
		File src = new File(sStandIns.mDir, "src");
		new File(src, "lab").mkdirs();
		write(new File(src, "lab/HelloMonitor.java"), HELLO_MONITOR);
		write(new File(src, "lab/HelloView.java"), HELLO_VIEW);
		// The compiler returns 0 on success, and its null streams mean the standard ones. The
		// classpath target/classes is relative, so this only compiles when the tests run from the
		// project root after the main classes are built.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", "target/classes",
				"-d", src.getPath(), src + "/lab/HelloMonitor.java", src + "/lab/HelloView.java"));
		// The jar is written without a manifest, and it holds just the two class entries added
		// below.
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		for (String name : new String[] { "lab/HelloMonitor.class", "lab/HelloView.class" })
		{
			out.putNextEntry(new JarEntry(name));
			out.write(Files.readAllBytes(new File(src, name).toPath()));
		}
		// Closing the stream writes the jar's central directory. Without it the jar could not be
		// read.
		out.close();
	}

	private static ObjectName name(String key) throws Exception
	{
		// Every MBean of the agent lives in this domain.
		return new ObjectName("com.dorlavan.solgeneos.solgeneosagent:" + key);
	}

	private static Object get(String mbean, String attribute) throws Exception
	{
		return sServer.getAttribute(name(mbean), attribute);
	}

	private static void set(String mbean, String attribute, Object value) throws Exception
	{
		sServer.setAttribute(name(mbean), new Attribute(attribute, value));
	}

	private static void invoke(String mbean, String operation, Object... params) throws Exception
	{
		String[] signature = new String[params.length];
		// Every parameter is declared as an Integer. A call with no arguments gets an empty
		// signature and so reaches a no-argument operation such as resetStats, while
		// setAllStatsIntervals(4) gets a one-Integer signature.
		Arrays.fill(signature, Integer.class.getName());
		sServer.invoke(name(mbean), operation, params, signature);
	}

	private static CompositeData stats(String mbean) throws Exception
	{
		// The stats attribute is an open-type CompositeData whose items are read by name, such as
		// state, timesDown or numIntervals.
		return (CompositeData) get(mbean, "stats");
	}

	private static Object waitForStat(String mbean, String item, Object expected) throws Exception
	{
		// This polls up to 100 times, 100 ms apart, which is about 10 s. It returns the last value
		// even if it never matched, so the caller's assertEquals shows what was actually there.
		for (int i = 0; i < 100 && !expected.equals(stats(mbean).get(item)); i++)
			Thread.sleep(100);
		return stats(mbean).get(item);
	}

	private static long waitForIntervals(String mbean) throws Exception
	{
		// This waits up to about 10 s for a first counted interval. It returns the count, which is
		// 0 if none came.
		for (int i = 0; i < 100 && (Long) stats(mbean).get("numIntervals") == 0; i++)
			Thread.sleep(100);
		return (Long) stats(mbean).get("numIntervals");
	}

	/** Waits until the netprobe prints the line after the first skip characters of its output. */
	private static void waitForOutput(int skip, String line) throws Exception
	{
		// Searching from skip ignores any earlier copy of the line, so only output printed after
		// the caller took the length counts. If the line never appears, the assertion fails with
		// the line as its message.
		for (int i = 0; i < 100 && sStandIns.output().indexOf(line, skip) < 0; i++)
			Thread.sleep(100);
		assertTrue(line, sStandIns.output().indexOf(line, skip) >= 0);
	}

	private static int heartbeats()
	{
		// The -1 limit keeps trailing empty parts, so an occurrence at the very end still counts.
		// For example, "a H b H" split on H gives three parts, which is 2 heartbeats.
		return sStandIns.output().split(HEARTBEAT, -1).length - 1;
	}

	@Test
	public void test1ApplianceServiceHidesCredentialsAndResetsItsStats() throws Exception
	{
		// A TreeSet sorts the names, so the comparison below does not depend on the order that
		// MBeanInfo lists them in. Only ipaddress, port and stats may be readable.
		TreeSet<String> readable = new TreeSet<String>();
		for (MBeanAttributeInfo info : sServer.getMBeanInfo(name(APPLIANCE)).getAttributes())
			if (info.isReadable())
				readable.add(info.getName());
		assertEquals("[ipaddress, port, stats]", readable.toString());
		assertEquals(sStandIns.mRouterPort, get(APPLIANCE, "port"));

		// This waits for the router, started after the agent, to bring the service UP.
		assertEquals("UP", waitForStat(APPLIANCE, "state", "UP"));
		// The single down period comes from the agent starting before the router.
		assertEquals(1L, stats(APPLIANCE).get("timesDown"));
		invoke(APPLIANCE, "resetStats");
		assertEquals(0L, stats(APPLIANCE).get("timesDown"));
	}

	@Test
	public void test2MonitorStopsStartsResetsAndTakesSettings() throws Exception
	{
		// The monitor must have counted intervals first, so that an unchanged count after stop
		// means something.
		waitForIntervals(VPNS);
		invoke(VPNS, "stop");
		assertEquals("STOPPED", waitForStat(VPNS, "state", "STOPPED"));
		Object stopped = stats(VPNS).get("numIntervals");
		// The wait of 1.5 s is longer than the monitor's sampling period, so a monitor that was
		// still running would add intervals.
		Thread.sleep(1500);
		assertEquals(stopped, stats(VPNS).get("numIntervals"));
		invoke(VPNS, "resetStats");
		assertEquals(0L, stats(VPNS).get("numIntervals"));

		// totalAvg appears only after statsIntervals is set to 2 below and the monitor has run
		// intervals again.
		assertFalse(stats(VPNS).containsKey("totalAvg"));
		set(VPNS, "samplingRate", 2);
		set(VPNS, "statsIntervals", 2);
		// Written values read back as Integer, so the expected value is the int 2 and not a long.
		assertEquals(2, get(VPNS, "samplingRate"));
		invoke(VPNS, "start");
		assertTrue(waitForIntervals(VPNS) > 0);
		assertTrue(stats(VPNS).containsKey("totalAvg"));

		// The view must be published before it is deactivated, or no removal line would follow.
		assertNotNull(sStandIns.waitForView("SolOS-MessageVPNs", "trading", 10000));
		// skip marks the output length now, so waitForOutput only matches a removal line printed
		// from here on.
		int skip = sStandIns.output().length();
		set(VPNS, "view.main.active", false);
		waitForOutput(skip, "=== LabRouter.SolaceSampler.SolOS-MessageVPNs removed ===");
		set(VPNS, "view.main.viewName", "VPNs");
		set(VPNS, "view.main.active", true);
		// Reactivating the view after the rename publishes it under the new name, with trading's
		// row showing Up.
		assertNotNull(sStandIns.waitForView("SolOS-VPNs", "trading | Up", 10000));
	}

	@Test
	public void test3AgentStopsResetsAndStartsAllMonitors() throws Exception
	{
		invoke(AGENT, "stopAll");
		invoke(AGENT, "resetAllStats");
		// This one Integer argument reaches every monitor, as the loop below checks with
		// statsIntervals reading 4.
		invoke(AGENT, "setAllStatsIntervals", 4);
		for (String monitor : new String[] { ALARMS, VPNS })
		{
			// The monitor name is the assertion message, so a failure shows which monitor stayed
			// running.
			assertEquals(monitor, "STOPPED", waitForStat(monitor, "state", "STOPPED"));
			assertEquals(monitor, 0L, stats(monitor).get("numIntervals"));
			assertEquals(monitor, 4, get(monitor, "statsIntervals"));
		}
		invoke(AGENT, "startAll");
		// Every monitor must count intervals again after startAll.
		for (String monitor : new String[] { ALARMS, VPNS })
			assertTrue(monitor, waitForIntervals(monitor) > 0);
	}

	@Test
	public void test4NetprobeServiceStopsAndStartsItsHeartbeat() throws Exception
	{
		// A first heartbeat must have been seen, so that stopping it can be observed.
		waitForOutput(0, HEARTBEAT);
		invoke(NETPROBE, "stopHeartbeat");
		// The pause lets a heartbeat already on its way land before the count is taken.
		Thread.sleep(300);
		int stopped = heartbeats();
		// The 2.5 s wait covers more than two periods of the 1-second heartbeat, so a heartbeat
		// still running would add lines.
		Thread.sleep(2500);
		assertEquals(stopped, heartbeats());

		set(NETPROBE, "heartbeat", 2);
		assertEquals(2, get(NETPROBE, "heartbeat"));
		invoke(NETPROBE, "startHeartbeat");
		// This waits up to about 5 s for the first heartbeat at the new period of 2 s.
		for (int i = 0; i < 50 && heartbeats() == stopped; i++)
			Thread.sleep(100);
		assertTrue(heartbeats() > stopped);
	}

	/**
	 * This returns the message of the refusal. fail throws an AssertionError, which the catch does
	 * not take, so an accepted write ends the test before the null return.
	 */
	private static String refusal(String mbean, String attribute, Object value) throws Exception
	{
		try
		{
			set(mbean, attribute, value);
			fail(attribute + "=" + value + " accepted");
		}
		catch (InvalidAttributeValueException e)
		{
			return e.getMessage();
		}
		return null;
	}

	@Test
	public void test5OutOfRangeWritesAreRefused() throws Exception
	{
		// The values are saved first, so the checks at the end can show that no refused write
		// changed anything.
		Object samplingRate = get(ALARMS, "samplingRate");
		Object statsIntervals = get(ALARMS, "statsIntervals");
		Object heartbeat = get(NETPROBE, "heartbeat");
		assertEquals("Property samplingRate must be greater than or equal to 1", refusal(ALARMS, "samplingRate", 0));
		assertEquals("Property statsIntervals must be greater than or equal to 0", refusal(ALARMS, "statsIntervals", -1));
		try
		{
			// An error from an operation arrives wrapped as an MBeanException rather than as an
			// InvalidAttributeValueException, yet it carries the same text as the refused
			// attribute write.
			invoke(AGENT, "setAllStatsIntervals", -1);
			fail("setAllStatsIntervals(-1) accepted");
		}
		catch (MBeanException e)
		{
			assertEquals("Property statsIntervals must be greater than or equal to 0", e.getMessage());
		}
		// 0 and 86401 lie just outside the allowed range of 1 to 86400 seconds.
		assertEquals("Property heartbeat must be between 1 and 86400 seconds", refusal(NETPROBE, "heartbeat", 0));
		assertEquals("Property heartbeat must be between 1 and 86400 seconds", refusal(NETPROBE, "heartbeat", 86401));
		assertEquals(samplingRate, get(ALARMS, "samplingRate"));
		assertEquals(statsIntervals, get(ALARMS, "statsIntervals"));
		assertEquals(heartbeat, get(NETPROBE, "heartbeat"));
	}

	@Test
	public void test6MonitorAndViewFromAJarReadUserProperties() throws Exception
	{
		// This waits for a table that holds the greeting, meaning HelloMonitor has run a
		// collection through its view.
		String view = sStandIns.waitForView("SolOS-Hello", "greeting", 10000);
		// The greeting comes from the _userJmxTest.properties file written in the setup, and the
		// last row shows that lab.HelloView was the view class created.
		assertEquals("Key | Value\ngreeting | hello from a user file\nview | lab.HelloView\n", view);
		// The monitor's class came from the jar through the agent's monitor class loader, not
		// through the test classpath.
		assertSame(SolGeneosAgent.onlyInstance.getMonitorClassLoader(),
				SolGeneosAgent.Monitors.get("HelloMonitor").getClass().getClassLoader());
	}
}
