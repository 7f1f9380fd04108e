package com.dorlavan.solgeneos.solgeneosagent.service;

/**
 * A generic service exception.
 */
public class ServiceException extends Exception 
{
	private static final long serialVersionUID = -6693168382654303027L;

	private String mServiceName;
	
	/**
	 * Constructs a new ServiceException with the name of the service.
	 * 
	 * @param serviceName the name of the service.
	 */
	public ServiceException(String serviceName)
	{
		super();
		mServiceName = serviceName;
	}

	/**
	 * Constructs a new ServiceException with the name of the service and a message
	 * describing the error.
	 * 
	 * @param serviceName the name of the service.
	 * @param message a message describing the error.
	 */
	public ServiceException(String serviceName, String message)
	{
		super(message);
		mServiceName = serviceName;
	}

	/**
	 * Constructs a new ServiceException with the name of the service and the
	 * cause of the exception.
	 * 
	 * @param serviceName the name of the service.
	 * @param cause the cause of the exception being thrown.
	 */
	public ServiceException(String serviceName, Throwable cause)
	{
		super(cause);
		mServiceName = serviceName;
	}

	/**
	 * Constructs a new ServiceException with the name of the service, a message
	 * describing the error, and the cause of the exception.
	 * 
	 * @param serviceName the name of the service.
	 * @param message a message describing the error.
	 * @param cause the cause of the exception being thrown.
	 */
	public ServiceException(String serviceName, String message, Throwable cause)
	{
		super(message, cause);
		mServiceName = serviceName;
	}

	/**
	 * Returns the name of the service.
	 * 
	 * @return name of the service.
	 */
	public String getServiceName()
	{
		return mServiceName;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Throwable#toString()
	 */
	@Override
	public String toString() 
	{
		// With no service name, the standard Throwable format is used.
		if (mServiceName == null)
		{
			return super.toString();
		}
		
		StringBuilder bldr = new StringBuilder();
		
		bldr.append(mServiceName);
		// A null message gives just the service name, with no trailing ": ".
		if (getMessage() != null)
		{
			bldr.append(": ");
			bldr.append(getMessage());
		}
		
		return bldr.toString();
	}
}
