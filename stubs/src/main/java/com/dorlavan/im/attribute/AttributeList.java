// Replacement for the maker's management library: the ordered attributes of a managed object or the arguments of an action.
package com.dorlavan.im.attribute;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Attributes by id, iterated in the order they were first added (for router data: file order). */
public class AttributeList implements Iterable<Attribute>
{
	private final Map<AttributeId, Attribute> mAttributes = new LinkedHashMap<AttributeId, Attribute>();

	/** Adds the attribute, or replaces the value of one already present (keeping its place). */
	public void add(AttributeId attrId, Object attrValue)
	{
		if (attrId == null) {
			throw new IllegalArgumentException("An attribute needs an id");
		}
		mAttributes.put(attrId, new Attribute(attrId, attrValue));
	}

	/** The attribute with that id, or null if absent. */
	public Attribute get(AttributeId attrId)
	{
		return mAttributes.get(attrId);
	}

	public int size()
	{
		return mAttributes.size();
	}

	@Override
	public Iterator<Attribute> iterator()
	{
		return mAttributes.values().iterator();
	}

	@Override
	public String toString()
	{
		return mAttributes.values().toString();
	}
}
