// Replacement for the maker's management library: an action request (name, target DN, arguments).
package com.dorlavan.im.request;

import com.dorlavan.im.attribute.AttributeList;
import com.dorlavan.im.dn.DistinguishedName;

/** Asks the IM to perform a named action on a target object, with arguments. */
public class IMAction
{
	private final String mActionName;
	private final DistinguishedName mTargetDN;
	private final AttributeList mArguments;

	public IMAction(String actionName, DistinguishedName targetDN)
	{
		this(actionName, targetDN, null);
	}

	public IMAction(String actionName, DistinguishedName targetDN, AttributeList arguments)
	{
		mActionName = actionName;
		mTargetDN = targetDN;
		mArguments = (arguments == null) ? new AttributeList() : arguments;
	}

	public String getActionName()
	{
		return mActionName;
	}

	public DistinguishedName getTargetDN()
	{
		return mTargetDN;
	}

	/** Never null. */
	public AttributeList getArguments()
	{
		return mArguments;
	}

	/** Names the action and target; argument values are left out (they may hold a password). */
	@Override
	public String toString()
	{
		return "action " + mActionName + " on " + mTargetDN;
	}
}
