// Replacement for the maker's management library: the checked exception of failed get requests and actions.
package com.dorlavan.im;

/**
 * A get request or action that failed: the router could not be reached, refused the credentials,
 * sent data that cannot be read, or the request itself cannot be answered. The message and the
 * messages of all causes are never null.
 */
public class IMException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final transient Object mRequest;

	public IMException(String message, Object request, Throwable cause)
	{
		super((message == null) ? "management request failed" : message, cause);
		mRequest = request;
	}

	public IMException(String message, Object request)
	{
		this(message, request, null);
	}

	/** The IMGetRequest or IMAction that failed (or a text naming it), may be null. */
	public Object getRequest()
	{
		return mRequest;
	}
}
