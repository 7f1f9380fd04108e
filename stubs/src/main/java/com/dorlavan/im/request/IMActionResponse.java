// Replacement for the maker's management library: the answer to an action.
package com.dorlavan.im.request;

/** The result of an action (a DN for createRouter, a List of ManagedObjectDetails for the Retrieve actions). */
public class IMActionResponse
{
	private final Object mActionResult;
	private final boolean mSuccessful;

	public IMActionResponse(Object actionResult, boolean successful)
	{
		mActionResult = actionResult;
		mSuccessful = successful;
	}

	public Object getActionResult()
	{
		return mActionResult;
	}

	public boolean isSuccessful()
	{
		return mSuccessful;
	}
}
