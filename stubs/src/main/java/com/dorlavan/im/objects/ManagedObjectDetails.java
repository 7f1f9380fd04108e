// Replacement for the maker's management library: one managed object in a get response or action result.
package com.dorlavan.im.objects;

import com.dorlavan.im.attribute.AttributeList;
import com.dorlavan.im.dn.DistinguishedName;
import com.dorlavan.im.nb.NameBinding;

/** A managed object's DN, its attributes (minus any excluded by the request) and its name binding. */
public class ManagedObjectDetails
{
	private final DistinguishedName mInstance;
	private final AttributeList mAttributeList;
	private final NameBinding mNameBinding;

	public ManagedObjectDetails(DistinguishedName instance, AttributeList attributeList, NameBinding nameBinding)
	{
		if (instance == null || attributeList == null || nameBinding == null) {
			throw new IllegalArgumentException("Managed object details need a DN, attributes and a name binding");
		}
		mInstance = instance;
		mAttributeList = attributeList;
		mNameBinding = nameBinding;
	}

	public DistinguishedName getManagedObjectInstance()
	{
		return mInstance;
	}

	public AttributeList getAttributeList()
	{
		return mAttributeList;
	}

	public NameBinding getNameBinding()
	{
		return mNameBinding;
	}

	@Override
	public String toString()
	{
		return mNameBinding.getSubordinateObjectClass().getSimpleName() + " " + mInstance + " " + mAttributeList;
	}
}
