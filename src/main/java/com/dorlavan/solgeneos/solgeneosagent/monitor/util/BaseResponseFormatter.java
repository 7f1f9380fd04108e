/*
 * Turns managed object query results into rows of strings for a table: one row per object and one
 * cell per configured attribute id. Every cell goes through getAttributeString. It maps an absent
 * or null value to a replacement text, flattens a set into comma-separated text and reduces a
 * distinguished name to its RDN value. The static helpers let other formatters build custom rows
 * and headline maps under the same cell rules.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor.util;

import com.dorlavan.im.attribute.Attribute;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.attribute.AttributeList;
import com.dorlavan.im.attribute.NullAttributeValue;
import com.dorlavan.im.dn.DistinguishedName;
import com.dorlavan.im.objects.ManagedObjectDetails;
import com.dorlavan.solgeneos.solgeneosagent.service.appliance.ResponseFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class BaseResponseFormatter implements ResponseFormatter
{
	/**
	 * Sets the column order for every row; the array is stored as given, so later changes to the
	 * caller's array alter later rows.
	 */
	protected AttributeId[] mAttrs; 
	
	public BaseResponseFormatter(AttributeId[] attrs)
	{
		mAttrs = attrs;
	}
	
	@Override
	public void format(List<ManagedObjectDetails> details, Vector<Object> table)
	{
		// Got some responses..format them
		if((details != null) && (details.size() > 0))
		{
			// A null or empty list adds no rows; otherwise each object's row is an ArrayList
			// appended to the end of table.
			for(ManagedObjectDetails detail : details)
			{
				AttributeList attrsList = detail.getAttributeList();
				ArrayList<String> list = new ArrayList<String>();
				for(int i = 0; i < mAttrs.length; i++)
				{
					list.add(getAttributeString(attrsList, mAttrs[i]));
				}
				
				table.addElement(list);
			}
		}
	}
	
	public static void appendAttributeStrings(ManagedObjectDetails detail, List<String> row, AttributeId... attrIds)
	{
		for (int j = 0; j < attrIds.length; j++)
		{
			row.add(getAttributeString(detail.getAttributeList(), attrIds[j]));
		}
	}
	
	public static void formatLabelValueRow(ManagedObjectDetails detail, List<String> row,
			String label, AttributeId... attrIds)
	{
		// The label fills the first cell and the attribute values follow it in the order given.
		row.add(label);
		for (int j = 0; j < attrIds.length; j++)
		{
			row.add(getAttributeString(detail.getAttributeList(), attrIds[j]));
		}
	}

	public static void formatHeadline(ManagedObjectDetails detail, Map<String, Object> headlines, String label, AttributeId attrId)
	{
		// Map.put replaces any earlier headline stored under the same label.
		headlines.put(label, getAttributeString(detail.getAttributeList(), attrId));
	}
	
	/**
	 * Example: an absent attribute or a NullAttributeValue gives nullValueRepl, a set holding a
	 * and b gives "a,b" with no spaces, and any other value gives its toString.
	 */
	public static String getAttributeString(AttributeList attrsList, AttributeId attrId, String nullValueRepl)
	{
		String retVal = "";
		Attribute attr = attrsList.get(attrId);
		if(attr == null)
		{
			retVal = nullValueRepl;
		}
		else
		{
			Object value = attr.getAttrValue();
			
			if(value instanceof NullAttributeValue)
			{
				retVal = nullValueRepl;
			}
			else
			{
				if (value instanceof DistinguishedName)
				{
					retVal = getDistinguishedNameAsString(attrId, (DistinguishedName)value); 
				}
				else if (value instanceof Set)
				{
					StringBuilder builder = new StringBuilder();
					boolean addComma = false;
					// The comma goes before every element except the first, so a one-element set
					// gives just that element and an empty set gives an empty string.
					for (Object o : (Set<?>)value)
					{
						if (addComma)
						{
							builder.append(",");
						}
						else
						{
							addComma = true;
						}
						
						if (o instanceof DistinguishedName)
						{
							builder.append(getDistinguishedNameAsString(attrId, (DistinguishedName)o));
						}
						else
						{
							builder.append(o.toString());
						}
					}
					retVal = builder.toString();
				}
				else
				{
					retVal = value.toString();
				}
			}
		}

		return retVal;
	}

	public static String getAttributeString(AttributeList attrsList, AttributeId attrId)
	{
		// Missing and null values become an empty cell.
		return getAttributeString(attrsList, attrId, "");
	}
	
	public static String getDistinguishedNameAsString(AttributeId attrId, DistinguishedName dn)
	{
		String valStr = dn.getRDNValue().toString();
		// Only for these two ids, the text from the last "?" onward is dropped, so "user1?x"
		// becomes "user1"; with no "?" the value is kept whole.
		if(attrId.equals(AttributeId.clientUsername) || attrId.equals(AttributeId.aclProfile))
		{
			int index =  valStr.lastIndexOf("?");
			if(index >= 0)
			{
				valStr = valStr.substring(0, index);
			}
		}
		return valStr;
	}
}
