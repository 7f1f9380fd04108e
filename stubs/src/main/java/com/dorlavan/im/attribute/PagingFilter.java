// Replacement for the maker's management library: the paging part shared by the two paging filters.
package com.dorlavan.im.attribute;

import com.dorlavan.common.util.expression.Expression;
import com.dorlavan.im.request.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A filter that hands out matching objects one page at a time. Objects are ordered by their key
 * attributes (text, compared in order); the filter keeps the key of the last object handed out
 * (the cursor) and how many objects the last page held (getCount). One instance serves every page:
 * each request reads the page after the cursor and moves the cursor on. A page that comes back
 * empty sets the count to 0.
 */
public abstract class PagingFilter extends Filter
{
	private final int mPageSize;
	private long mLastId;
	private int mCount;

	/**
	 * @param pageSize objects per page (0 or less: all in one page)
	 * @param lastId the position of the last object already handed out, counting from 0; below 0
	 *        means nothing was handed out yet and the cursor is ignored
	 */
	protected PagingFilter(Class<?> objectClass, Expression expression, int pageSize, long lastId)
	{
		super(objectClass, expression);
		mPageSize = pageSize;
		mLastId = lastId;
		// Before the first page, the count reads as a full page so that "while count > 0" loops run.
		mCount = (pageSize > 0) ? pageSize : 1;
	}

	/** The key attributes objects are ordered by, most significant first. */
	protected abstract AttributeId[] getKeyAttributes();

	/** The cursor: the key of the last object handed out (only read when getLastId() >= 0). */
	protected abstract String[] getCursor();

	/** Stores the key of the last object handed out. */
	protected abstract void setCursor(String[] key);

	/** True if the object passes the filter's name patterns. */
	protected abstract boolean matchesPatterns(AttributeList attributes);

	public int getPageSize()
	{
		return mPageSize;
	}

	protected long getLastIdValue()
	{
		return mLastId;
	}

	/**
	 * The number of objects in the last page read: above 0 after construction and after a
	 * non-empty page, 0 once a page comes back empty (the list is exhausted).
	 */
	public int getCount()
	{
		return mCount;
	}

	/**
	 * Chooses the next page among the candidates (attribute lists of objects that passed the class
	 * and expression filters), moves the cursor and count on, and returns the indexes of the chosen
	 * candidates in page order.
	 */
	public synchronized List<Integer> nextPage(List<AttributeList> candidates)
	{
		final AttributeId[] keyAttrs = getKeyAttributes();
		final List<String[]> keys = new ArrayList<String[]>();
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < candidates.size(); i++) {
			AttributeList attrs = candidates.get(i);
			String[] key = new String[keyAttrs.length];
			for (int k = 0; k < keyAttrs.length; k++) {
				Attribute a = attrs.get(keyAttrs[k]);
				key[k] = (a == null) ? "" : Attribute.toText(a.getAttrValue());
			}
			keys.add(key);
			if (matchesPatterns(attrs)) {
				order.add(i);
			}
		}
		Collections.sort(order, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b)
			{
				return compareKeys(keys.get(a), keys.get(b));
			}
		});
		List<Integer> page = new ArrayList<Integer>();
		String[] cursor = (mLastId < 0) ? null : getCursor();
		for (Integer i : order) {
			if (mPageSize > 0 && page.size() >= mPageSize) {
				break;
			}
			if (cursor == null || compareKeys(keys.get(i), cursor) > 0) {
				page.add(i);
			}
		}
		mCount = page.size();
		if (!page.isEmpty()) {
			setCursor(keys.get(page.get(page.size() - 1)));
			mLastId = Math.max(mLastId, -1L) + page.size();
		}
		return page;
	}

	private static int compareKeys(String[] a, String[] b)
	{
		for (int k = 0; k < a.length && k < b.length; k++) {
			int c = a[k].compareTo(b[k]);
			if (c != 0) {
				return c;
			}
		}
		return a.length - b.length;
	}

	/** True if the text matches the pattern: null, "" and "*" match anything, "*" stands for any text. */
	protected static boolean matchesPattern(String pattern, Attribute attribute)
	{
		if (pattern == null || pattern.isEmpty() || pattern.equals("*")) {
			return true;
		}
		String text = (attribute == null) ? "" : Attribute.toText(attribute.getAttrValue());
		StringBuilder regex = new StringBuilder();
		String[] parts = pattern.split("\\*", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				regex.append(".*");
			}
			regex.append(Pattern.quote(parts[i]));
		}
		return Pattern.matches(regex.toString(), text);
	}

	protected static String nullToEmpty(String s)
	{
		return (s == null) ? "" : s;
	}
}
