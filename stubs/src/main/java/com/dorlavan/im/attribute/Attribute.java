// Replacement for the maker's management library: one attribute (id and value) of a managed object.
package com.dorlavan.im.attribute;

import com.dorlavan.im.dn.DistinguishedName;

/** An attribute id with its value (typed as AttributeId says, or a NullAttributeValue). */
public final class Attribute
{
	private final AttributeId mAttrId;
	private final Object mAttrValue;

	public Attribute(AttributeId attrId, Object attrValue)
	{
		mAttrId = attrId;
		mAttrValue = attrValue;
	}

	public AttributeId getAttrId()
	{
		return mAttrId;
	}

	public Object getAttrValue()
	{
		return mAttrValue;
	}

	/**
	 * The value as the given class. A value of that class is returned as it is; text converts to
	 * Boolean ("true"/"false") or Integer, and String gives the value's text (a DN's RDN value).
	 * A NullAttributeValue gives null.
	 *
	 * @throws ClassCastException if the value cannot be given as that class
	 */
	public <T> T getAttrValue(Class<T> type)
	{
		Object v = mAttrValue;
		if (v == null || v instanceof NullAttributeValue) {
			return null;
		}
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (type == String.class) {
			return type.cast(toText(v));
		}
		if (v instanceof String) {
			String s = ((String) v).trim();
			if (type == Boolean.class && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) {
				return type.cast(Boolean.valueOf(s));
			}
			if (type == Integer.class) {
				try {
					return type.cast(Integer.valueOf(s));
				} catch (NumberFormatException e) {
					// falls through to the ClassCastException
				}
			}
		}
		throw new ClassCastException("Attribute " + mAttrId + " value '" + v + "' (" + v.getClass().getName()
				+ ") cannot be read as " + type.getName());
	}

	/** The text of a value: "" for null or NullAttributeValue, a DN's RDN value, else toString(). */
	public static String toText(Object value)
	{
		if (value == null || value instanceof NullAttributeValue) {
			return "";
		}
		if (value instanceof DistinguishedName) {
			return ((DistinguishedName) value).getRDNValue().toString();
		}
		return value.toString();
	}

	@Override
	public String toString()
	{
		return mAttrId + "=" + mAttrValue;
	}
}
