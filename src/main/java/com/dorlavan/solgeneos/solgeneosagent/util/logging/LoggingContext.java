package com.dorlavan.solgeneos.solgeneosagent.util.logging;

import org.apache.commons.logging.Log;

/**
 * Interface for classes that would like to share a common log and have tracable
 * messages.
 */
public interface LoggingContext
{
	public Log getLog();

	/**
	 * Lets messages from classes that share one Log carry their own context.
	 */
	public String formatLog(String msg);
}
