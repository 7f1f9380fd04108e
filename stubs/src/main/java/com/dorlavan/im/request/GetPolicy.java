// Replacement for the maker's management library: how much of each object a get request asks for.
package com.dorlavan.im.request;

/** The detail level of a get request; this replacement answers every level with all attributes. */
public enum GetPolicy
{
	MODEL,
	RESOURCE_SUMMARY,
	RESOURCE_DETAIL
}
