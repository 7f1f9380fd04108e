// Replacement for the maker's management library: which objects around the base DN a get request covers.
package com.dorlavan.im.request;

/** BASE_OBJECT: the base itself; FIRST_LEVEL_ONLY: its children; WHOLE_SUBTREE: all below it (not the base). */
public enum Scope
{
	BASE_OBJECT,
	FIRST_LEVEL_ONLY,
	WHOLE_SUBTREE
}
