// Replacement for the maker's management library: the filter of a get request (object class, attribute tests, excluded attributes).
package com.dorlavan.im.request;

import com.dorlavan.common.util.expression.Expression;
import com.dorlavan.im.attribute.AttributeId;

import java.util.Arrays;

/**
 * Selects objects by class (matched by simple class name) and by a postfix Expression of
 * AttributeFilters and AndOperators, or leaves attributes out of the answer. Null parts select
 * everything.
 */
public class Filter
{
	private final Class<?> mObjectClass;
	private final Expression mExpression;
	private final AttributeId[] mExcludedAttributes;

	/** Answers every object, leaving out the given attributes. */
	public Filter(AttributeId[] excludedAttributes)
	{
		mObjectClass = null;
		mExpression = null;
		mExcludedAttributes = (excludedAttributes == null) ? null : excludedAttributes.clone();
	}

	/** Answers the objects of that class. */
	public Filter(Class<?> objectClass)
	{
		this(objectClass, null);
	}

	/** Answers the objects of that class that pass the expression (null: all of them). */
	public Filter(Class<?> objectClass, Expression expression)
	{
		mObjectClass = objectClass;
		mExpression = expression;
		mExcludedAttributes = null;
	}

	/** The class of the objects selected, or null for any. */
	public Class<?> getObjectClass()
	{
		return mObjectClass;
	}

	/** The attribute tests, or null. */
	public Expression getExpression()
	{
		return mExpression;
	}

	/** The attributes left out of the answer, or null. */
	public AttributeId[] getExcludedAttributes()
	{
		return (mExcludedAttributes == null) ? null : mExcludedAttributes.clone();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('(');
		if (mObjectClass != null) {
			sb.append(mObjectClass.getSimpleName());
		}
		if (mExpression != null) {
			sb.append(' ').append(mExpression.getElements());
		}
		if (mExcludedAttributes != null) {
			sb.append(" without ").append(Arrays.toString(mExcludedAttributes));
		}
		return sb.append(')').toString();
	}
}
