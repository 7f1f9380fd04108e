// Replacement for the maker's management library: the distinguished name (DN) of a managed object.
package com.dorlavan.im.dn;

/**
 * The name of a managed object: the name of its parent plus one RDN value. The root DN has no
 * parent and the RDN value "". Two DNs are equal when their RDN values are equal all the way up.
 */
public final class DistinguishedName
{
	private final DistinguishedName mParent;
	private final String mRdnValue;
	private final int mHash;

	/**
	 * @param parent the parent DN, or null for a root
	 * @param rdnValue the RDN value (null is taken as "")
	 */
	public DistinguishedName(DistinguishedName parent, String rdnValue)
	{
		mParent = parent;
		mRdnValue = (rdnValue == null) ? "" : rdnValue;
		mHash = 31 * ((parent == null) ? 0 : parent.hashCode()) + mRdnValue.hashCode();
	}

	/** The RDN value, a String (for example a VPN name, or "127.0.0.1:8080" for a router). */
	public Object getRDNValue()
	{
		return mRdnValue;
	}

	/** The parent DN, or null for a root. */
	public DistinguishedName getParent()
	{
		return mParent;
	}

	/** True if this DN lies below the given DN (not equal to it). */
	public boolean isDescendantOf(DistinguishedName ancestor)
	{
		for (DistinguishedName dn = mParent; dn != null; dn = dn.mParent) {
			if (dn.equals(ancestor)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) {
			return true;
		}
		if (!(o instanceof DistinguishedName)) {
			return false;
		}
		DistinguishedName other = (DistinguishedName) o;
		if (mHash != other.mHash || !mRdnValue.equals(other.mRdnValue)) {
			return false;
		}
		return (mParent == null) ? other.mParent == null : mParent.equals(other.mParent);
	}

	@Override
	public int hashCode()
	{
		return mHash;
	}

	/** The RDN values below the root joined with " / ", e.g. "127.0.0.1:8080 / vpnA"; the root is "/". */
	@Override
	public String toString()
	{
		if (mParent == null) {
			return "/";
		}
		if (mParent.mParent == null) {
			return mRdnValue;
		}
		return mParent.toString() + " / " + mRdnValue;
	}
}
