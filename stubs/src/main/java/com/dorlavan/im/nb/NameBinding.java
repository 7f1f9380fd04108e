// Replacement for the maker's management library: the name binding of a managed object (its class and naming attributes).
package com.dorlavan.im.nb;

import com.dorlavan.im.attribute.Attribute;
import com.dorlavan.im.attribute.AttributeList;
import com.dorlavan.im.dn.DistinguishedName;

/**
 * Binds one managed object's DN to its class and attributes: the class names what kind of object
 * the DN names, and reverseDN gives back the object's attributes for the DN.
 */
public class NameBinding
{
	private final Class<?> mSubordinateObjectClass;
	private final DistinguishedName mDN;
	private final AttributeList mAttributes;

	public NameBinding(Class<?> subordinateObjectClass, DistinguishedName dn, AttributeList attributes)
	{
		mSubordinateObjectClass = subordinateObjectClass;
		mDN = dn;
		mAttributes = (attributes == null) ? new AttributeList() : attributes;
	}

	/** The class of the named object (a class of com.dorlavan.im.objects.*). */
	public Class<?> getSubordinateObjectClass()
	{
		return mSubordinateObjectClass;
	}

	/**
	 * The attributes of the object this binding names (a copy).
	 *
	 * @throws IllegalArgumentException if dn is not the DN this binding was made for
	 */
	public AttributeList reverseDN(DistinguishedName dn)
	{
		if (!mDN.equals(dn)) {
			throw new IllegalArgumentException("The name binding of " + mDN + " cannot reverse " + dn);
		}
		AttributeList copy = new AttributeList();
		for (Attribute a : mAttributes) {
			copy.add(a.getAttrId(), a.getAttrValue());
		}
		return copy;
	}

	@Override
	public String toString()
	{
		return mSubordinateObjectClass.getSimpleName() + " binding of " + mDN;
	}
}
