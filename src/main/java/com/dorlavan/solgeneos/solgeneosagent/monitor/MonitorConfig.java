/*
 * Loads monitor configuration files into a static registry keyed by the monitorClassName value
 * that each file must contain. readConfigDirectory lists candidate file names, load parses and
 * registers one file, and getConfig looks it up later, so load must run first.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Properties;
import java.util.TreeMap;

/**
 *         The container of the monitor configuration.
 *         All properties should get their defaults from 
 *         the config.
 */
public class MonitorConfig {
	private static TreeMap<String, MonitorConfig> Configs = new TreeMap<String, MonitorConfig>();
	
	private String mClassname;
	private File mFile;
	private Properties mProps;
	
	public static MonitorConfig getConfig(String name) {
		MonitorConfig config = Configs.get(name);
		if (config == null) {
			// An unknown name is an error, never a null return.
			throw new IllegalArgumentException("No such Monitor config for \"" + name + "\"");
		}
		return config;
	}
	
	public MonitorConfig(String classname, File file, Properties props) {
		this.mClassname = classname;
		this.mFile = file;
		this.mProps = props;
	}
	
	public String getClassname() {
		return mClassname;
	}
	
	public File getFile() {
		return mFile;
	}
	
	public Properties getProperties() {
		return mProps;
	}
	
	public static MonitorConfig load(File file) throws IOException{
		FileInputStream is = null;
		try {
			is = new FileInputStream(file);
			Properties props = new Properties();
			
			props.load(is);
			
			String classname = props.getProperty(Monitor.MONITOR_CLASS_NAME);
			if (classname == null) {
				// A file without the key is rejected before anything is registered, and the
				// finally block still closes the stream.
				throw new IllegalArgumentException("Missing the manadatory \"" + Monitor.MONITOR_CLASS_NAME + "\" property");
			}
			
			MonitorConfig config = new MonitorConfig(classname, file, props);
			// Replaces any config already registered under this class name.
			Configs.put(config.getClassname(), config);
			return config;
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}
	
	public static String[] readConfigDirectory(File configDir){
		// Returns bare file names rather than paths, and File.list gives null if configDir is not
		// a directory.
		return configDir.list(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				// Example: "queues.properties" is kept, but "_user.properties" and "queues.txt"
				// are skipped.
				return name.endsWith(".properties") && !name.startsWith("_user");
			}
		});
	}
}
