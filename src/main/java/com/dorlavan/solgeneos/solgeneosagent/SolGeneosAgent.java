/*
 * Starts the monitoring agent. The static start method loads a properties file, builds the single
 * instance, initializes it and then runs startAll. onPreInitialize declares the sampler,
 * managedEntities and groupHeader properties; each is fed by a JMX source and by the properties
 * file, and each refuses values with a period. startAll creates the shared execution contexts,
 * registers the agent, the appliance service and one netprobe service per configured alias in the
 * static Services map, and loads user property files and monitor jars from the monitors directory.
 * It then creates, initializes and optionally starts each configured monitor before calling goUp.
 */
package com.dorlavan.solgeneos.solgeneosagent;

import com.dorlavan.common.property.Property;
import com.dorlavan.common.property.PropertySource;
import com.dorlavan.common.property.PropertySourceChangeEvent;
import com.dorlavan.common.property.PropertyVetoException;
import com.dorlavan.common.property.VetoablePropertySourceChangeListener;
import com.dorlavan.common.property.impl.MapPropertySource;
import com.dorlavan.solgeneos.solgeneosagent.context.ExecutionContext;
import com.dorlavan.solgeneos.solgeneosagent.context.impl.ThreadedCollectorContext;
import com.dorlavan.solgeneos.solgeneosagent.context.impl.ThreadedReporterContext;
import com.dorlavan.solgeneos.solgeneosagent.jmx.AgentMBean;
import com.dorlavan.solgeneos.solgeneosagent.monitor.Monitor;
import com.dorlavan.solgeneos.solgeneosagent.monitor.MonitorConfig;
import com.dorlavan.solgeneos.solgeneosagent.service.BaseService;
import com.dorlavan.solgeneos.solgeneosagent.service.Service;
import com.dorlavan.solgeneos.solgeneosagent.service.appliance.ApplianceService;
import com.dorlavan.solgeneos.solgeneosagent.service.netprobe.NetProbeService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The monitoring agent: loads its settings, creates the appliance and netprobe services, creates
 * and starts the monitors configured in the monitors directory, and registers them all as MBeans.
 */
public class SolGeneosAgent extends BaseService
{
	/**
	 * Name and priority of each of the two sources that addAgentProperty attaches to every agent
	 * property.
	 */
	public static final String AGENT_PROPERTIES_SOURCE = "agent properties file";
	public static final int AGENT_PROPERTIES_PRIORITY = 100;
	public static final String AGENT_JMX_SOURCE = "agent jmx";
	public static final int AGENT_JMX_PRIORITY = 90;
	/** System property that lowers the sampling rate floor to 1 second. */
	public static final String DEV_MODE_PROPERTY_NAME = "solgeneosagent.devMode";
	public static final String DEFAULT_CONFIG_FILE = "config/solgeneosagent.properties";
	public static final String DEFAULT_MONITORS_DIR = "monitors";

	/**
	 * Set by start to the instance it creates; nothing here clears it.
	 */
	public static SolGeneosAgent onlyInstance = null;
	/**
	 * Assigned in startAll, and null until then.
	 */
	public static ApplianceService ApplianceService = null;
	/** Initialized monitors keyed by name. */
	public static final Map<String, Monitor> Monitors = new TreeMap<String, Monitor>();
	/** Services keyed by "type(name)", or by name when the type is empty. */
	public static final Map<String, Service> Services = new TreeMap<String, Service>();
	/**
	 * All three contexts are created in startAll, before the appliance service and the monitors,
	 * and stay null until then.
	 */
	public static ExecutionContext DefaultCollectingContext = null;
	public static ExecutionContext DefaultReportingContext = null;
	public static ExecutionContext SelfMonitorCollectingContext = null;

	/** Refuses names with a period, since method names on the netprobe are joined with periods. */
	public static final VetoablePropertySourceChangeListener<String> PeriodInNameVeto = new VetoablePropertySourceChangeListener<String>()
	{
		public void vetoablePropertySourceChanged(PropertySourceChangeEvent<String> event) throws PropertyVetoException
		{
			// A null value passes, so a property can stay unset, as managedEntities does by
			// default.
			if (event.getNewValue() != null && event.getNewValue().indexOf('.') >= 0)
				throw new PropertyVetoException(event, "Value \"" + event.getNewValue() + "\" must not contain a period");
		}
	};

	private Properties mConfigProps;
	private File mMonitorsDir;
	/**
	 * Starts as this class's loader; startAll replaces it with a loader over the monitor jars, so
	 * getMonitorClassLoader returns a different loader before and after startAll.
	 */
	private ClassLoader mMonitorClassLoader = SolGeneosAgent.class.getClassLoader();

	public SolGeneosAgent(Properties configProps, File monitorsDir)
	{
		mConfigProps = configProps;
		mMonitorsDir = monitorsDir;
	}

	@Override
	public String getJMXMBeanClassname()
	{
		return "com.dorlavan.solgeneos.solgeneosagent.jmx.impl.AgentServiceMBeanImpl";
	}

	/**
	 * Adds the parent's sources to the child, so the child's value also comes from the parent's
	 * sources (agent, then monitor, then view).
	 */
	public static void concatStringPropertySources(Property<String> parent, Property<String> child)
	{
		// A null parent leaves the child's sources unchanged.
		if (parent == null)
			return;
		for (PropertySource<String> source : parent.getSources())
			child.addSource(source);
	}

	public MonitorConfig getMonitorConfig(Monitor monitor)
	{
		return MonitorConfig.getConfig(monitor.getClass().getName());
	}

	public ClassLoader getMonitorClassLoader()
	{
		return mMonitorClassLoader;
	}

	public boolean isDevMode()
	{
		// Boolean.getBoolean reads a JVM system property, not mConfigProps, and is true only for
		// the text "true", ignoring case.
		return Boolean.getBoolean(DEV_MODE_PROPERTY_NAME);
	}

	/**
	 * Creates the named MBean class and registers it for the source; a failure is logged.
	 */
	public void register(Object source, String prefix, String mbeanClassName)
	{
		// The MBean class is found by Class.forName through this class's loader, not the monitor
		// loader. Any failure is logged and the registration is skipped, including a class that is
		// not an AgentMBean.
		try
		{
			AgentMBean mbean = (AgentMBean) Class.forName(mbeanClassName).newInstance();
			mbean.register(source, prefix);
		}
		catch (Throwable t)
		{
			if (mLogger.isErrorEnabled())
				mLogger.error("Error registering MBean \"" + prefix + "\" - " + t);
		}
	}

	@Override
	protected void onPreInitialize() throws Exception
	{
		addAgentProperty("sampler", "SolaceSampler");
		addAgentProperty("managedEntities", null);
		addAgentProperty("groupHeader", "SolOS");
	}

	private void addAgentProperty(String name, String defaultValue)
	{
		// The property has the given default, a JMX source with priority 90, and a
		// MapPropertySource that reads the key of the same name from mConfigProps with priority
		// 100.
		Property<String> p = new Property<String>(name, defaultValue, true, new PropertySource[] {
				new PropertySource<String>(AGENT_JMX_SOURCE, AGENT_JMX_PRIORITY, false),
				new MapPropertySource<String>(AGENT_PROPERTIES_SOURCE, name, mConfigProps, AGENT_PROPERTIES_PRIORITY)
		});
		// Every agent property refuses a period; for example, a groupHeader of "Sol.OS" is vetoed.
		p.addVetoableListener(PeriodInNameVeto);
		addProperty(p);
	}

	private static void addService(Service service)
	{
		String type = service.getType();
		// A service of type "X" named "np1" is stored as "X(np1)", and a service with a null or
		// empty type is stored under its name alone. A later service with the same key replaces
		// the earlier one.
		Services.put(type == null || type.length() == 0 ? service.getName() : type + "(" + service.getName() + ")", service);
	}

	/**
	 * Starts the services, then loads, initializes and auto-starts every monitor of the monitors
	 * directory.
	 */
	private void startAll() throws IOException
	{
		// The agent itself is the first entry added to Services.
		addService(this);

		DefaultCollectingContext = new ThreadedCollectorContext("Monitor Collector");
		DefaultReportingContext = new ThreadedReporterContext("Monitor Reporter");
		SelfMonitorCollectingContext = new ThreadedCollectorContext("Self Monitor Collector");

		ApplianceService = new ApplianceService(mConfigProps);
		ApplianceService.initialize();
		addService(ApplianceService);

		// For a key of exactly three dot-separated tokens whose first token is
		// NETPROBE_PROPERTY_PREFIX and whose last token is NETPROBE_IP_ADDRESS_PROPERTY_NAME, the
		// middle token is an alias. Keys with more or fewer tokens are ignored. The TreeSet
		// removes repeats and sorts the aliases, so netprobe services start in alias order.
		TreeSet<String> aliases = new TreeSet<String>();
		Enumeration<?> names = mConfigProps.propertyNames();
		while (names.hasMoreElements())
		{
			String[] tokens = ((String) names.nextElement()).split("\\.");
			if (tokens.length == 3 && tokens[0].equals(NetProbeService.NETPROBE_PROPERTY_PREFIX)
					&& tokens[2].equals(NetProbeService.NETPROBE_IP_ADDRESS_PROPERTY_NAME))
				aliases.add(tokens[1]);
		}
		for (String alias : aliases)
		{
			NetProbeService netprobe = new NetProbeService(alias, mConfigProps);
			netprobe.initialize();
			addService(netprobe);
		}

		String[] userFiles = UserPropertiesConfig.readConfigDirectory(mMonitorsDir);
		// A null listing ends startAll with an IOException; by then the services above already
		// exist and are registered.
		if (userFiles == null)
			throw new IOException("Cannot read the monitors directory " + mMonitorsDir);
		for (String name : userFiles)
			UserPropertiesConfig.load(new File(mMonitorsDir, name));

		ArrayList<URL> jars = new ArrayList<URL>();
		// Every file in the monitors directory whose name ends in .jar goes on the monitor class
		// path. This class's loader is the parent, so monitor classes can resolve the agent's own
		// classes.
		for (File file : mMonitorsDir.listFiles())
			if (file.getName().endsWith(".jar"))
				jars.add(file.toURI().toURL());
		mMonitorClassLoader = new URLClassLoader(jars.toArray(new URL[jars.size()]), SolGeneosAgent.class.getClassLoader());

		// The TreeSet sorts the config file names, so monitors load in name order, and a name
		// listed twice loads once.
		for (String name : new TreeSet<String>(Arrays.asList(MonitorConfig.readConfigDirectory(mMonitorsDir))))
		{
			// Each monitor has its own try block, so a failing file is logged and the rest still
			// load. A monitor whose initialize throws never enters Monitors, but one whose start
			// throws stays in it.
			try
			{
				MonitorConfig config = MonitorConfig.load(new File(mMonitorsDir, name));
				Monitor monitor = (Monitor) mMonitorClassLoader.loadClass(config.getClassname()).newInstance();
				monitor.initialize();
				// A monitor with the same name as an earlier one replaces it in the map.
				Monitors.put(monitor.getName(), monitor);
				if (monitor.isAutoStart())
				{
					monitor.start();
					if (mLogger.isInfoEnabled())
						mLogger.info("Started monitor " + monitor.getName());
				}
			}
			catch (Throwable t)
			{
				if (mLogger.isErrorEnabled())
					mLogger.error("Error loading monitor from " + name + " - " + t, t);
			}
		}
		// Reached even when some monitors failed to load, since those errors are caught above.
		goUp();
	}

	/**
	 * Loads the agent properties file and starts the agent.
	 */
	public static SolGeneosAgent start(File configFile, File monitorsDir) throws IOException
	{
		Properties props = new Properties();
		FileInputStream is = new FileInputStream(configFile);
		try
		{
			props.load(is);
		}
		finally
		{
			// Closed in finally, so the stream is released even when load throws.
			is.close();
		}
		// onlyInstance is set before initialize and startAll, so it is non-null while they run,
		// and it stays set if either throws.
		onlyInstance = new SolGeneosAgent(props, monitorsDir);
		onlyInstance.initialize();
		onlyInstance.startAll();
		return onlyInstance;
	}

	/**
	 * Arguments: [agent properties file [monitors directory]]. Runs until the process is stopped.
	 */
	public static void main(String[] args) throws Exception
	{
		start(new File(args.length > 0 ? args[0] : DEFAULT_CONFIG_FILE), new File(args.length > 1 ? args[1] : DEFAULT_MONITORS_DIR));
		// A thread joining itself waits forever, which keeps main alive while the agent's threads
		// run.
		Thread.currentThread().join();
	}
}
