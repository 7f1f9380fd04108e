// Replacement for the maker's management library: the value of an attribute that is present but has no value.
package com.dorlavan.im.attribute;

/** Marks an attribute the router reports without a value ("(null)" in the router data). */
public final class NullAttributeValue
{
	/** The one instance. */
	public static final NullAttributeValue INSTANCE = new NullAttributeValue();

	private NullAttributeValue()
	{
	}

	@Override
	public String toString()
	{
		return "(null)";
	}
}
