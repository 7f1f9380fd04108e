package com.dorlavan.solgeneos.solgeneosagent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: runs the router and netprobe stand-ins of stubs/ as child processes on free ports,
 * writes the agent's settings for them into a temporary folder, and reads what the netprobe prints.
 */
public class StandIns
{
	public final File mDir;
	public final File mRouterData;
	/**
	 * The OS picks the port for a socket that is closed again before the child process binds it.
	 */
	public final int mRouterPort = freePort();
	public final int mNetprobePort = freePort();
	private Process mRouter;
	private Process mNetprobe;
	private final List<String> mNetprobeLines = new ArrayList<String>();

	public StandIns() throws IOException
	{
		mDir = Files.createTempDirectory("solgeneos").toFile();
		mRouterData = new File(mDir, "router.tree");
		// The tests rewrite this copy, so stubs/router.tree is never changed.
		Files.copy(new File("stubs/router.tree").toPath(), mRouterData.toPath());
	}

	private static int freePort()
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static Process java(String... args) throws IOException
	{
		// Runs the same java and class path as the test, so the stub classes are found.
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	public void startRouter() throws Exception
	{
		mRouter = java("com.dorlavan.stubs.router.RouterStandIn", "" + mRouterPort, "admin", "admin", mRouterData.getPath());
		// Blocks until the router prints its first line, so it has started before this returns.
		new BufferedReader(new InputStreamReader(mRouter.getInputStream())).readLine();
	}

	/** The router data as it is now on disk. */
	public String routerData() throws IOException
	{
		return new String(Files.readAllBytes(mRouterData.toPath()), StandardCharsets.UTF_8);
	}

	/** Replaces the router data in one move, so the router stand-in never serves half a file. */
	public void writeRouterData(String data) throws IOException
	{
		File tmp = new File(mDir, "router.tree.new");
		Files.write(tmp.toPath(), data.getBytes(StandardCharsets.UTF_8));
		// ATOMIC_MOVE needs the temporary file on the same file system, hence its place in mDir.
		Files.move(tmp.toPath(), mRouterData.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	public void stopRouter() throws InterruptedException
	{
		mRouter.destroy();
		mRouter.waitFor();
	}

	/** Starts the netprobe stand-in for the given managedEntity.sampler pairs and collects its output. */
	public void startNetprobe(String... samplers) throws Exception
	{
		List<String> args = new ArrayList<String>(Arrays.asList("com.dorlavan.stubs.netprobe.NetProbeStandIn", "" + mNetprobePort));
		args.addAll(Arrays.asList(samplers));
		mNetprobe = java(args.toArray(new String[args.size()]));
		final BufferedReader reader = new BufferedReader(new InputStreamReader(mNetprobe.getInputStream()));
		// The first line is read here, so startNetprobe returns after the netprobe has printed it.
		// Only later lines are collected.
		reader.readLine();
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					// Ends at end of stream when the process dies. A read error also ends the
					// thread, without notice.
					for (String line; (line = reader.readLine()) != null;)
						synchronized (mNetprobeLines)
						{
							mNetprobeLines.add(line);
						}
				}
				catch (IOException e)
				{
				}
			}
		};
		// A daemon thread, so a netprobe that never closes its output does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	public void stopNetprobe() throws InterruptedException
	{
		mNetprobe.destroy();
		mNetprobe.waitFor();
	}

	public void stop() throws InterruptedException
	{
		// Either process may never have been started.
		if (mRouter != null)
			stopRouter();
		if (mNetprobe != null)
			stopNetprobe();
	}

	/** Every line the netprobe stand-in has printed so far. */
	public String output()
	{
		synchronized (mNetprobeLines)
		{
			return String.join("\n", mNetprobeLines);
		}
	}

	/** The last printed content of the view whose full name ends with the suffix, or null. */
	public String lastView(String suffix)
	{
		synchronized (mNetprobeLines)
		{
			String found = null;
			for (int i = 0; i < mNetprobeLines.size(); i++)
			{
				String line = mNetprobeLines.get(i);
				// A view appears as a "=== <full name> ===" line followed by lines indented two
				// spaces. Each later header replaces found, so the last one wins.
				if (line.startsWith("=== ") && line.endsWith(suffix + " ==="))
				{
					StringBuilder bldr = new StringBuilder();
					for (int j = i + 1; j < mNetprobeLines.size() && mNetprobeLines.get(j).startsWith("  "); j++)
						bldr.append(mNetprobeLines.get(j).substring(2)).append('\n');
					found = bldr.toString();
				}
			}
			return found;
		}
	}

	/** Asserts that the view holds each of the lines. */
	public static void assertHas(String view, String... lines)
	{
		// Each line must end a line of the view: "trading | Up" matches "x trading | Up" but not
		// "trading | Upper".
		for (String line : lines)
			assertTrue(line + " missing from\n" + view, view.contains(line + "\n"));
	}

	/** Waits until the netprobe's output contains the text, and returns the output. */
	public String waitForOutput(String text, long timeoutMs) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!output().contains(text) && System.currentTimeMillis() < end)
			Thread.sleep(200);
		return output();
	}

	/** Waits until the view's last content contains the text, and returns that content. */
	public String waitForView(String suffix, String text, long timeoutMs) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMs;
		String view = lastView(suffix);
		while ((view == null || !view.contains(text)) && System.currentTimeMillis() < end)
		{
			Thread.sleep(200);
			// On timeout, returns the last content seen, which may be null or lack the text.
			view = lastView(suffix);
		}
		return view;
	}

	/** Writes the agent's settings for these stand-ins, with the extra lines appended. */
	public File agentConfig(String... extraLines) throws IOException
	{
		Properties props = new Properties();
		FileInputStream is = new FileInputStream("config/solgeneosagent.properties");
		props.load(is);
		is.close();
		props.setProperty("port", "" + mRouterPort);
		props.setProperty("netprobe.np1.endpoint", "127.0.0.1:" + mNetprobePort);
		for (String line : extraLines)
		{
			// Every extra line needs an '='. The limit of 2 keeps any further '=' inside the
			// value.
			String[] kv = line.split("=", 2);
			// "key=" with nothing after the '=' removes the key instead of setting it empty.
			if (kv[1].length() == 0)
				props.remove(kv[0]);
			else
				props.setProperty(kv[0], kv[1]);
		}
		File file = new File(mDir, "agent.properties");
		FileOutputStream os = new FileOutputStream(file);
		props.store(os, null);
		os.close();
		return file;
	}

	/** Copies the shipped settings of the named monitors into a monitors folder, sampling every second. */
	public File monitors(String... names) throws IOException
	{
		File dir = new File(mDir, "monitors");
		dir.mkdirs();
		for (String name : names)
		{
			List<String> lines = new ArrayList<String>(Files.readAllLines(new File("monitors/" + name + ".properties").toPath()));
			lines.add("samplingRate=1");
			lines.add("autoStart=true");
			Files.write(new File(dir, name + ".properties").toPath(), lines);
		}
		return dir;
	}

	/** Starts the agent in this JVM, in dev mode, on these settings. */
	public SolGeneosAgent startAgent(File config, File monitors) throws IOException
	{
		// Set before start, so the 1-second sampling rate written by monitors is allowed.
		System.setProperty(SolGeneosAgent.DEV_MODE_PROPERTY_NAME, "true");
		return SolGeneosAgent.start(config, monitors);
	}
}
