// Replacement for the maker's management library: class token for managed objects that no caller names by class (root, stats and cache nodes).
package com.dorlavan.im.objects;

/** The class of the root and of objects such as MessageVPNStats that have no class of their own. */
public final class PlainObject
{
	private PlainObject()
	{
	}
}
