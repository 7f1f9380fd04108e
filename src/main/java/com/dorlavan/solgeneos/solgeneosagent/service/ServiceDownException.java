package com.dorlavan.solgeneos.solgeneosagent.service;

/**
 * An exception to be thrown if a service is down.
 */
public class ServiceDownException extends ServiceException
{
	private static final long serialVersionUID = 1438055199630060684L;

	/**
	 * Constructs a new ServiceDownException with the name of the down service.
	 * 
	 * @param serviceName the name of the down service
	 */
	public ServiceDownException(String serviceName)
	{
		super(serviceName);
	}

	/**
	 * Constructs a new ServiceDownException with the name of the down service and a
	 * message describing the error.
	 * 
	 * @param serviceName the name of the down service.
	 * @param message a message describing the error.
	 */
	public ServiceDownException(String serviceName, String message)
	{
		super(serviceName, message);
	}

	/**
	 * Constructs a new ServiceDownException with the name of the down service and the
	 * cause of the exception.
	 * 
	 * @param serviceName the name of the down service.
	 * @param cause the cause of the exception being thrown.
	 */
	public ServiceDownException(String serviceName, Throwable cause)
	{
		super(serviceName, cause);
	}

	/**
	 * Constructs a new ServiceDownException with the name of the down service, a
	 * message describing the error, and the cause of the exception.
	 * 
	 * @param serviceName the name of the down service.
	 * @param message a message describing the error.
	 * @param cause the cause of the exception being thrown.
	 */
	public ServiceDownException(String serviceName, String message, Throwable cause)
	{
		super(serviceName, message, cause);
	}
	
	/**
	 * Overrides ServiceException.toString with a fixed " down - " separator.
	 */
	public String toString()
	{
		// Unlike ServiceException, this always prefixes the name, and prints "null" when the
		// message is null.
		return getServiceName() + " down - " + getMessage();
	}
}
