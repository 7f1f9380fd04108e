// Replacement for the maker's management library: the paging filter for message VPN bridges.
package com.dorlavan.im.attribute;

import com.dorlavan.common.util.expression.Expression;

/**
 * Pages through message VPN bridges, ordered by local message VPN (localMsgVpn), then name, then
 * redundancy type. The cursor is (lastLocalMsgVpn, lastName, lastRedundancyType); the IM moves it
 * on with each page it reads, whether the filter is a get request's filter or the
 * vpnBridgePageFilter argument of the RetrieveMessageVPNBridgeSummaryStats action.
 */
public class VpnBridgePagingFilter extends PagingFilter
{
	private static final AttributeId[] KEY = { AttributeId.localMsgVpn, AttributeId.name, AttributeId.redundancyType };

	private String mLastName;
	private String mLastLocalMsgVpn;
	private String mLastRedundancyType;
	private final String mNamePattern;
	private final String mLocalMsgVpnPattern;
	private final String mRedundancyTypePattern;

	/**
	 * @param objectClass the class of objects (MessageVPNBridge.class)
	 * @param expression further attribute tests, or null
	 * @param pageSize bridges per page (0 or less: all in one page)
	 * @param lastName cursor: name of the last bridge already read (null at the start)
	 * @param lastId position of the last bridge already read, from 0; -1 to start at the beginning
	 * @param lastLocalMsgVpn cursor: local VPN of the last bridge already read (null at the start)
	 * @param lastRedundancyType cursor: redundancy type of the last bridge already read (null at the start)
	 * @param namePattern only bridge names matching it ("*" = any text); null for all
	 * @param localMsgVpnPattern only bridges of local VPNs matching it; null for all
	 * @param redundancyTypePattern only bridges of redundancy types matching it; null for all
	 */
	public VpnBridgePagingFilter(Class<?> objectClass, Expression expression, int pageSize, String lastName, int lastId,
			String lastLocalMsgVpn, String lastRedundancyType, String namePattern, String localMsgVpnPattern,
			String redundancyTypePattern)
	{
		super(objectClass, expression, pageSize, lastId);
		mLastName = lastName;
		mLastLocalMsgVpn = lastLocalMsgVpn;
		mLastRedundancyType = lastRedundancyType;
		mNamePattern = namePattern;
		mLocalMsgVpnPattern = localMsgVpnPattern;
		mRedundancyTypePattern = redundancyTypePattern;
	}

	/** The same without an expression and without a redundancy type pattern. */
	public VpnBridgePagingFilter(Class<?> objectClass, int pageSize, String lastName, int lastId,
			String lastLocalMsgVpn, String lastRedundancyType, String namePattern, String localMsgVpnPattern)
	{
		this(objectClass, null, pageSize, lastName, lastId, lastLocalMsgVpn, lastRedundancyType, namePattern,
				localMsgVpnPattern, null);
	}

	public synchronized String getLastName()
	{
		return mLastName;
	}

	public synchronized String getLastLocalMsgVpn()
	{
		return mLastLocalMsgVpn;
	}

	public synchronized String getLastRedundancyType()
	{
		return mLastRedundancyType;
	}

	public int getLastId()
	{
		return (int) getLastIdValue();
	}

	@Override
	protected AttributeId[] getKeyAttributes()
	{
		return KEY;
	}

	@Override
	protected String[] getCursor()
	{
		return new String[] { nullToEmpty(mLastLocalMsgVpn), nullToEmpty(mLastName), nullToEmpty(mLastRedundancyType) };
	}

	@Override
	protected void setCursor(String[] key)
	{
		mLastLocalMsgVpn = key[0];
		mLastName = key[1];
		mLastRedundancyType = key[2];
	}

	@Override
	protected boolean matchesPatterns(AttributeList attributes)
	{
		return matchesPattern(mNamePattern, attributes.get(AttributeId.name))
				&& matchesPattern(mLocalMsgVpnPattern, attributes.get(AttributeId.localMsgVpn))
				&& matchesPattern(mRedundancyTypePattern, attributes.get(AttributeId.redundancyType));
	}

	@Override
	public String toString()
	{
		return super.toString() + " page " + getPageSize() + " after " + mLastLocalMsgVpn + "/" + mLastName + "/"
				+ mLastRedundancyType + " (#" + getLastIdValue() + ", last count " + getCount() + ")";
	}
}
