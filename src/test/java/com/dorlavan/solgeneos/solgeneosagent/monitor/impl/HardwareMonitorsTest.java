// Tests of the hardware monitors and the two self monitors: the views they publish to the netprobe stand-in, and RedundancyStatusMonitor on a router without an ADB blade.
package com.dorlavan.solgeneos.solgeneosagent.monitor.impl;

import static com.dorlavan.solgeneos.solgeneosagent.StandIns.assertHas;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorlavan.solgeneos.solgeneosagent.StandIns;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HardwareMonitorsTest
{
	/**
	 * This line in the router data marks the ADB blade. The setup blanks it out so the agent
	 * starts on a chassis without one.
	 */
	private static final String ADB_TYPE = "circuitPackType = Assured Delivery Blade";
	private static StandIns sStandIns;
	/** RedundancyStatus as published while the chassis held no ADB blade. */
	private static String sNoAdbRedundancy;

	@BeforeClass
	public static void startAgentOnRouterWithoutAdb() throws Exception
	{
		sStandIns = new StandIns();
		// The file is read as it was shipped, so the setup can write it back unchanged once the
		// no-ADB view has been captured.
		String data = new String(Files.readAllBytes(sStandIns.mRouterData.toPath()), StandardCharsets.UTF_8);
		// This guards that the replace below really removes the blade.
		assertTrue(data.contains(ADB_TYPE));
		writeRouterData(data.replace(ADB_TYPE, "circuitPackType = empty"));
		sStandIns.startRouter();
		sStandIns.startNetprobe("LabRouter.SolaceSampler");
		File monitors = sStandIns.monitors("ApplianceEnvironmentMonitor", "BladeStatusMonitor", "HardwareStatusMonitor",
				"NABStatusMonitor", "RedundancyStatusMonitor");
		// The self monitors start only because their shipped files say autoStart=true; AlarmsMonitor stays stopped.
		shipped(monitors, "MonitorStatsMonitor");
		shipped(monitors, "ServiceStatsMonitor");
		// autoStart=false comes after the shipped lines.
		// monitorStatsListsEveryMonitorWithItsStateAndSettings shows AlarmsMonitor Stopped with
		// autoStart false.
		shipped(monitors, "AlarmsMonitor", "autoStart=false");
		sStandIns.startAgent(sStandIns.agentConfig(), monitors);

		// The view is captured while the blade is missing. Only
		// redundancyStatusLeavesOutAdbRowsWithoutAnAdbBlade looks at this state, and the other
		// tests see the restored blade.
		sNoAdbRedundancy = sStandIns.waitForView("SolOS-RedundancyStatus", "Configuration Status", 20000);
		// The ADB blade comes back; the other monitors read the data anew at each collection.
		writeRouterData(data);
	}

	/** Replaces the router data in one move, so the router stand-in never serves half a file. */
	private static void writeRouterData(String data) throws Exception
	{
		File tmp = new File(sStandIns.mDir, "router.tree.new");
		Files.write(tmp.toPath(), data.getBytes(StandardCharsets.UTF_8));
		// ATOMIC_MOVE swaps the whole file in one step, and REPLACE_EXISTING lets it overwrite the
		// current data.
		Files.move(tmp.toPath(), sStandIns.mRouterData.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/** Copies a shipped monitor file as it is, sampling every second, with the extra lines. */
	private static void shipped(File dir, String name, String... extraLines) throws Exception
	{
		// The path is relative, so the shipped files are read from the monitors directory under
		// the working directory.
		List<String> lines = new ArrayList<String>(Files.readAllLines(new File("monitors/" + name + ".properties").toPath()));
		// samplingRate=1 is added after the shipped lines, which lets views appear within the 20 s
		// waits.
		lines.add("samplingRate=1");
		lines.addAll(Arrays.asList(extraLines));
		Files.write(new File(dir, name + ".properties").toPath(), lines);
	}

	@AfterClass
	public static void stopStandIns() throws Exception
	{
		sStandIns.stop();
	}

	private static String view(String name, String text) throws InterruptedException
	{
		String view = sStandIns.waitForView("SolOS-" + name, text, 20000);
		assertNotNull("no " + name + " view with " + text + " at the netprobe:\n" + sStandIns.lastView("SolOS-" + name), view);
		return view;
	}

	@Test
	public void applianceEnvironmentListsMainboardAndSlotSensorsWithoutPowerSystemAndVoltage() throws Exception
	{
		// Slot 3 is waited for as the last sensor group, so the view is complete.
		String view = view("ApplianceEnvironment", "Slot 3 HBA - Temperature Board");
		assertHas(view, "Item | Value | Unit", "Mainboard - Temperature CPU 1 | 47 | degrees C",
				"Mainboard - Fan Chassis Fan 2 | 5460 | RPM", "Slot 1 NAB - Fan 2 | 4790 | RPM",
				"Slot 2 ADB - Voltage Power Module | 12.01 | V", "Slot 3 HBA - Temperature Board | 39 | degrees C");
		assertFalse(view, view.contains("Power System"));
		assertFalse(view, view.contains("Mainboard - Voltage"));
	}

	@Test
	public void bladeStatusFillsTheAdbAndHbaViews() throws Exception
	{
		// This waits for a late ADB row, so the ADB view is complete before the HBA view is
		// checked.
		String adb = view("ADBStatus", "Power Module Charge Level (%) | 87");
		assertHas(adb, "Item | Value", "Operation State | Ok", "Mate Link Port 2 CRC Errors | 3", "Flash Card State | Ready, Ready");
		assertFalse(adb, adb.contains("Fibre Channel"));

		String hba = view("HBAStatus", "Fibre Channel 2");
		assertHas(hba, "Attached Device State - LUN Number 0 = Up", "Attached Device State - LUN Number 2 = Down",
				"Name | Operational State | Link State | Link Speed | Invalid CRC Count | Invalid Tx Words Count | Link Failure Count"
						+ " | Loss of Signal Count | Loss of Sync Count | Primitive Sequence Protocol Error Count",
				"Fibre Channel 1 | Up | Online | 8Gb | 0 | 12 | 1 | 2 | 4 | 0",
				"Fibre Channel 2 | Down | Linkdown | unknown | 0 | 0 | 6 | 9 | 9 | 1");
		// Each view holds only its own blade's items, so the ADB's Operation State is not in the
		// HBA view.
		assertFalse(hba, hba.contains("Operation State"));
	}

	@Test
	public void hardwareStatusSumsPowerRedundancyAndLeavesOutEmptySlots() throws Exception
	{
		// Slot 2 holds the ADB again, because the blade was restored after setup.
		String view = view("HardwareStatus", "2 | Assured Delivery Blade | ADB-2000-B");
		assertHas(view, "Power Redundancy Configuration = 1+1", "Total Power Supplies for Redundancy = 2",
				"Operational Power Supplies = 2", "Slot | Blade | Product Number",
				"1 | Network Acceleration Blade | NAB-1000-A", "3 | Host Bus Adapter Blade | HBA-3000-A");
		// The empty slot left out by the setup's edit would show the word empty.
		assertFalse(view, view.contains("empty"));
	}

	@Test
	public void nabStatusShowsTheFirstSlotAndLeavesOutEthAndChassisInterfaces() throws Exception
	{
		// The lag row is waited for as the last interface, so all of the interfaces are listed.
		String view = view("NABStatus", "1/1/lag1 |");
		assertHas(view, "Slot = 1", "NAB Buffer Load Factor (%) = 14",
				"1/1/3 | 10G SFP+ | 00:1a:2b:3c:4d:03 | false | false | 0 | 0 | 0 | 0 |  |  |  |  | ",
				"1/1/lag1 | LAG | 00:1a:2b:3c:4d:01 | true | true | 18215056 | 1800321607 | 20320809 | 2016242231 | Active-Backup"
						+ " | 1/1/1,1/1/2 | 1/1/1,1/1/2 | 1/1/1,1/1/2 | 1/1/1");
		assertFalse(view, view.contains("eth"));
		assertFalse(view, view.contains("chassis"));
	}

	@Test
	public void monitorStatsListsEveryMonitorWithItsStateAndSettings() throws Exception
	{
		// This waits until the self monitor that ServiceStats comes from is listed as Running.
		String view = view("MonitorStats", "ServiceStatsMonitor | Running");
		assertTrue(view, view.startsWith("Monitor | Status | lastErrorMsg | autoStart | groupHeader | managedEntities | pageSize"
				+ " | sampler | samplingRate | statsIntervals | numIntervals | numMissedIntervals | numAbortedIntervals"
				+ " | collectingQueueAvg | collectingAvg | reportingQueueAvg | reportingAvg | totalAvg\n"));
		// AlarmsMonitor shows Stopped, autoStart false, samplingRate 1, statsIntervals 0 and
		// numIntervals 0, because it never started.
		assertTrue(view, view.contains("AlarmsMonitor | Stopped |  | false | SolOS | np1:LabRouter | 500 | SolaceSampler | 1 | 0 | 0 | "));
		// Every monitor that autoStarts shows Running, with the samplingRate of 1 and a
		// statsIntervals of 0.
		for (String monitor : new String[] { "ApplianceEnvironmentMonitor", "BladeStatusMonitor", "HardwareStatusMonitor",
				"MonitorStatsMonitor", "NABStatusMonitor", "RedundancyStatusMonitor" })
			assertTrue(monitor + " in\n" + view,
					view.contains(monitor + " | Running |  | true | SolOS | np1:LabRouter | 500 | SolaceSampler | 1 | 0 | "));
	}

	@Test
	public void serviceStatsListsEveryServiceWithItsState() throws Exception
	{
		String view = view("ServiceStats", "SolGeneosAgent | UP");
		assertTrue(view, view.startsWith("Service | state | currentTimeInState | lastErrorMsg | timesDown\n"));
		for (String service : new String[] { "ApplianceService", "NetProbe(np1)", "SolGeneosAgent" })
			assertTrue(service + " in\n" + view, view.contains("\n" + service + " | UP | "));
		// The last row has an empty lastErrorMsg and a timesDown of 0.
		assertTrue(view, view.endsWith(" |  | 0\n"));
	}

	@Test
	public void redundancyStatusLeavesOutAdbRowsWithoutAnAdbBlade() throws Exception
	{
		// The setup left this null if the view never appeared within 20 s.
		assertNotNull("no RedundancyStatus view at the netprobe", sNoAdbRedundancy);
		assertHas(sNoAdbRedundancy, "Item | Value", "Redundancy Status | Up", "Auto Revert | No",
				"VRRP Priority, Backup | 100", "Mate Reported VRRP Priority, Backup | 100");
		// No row may mention ADB, because the blade was missing when this view was captured.
		assertFalse(sNoAdbRedundancy, sNoAdbRedundancy.contains("ADB"));
	}
}
