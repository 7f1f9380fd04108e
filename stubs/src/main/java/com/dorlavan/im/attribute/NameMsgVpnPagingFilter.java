// Replacement for the maker's management library: the paging filter for per-VPN named objects (queues, topic endpoints).
package com.dorlavan.im.attribute;

import com.dorlavan.common.util.expression.Expression;

/**
 * Pages through objects that have a name and a message VPN (msgVpn), ordered by VPN then name.
 * The cursor is (lastMsgVpn, lastName); the IM moves it on with each page it reads.
 */
public class NameMsgVpnPagingFilter extends PagingFilter
{
	private static final AttributeId[] KEY = { AttributeId.msgVpn, AttributeId.name };

	private String mLastName;
	private final String mNamePattern;
	private final String mMsgVpnPattern;
	private String mLastMsgVpn;

	/**
	 * @param objectClass the class of objects (e.g. Queue.class)
	 * @param expression further attribute tests, or null
	 * @param pageSize objects per page (0 or less: all in one page)
	 * @param lastName cursor: name of the last object already read ("" or null at the start)
	 * @param lastId position of the last object already read, from 0; -1 to start at the beginning
	 * @param namePattern only names matching it ("*" = any text); null for all
	 * @param msgVpnPattern only objects of VPNs matching it; null for all
	 * @param lastMsgVpn cursor: VPN of the last object already read (null at the start)
	 */
	public NameMsgVpnPagingFilter(Class<?> objectClass, Expression expression, int pageSize, String lastName, long lastId,
			String namePattern, String msgVpnPattern, String lastMsgVpn)
	{
		super(objectClass, expression, pageSize, lastId);
		mLastName = lastName;
		mNamePattern = namePattern;
		mMsgVpnPattern = msgVpnPattern;
		mLastMsgVpn = lastMsgVpn;
	}

	public synchronized String getLastName()
	{
		return mLastName;
	}

	public synchronized String getLastMsgVpn()
	{
		return mLastMsgVpn;
	}

	public long getLastId()
	{
		return getLastIdValue();
	}

	public String getNamePattern()
	{
		return mNamePattern;
	}

	public String getMsgVpnPattern()
	{
		return mMsgVpnPattern;
	}

	@Override
	protected AttributeId[] getKeyAttributes()
	{
		return KEY;
	}

	@Override
	protected String[] getCursor()
	{
		return new String[] { nullToEmpty(mLastMsgVpn), nullToEmpty(mLastName) };
	}

	@Override
	protected void setCursor(String[] key)
	{
		mLastMsgVpn = key[0];
		mLastName = key[1];
	}

	@Override
	protected boolean matchesPatterns(AttributeList attributes)
	{
		return matchesPattern(mNamePattern, attributes.get(AttributeId.name))
				&& matchesPattern(mMsgVpnPattern, attributes.get(AttributeId.msgVpn));
	}

	@Override
	public String toString()
	{
		return super.toString() + " page " + getPageSize() + " after " + mLastMsgVpn + "/" + mLastName
				+ " (#" + getLastIdValue() + ", last count " + getCount() + ")";
	}
}
