// Replacement for the maker's management library: the answer to a get request.
package com.dorlavan.im.request;

import com.dorlavan.im.objects.ManagedObjectDetails;

import java.util.ArrayList;
import java.util.List;

/** The objects a get request found, in the router's order (paged requests: in page order). */
public class IMGetResponse
{
	private final List<ManagedObjectDetails> mDetails;

	public IMGetResponse(List<ManagedObjectDetails> details)
	{
		mDetails = (details == null) ? new ArrayList<ManagedObjectDetails>() : details;
	}

	/** Never null; empty when nothing matched. */
	public List<ManagedObjectDetails> getManagedObjectDetails()
	{
		return mDetails;
	}
}
