package com.dalvelia.ihe.xds;

import com.dalvelia.ihe.soap.req.ReqSoapSlot;

import java.util.List;

public class XdsUtils
{
	/** The first slot of that name, or null (also for a null list). */
	public static ReqSoapSlot getSlot(List<ReqSoapSlot> slots, String name)
	{
		if (slots != null)
		{
			for (ReqSoapSlot slot: slots)
			{
				if (slot.getName().equals(name))
				{
					return slot;
				}
			}
		}
		return null;
	}
}
