// Replacement for the maker's management library: a get request (base DN, policy, scope, filter).
package com.dorlavan.im.request;

import com.dorlavan.im.dn.DistinguishedName;

/** Asks for the managed objects in a scope around a base DN that pass a filter. */
public class IMGetRequest
{
	private final DistinguishedName mBaseDN;
	private final GetPolicy mPolicy;
	private final Scope mScope;
	private final Filter mFilter;

	/**
	 * @param baseDN the base object
	 * @param policy the detail level (null: RESOURCE_DETAIL)
	 * @param scope the objects covered (null: BASE_OBJECT)
	 * @param filter the filter, or null for none
	 */
	public IMGetRequest(DistinguishedName baseDN, GetPolicy policy, Scope scope, Filter filter)
	{
		mBaseDN = baseDN;
		mPolicy = (policy == null) ? GetPolicy.RESOURCE_DETAIL : policy;
		mScope = (scope == null) ? Scope.BASE_OBJECT : scope;
		mFilter = filter;
	}

	/** The base object itself, in detail (RESOURCE_DETAIL, BASE_OBJECT). */
	public IMGetRequest(DistinguishedName baseDN, Filter filter)
	{
		this(baseDN, GetPolicy.RESOURCE_DETAIL, Scope.BASE_OBJECT, filter);
	}

	public DistinguishedName getBaseDN()
	{
		return mBaseDN;
	}

	public GetPolicy getPolicy()
	{
		return mPolicy;
	}

	public Scope getScope()
	{
		return mScope;
	}

	public Filter getFilter()
	{
		return mFilter;
	}

	@Override
	public String toString()
	{
		return "get " + mPolicy + " " + mScope + " of " + mBaseDN + (mFilter == null ? "" : " " + mFilter);
	}
}
