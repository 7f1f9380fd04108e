package com.dorlavan.solgeneos.solgeneosagent.service;

import com.dorlavan.solgeneos.solgeneosagent.PropertyCollection;
import com.dorlavan.solgeneos.solgeneosagent.StatsCollection;

/**
 * A generic Service implementation interface.
 * This interface defines the methods implemented by a service.
 */
public interface Service extends PropertyCollection, StatsCollection
{
	/**
	 * The possible service states.
	 */
	public static enum State { INITIALIZING, DOWN, SHUTDOWN, UP };
	
	/**
	 * Initializes the service.
	 */
	public void initialize();
	
	/**
	 * Returns the name of the service.
	 */
	String getName();
	
	/**
	 * Returns the type of the service.
	 */
	String getType();
	
	/**
	 * Returns the class name of the MBean that will manage the service's JMX functionality.
	 */
	public String getJMXMBeanClassname();
}
