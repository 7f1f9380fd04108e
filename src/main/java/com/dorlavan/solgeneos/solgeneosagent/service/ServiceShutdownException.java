package com.dorlavan.solgeneos.solgeneosagent.service;

/**
 * An exception to be thrown when a shutdown service is accessed.
 */
public class ServiceShutdownException extends ServiceException
{
	private static final long serialVersionUID = 7459792355578593455L;

	/**
	 * Constructs a new ServiceShutdownException with the name of the shutdown service,
	 * a message describing the error, and the cause of the exception.
	 * 
	 * @param serviceName the name of the shutdown service.
	 * @param message a message describing the error.
	 * @param cause the cause of the exception being thrown.
	 */
	public ServiceShutdownException(String serviceName, String message, Throwable cause)
	{
		super(serviceName, message, cause);
	}
	
	/**
	 * Constructs a new ServiceShutdownException with the name of the shutdown service and a
	 * message describing the error.
	 * 
	 * @param serviceName the name of the shutdown service.
	 * @param message a message describing the error.
	 */
	public ServiceShutdownException(String serviceName, String message)
	{
		super(serviceName, message);
	}

	/**
	 * Constructs a new ServiceShutdownException with the name of the shutdown service and the
	 * cause of the exception.
	 * 
	 * @param serviceName the name of the shutdown service.
	 * @param cause the cause of the exception being thrown.
	 */
	public ServiceShutdownException(String serviceName, Throwable cause)
	{
		super(serviceName, cause);
	}

	/**
	 * Constructs a new ServiceShutdownException with the name of the shutdown service.
	 * 
	 * @param serviceName the name of the shutdown service.
	 */
	public ServiceShutdownException(String serviceName)
	{
		super(serviceName);
	}

	
	/**
	 * Overrides ServiceException.toString with a fixed " shutdown - " separator.
	 */
	public String toString()
	{
		// Prints "null" when the message or service name is null, unlike the base toString.
		return getServiceName() + " shutdown - " + getMessage();
	}
}
