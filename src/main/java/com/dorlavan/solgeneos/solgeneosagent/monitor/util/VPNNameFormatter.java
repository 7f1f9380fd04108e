/*
 * Formats rows like BaseResponseFormatter, except that each name column is written as the msgVpn
 * value, then "?", then the name.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.util;

import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.attribute.AttributeList;
import com.dorlavan.im.objects.ManagedObjectDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class VPNNameFormatter extends BaseResponseFormatter
{
	public VPNNameFormatter(AttributeId[] attrs)
	{
		super(attrs);
	}
	
	@Override
	public void format(List<ManagedObjectDetails> details, Vector<Object> table)
	{
		// Got some responses..format them
		if((details != null) && (details.size() > 0))
		{
			for(ManagedObjectDetails detail : details)
			{
				AttributeList attrsList = detail.getAttributeList();
				ArrayList<String> list = new ArrayList<String>();
				for(int i = 0; i < mAttrs.length; i++)
				{
					// Only the name column changes. msgVpn is read here even when it is not among
					// the configured ids, and an absent value adds an empty string, giving for
					// example "?q1".
					if(mAttrs[i].equals(AttributeId.name))
					{
						list.add(getAttributeString(attrsList, AttributeId.msgVpn) + "?" + getAttributeString(attrsList, AttributeId.name));
					}
					else
					{
						list.add(getAttributeString(attrsList, mAttrs[i]));
					}
				}
				
				table.addElement(list);
			}
		}
	}
}
