// Replacement for the maker's management library: a test of one attribute value, an operand of a filter Expression.
package com.dorlavan.im.attribute;

/**
 * Tests one attribute of a managed object against a value. The value is compared with equals;
 * when the classes differ, their text forms are compared (a DN by its RDN value). An absent
 * attribute or a NullAttributeValue equals only a null value.
 */
public class AttributeFilter
{
	private final AttributeId mAttrId;
	private final Object mValue;
	private final boolean mEqual;

	/**
	 * @param attrId the attribute tested
	 * @param value the value compared with
	 * @param equal true: the attribute must equal the value; false: it must differ from it
	 */
	public AttributeFilter(AttributeId attrId, Object value, boolean equal)
	{
		mAttrId = attrId;
		mValue = value;
		mEqual = equal;
	}

	public AttributeId getAttrId()
	{
		return mAttrId;
	}

	public Object getValue()
	{
		return mValue;
	}

	public boolean isEqual()
	{
		return mEqual;
	}

	/** True if the attribute list passes this test. */
	public boolean matches(AttributeList attributes)
	{
		Attribute a = (attributes == null) ? null : attributes.get(mAttrId);
		Object v = (a == null) ? null : a.getAttrValue();
		if (v instanceof NullAttributeValue) {
			v = null;
		}
		boolean same;
		if (v == null || mValue == null) {
			same = (v == null && mValue == null);
		} else if (v.equals(mValue)) {
			same = true;
		} else {
			same = (v.getClass() != mValue.getClass()) && Attribute.toText(v).equals(Attribute.toText(mValue));
		}
		return same == mEqual;
	}

	@Override
	public String toString()
	{
		return mAttrId + (mEqual ? " == " : " != ") + mValue;
	}
}
