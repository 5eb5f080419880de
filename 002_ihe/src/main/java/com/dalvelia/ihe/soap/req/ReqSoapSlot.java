package com.dalvelia.ihe.soap.req;

import com.dalvelia.ihe.xml.XmlNode;

import java.util.ArrayList;
import java.util.List;

/**
 * An ebRIM Slot of a request: a name and a list of string values.
 */
public class ReqSoapSlot
{
	protected final String name;
	protected final List<String> values = new ArrayList<>();

	public ReqSoapSlot(String name, String... values)
	{
		this.name = name;
		addValues(values);
	}

	public String getName() { return name; }

	public String[] getValues() { return values.toArray(new String[values.size()]); }

	public void addValue(String value) { values.add(value); }

	/** A null array adds nothing. */
	public void addValues(String[] valuesToAdd)
	{
		if (valuesToAdd != null)
		{
			for (String value: valuesToAdd)
			{
				addValue(value);
			}
		}
	}

	public void clearValues() { values.clear(); }

	/** Removes the values ending with suffix, e.g. every entry of one referenceIdList type. */
	public void clearValuesEndingWith(String suffix)
	{
		values.removeIf(value -> (value != null) && value.endsWith(suffix));
	}

	/**
	 * With a value: true if an identical value exists. With a urn: true if a value ends with it.
	 * When both are given, one value must satisfy both.
	 */
	public boolean hasValueWithUrn(String value, String urn)
	{
		if ((value == null) && (urn == null))
		{
			return false;
		}
		for (String current: values)
		{
			if ((current != null) && ((value == null) || current.equals(value)) && ((urn == null) || current.endsWith(urn)))
			{
				return true;
			}
		}
		return false;
	}

	public XmlNode toNode()
	{
		XmlNode slot = new XmlNode("rim:Slot").setAttribute("name", name);
		XmlNode valueList = slot.addChild("rim:ValueList");
		for (String value: values)
		{
			valueList.addChild("rim:Value").setText(value == null ? "" : value);
		}
		return slot;
	}
}
