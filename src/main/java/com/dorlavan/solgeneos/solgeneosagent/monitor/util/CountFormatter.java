/*
 * Formats rows like BaseResponseFormatter but puts a 1-based row number before the first attribute
 * cell, so each row has one more cell than there are attribute ids.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.util;

import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.attribute.AttributeList;
import com.dorlavan.im.objects.ManagedObjectDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CountFormatter extends BaseResponseFormatter
{
	public CountFormatter(AttributeId[] attrs)
	{
		super(attrs);
	}
	
	@Override
	public void format(List<ManagedObjectDetails> details, Vector<Object> table)
	{
		// Got some responses..format them
		if((details != null) && (details.size() > 0))
		{
			// Counts rows within this call only; three details give rows numbered 1, 2 and 3.
			int index = 1;
			for(ManagedObjectDetails detail : details)
			{
				AttributeList attrsList = detail.getAttributeList();
				ArrayList<String> list = new ArrayList<String>();
				for(int i = 0; i < mAttrs.length; i++)
				{
					// The number is added inside the attribute loop, so an empty attribute array
					// yields empty rows with no number.
					if(i == 0)
					{
						list.add(Integer.toString(index));
					}
					list.add(getAttributeString(attrsList, mAttrs[i]));
				}
				
				table.addElement(list);
				index++;
			}
		}
	}
}
