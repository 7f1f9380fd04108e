/*
 * Holds one netprobe alias and managed entity pair, and converts between a managedEntities string
 * and an ordered set of such pairs. Parsing splits on commas, then on colons, and trims each side.
 * Formatting joins each alias and entity with a colon and joins pairs with commas, so " np1 :
 * LabRouter, np2:LabRouter" formats back as "np1:LabRouter,np2:LabRouter". Equality and hashing
 * use both fields, so a repeated pair is kept only once in the set.
 */
package com.dorlavan.solgeneos.solgeneosagent;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One (netprobe alias, managed entity) pair of a managedEntities value. The value lists pairs as
 * "alias:entity" separated by commas, e.g. "np1:LabRouter,np2:LabRouter".
 */
public class NetprobeManagedEntityMapping
{
	private final String mNetprobeAlias;
	private final String mManagedEntity;

	public NetprobeManagedEntityMapping(String netprobeAlias, String managedEntity)
	{
		mNetprobeAlias = netprobeAlias;
		mManagedEntity = managedEntity;
	}

	public String getNetprobeAlias()
	{
		return mNetprobeAlias;
	}

	public String getManagedEntity()
	{
		return mManagedEntity;
	}

	/**
	 * Parses a managedEntities value; a pair without both an alias and an entity is refused.
	 */
	public static Set<NetprobeManagedEntityMapping> getNetprobeManagedEntityMappings(String managedEntities)
	{
		// A LinkedHashSet keeps the pairs in input order for getManagedEntities and drops repeats,
		// so "a:b,a:b" yields one mapping.
		Set<NetprobeManagedEntityMapping> mappings = new LinkedHashSet<NetprobeManagedEntityMapping>();
		for (String pair : managedEntities.split(","))
		{
			// String.split drops trailing empty strings, so "np1:" gives one part and "np1:x:y"
			// gives three, and both fail the length check; an empty managedEntities string gives
			// one empty pair and is refused too.
			String[] parts = pair.split(":");
			if (parts.length != 2 || parts[0].trim().length() == 0 || parts[1].trim().length() == 0)
				throw new IllegalArgumentException("\"" + pair.trim() + "\" is not of the form netprobeAlias:managedEntity");
			mappings.add(new NetprobeManagedEntityMapping(parts[0].trim(), parts[1].trim()));
		}
		return mappings;
	}

	public static String getManagedEntities(Set<NetprobeManagedEntityMapping> mappings)
	{
		// A null set gives null, while an empty set gives an empty string.
		if (mappings == null)
			return null;
		StringBuilder bldr = new StringBuilder();
		Iterator<NetprobeManagedEntityMapping> it = mappings.iterator();
		while (it.hasNext())
		{
			NetprobeManagedEntityMapping mapping = it.next();
			bldr.append(mapping.getNetprobeAlias()).append(':').append(mapping.getManagedEntity());
			// The comma is appended only when another pair follows, so the result has no trailing
			// separator.
			if (it.hasNext())
				bldr.append(',');
		}
		return bldr.toString();
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof NetprobeManagedEntityMapping))
			return false;
		NetprobeManagedEntityMapping other = (NetprobeManagedEntityMapping) o;
		return mNetprobeAlias.equals(other.mNetprobeAlias) && mManagedEntity.equals(other.mManagedEntity);
	}

	@Override
	public int hashCode()
	{
		return 31 * mNetprobeAlias.hashCode() + mManagedEntity.hashCode();
	}

	@Override
	public String toString()
	{
		return mNetprobeAlias + ":" + mManagedEntity;
	}
}
