/*
 * Exception type for the netprobe service; each of its four constructors passes the service name
 * and any message or cause straight to ServiceException.
 */
package com.dorlavan.solgeneos.solgeneosagent.service.netprobe;

import com.dorlavan.solgeneos.solgeneosagent.service.ServiceException;

/**
 * Base class for netprobe service exceptions.
 */
public class NetProbeServiceException extends ServiceException {

	/**
	 * A fixed serial version, so serialized instances match as long as the class fields stay the
	 * same.
	 */
	private static final long serialVersionUID = -4998540912505196913L;

	public NetProbeServiceException(final String serviceName, final String message,
			final Throwable cause) {
		super(serviceName, message, cause);
	}

	public NetProbeServiceException(final String serviceName, final String message) {
		super(serviceName, message);
	}

	public NetProbeServiceException(final String serviceName, final Throwable cause) {
		super(serviceName, cause);
	}

	public NetProbeServiceException(final String serviceName) {
		super(serviceName);
	}
}
