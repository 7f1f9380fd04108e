/*
 * Defines a checked service exception whose four constructors pass the service name, with an
 * optional message and cause, straight to ServiceException, adding no state of its own.
 */
package com.dorlavan.solgeneos.solgeneosagent.service.appliance;

import com.dorlavan.solgeneos.solgeneosagent.service.ServiceException;

public class ApplianceServiceException extends ServiceException {

	private static final long serialVersionUID = -3870321307424795538L;

	public ApplianceServiceException(String serviceName, String message,
			Throwable cause) {
		super(serviceName, message, cause);
	}

	public ApplianceServiceException(String serviceName, String message) {
		super(serviceName, message);
	}

	public ApplianceServiceException(String serviceName, Throwable cause) {
		super(serviceName, cause);
	}

	public ApplianceServiceException(String serviceName) {
		super(serviceName);
	}

}
