package com.dalvelia.ihe.util;

/**
 * Entries of the referenceIdList (CXi): [0] id, [3] assigning authority, [4] id type code.
 */
public class ReferenceIdListUtil
{
	public static final int EntryComponents = 5;
	public static final String ComponentDelimiter = "^";

	/** A modifiable copy of the given components, at least EntryComponents long. */
	public static String[] createReferenceIdEntry(String[] components)
	{
		int size = (components == null) ? EntryComponents : Math.max(EntryComponents, components.length);
		String[] entry = new String[size];
		if (components != null)
		{
			System.arraycopy(components, 0, entry, 0, components.length);
		}
		return entry;
	}

	/** Replaces {0}, {1}, ... in the template by the components; a null component gives "". */
	public static String fillString(String template, String[] entry)
	{
		String filled = template;
		for (int i = 0; i < entry.length; i++)
		{
			filled = filled.replace("{" + i + "}", (entry[i] == null) ? "" : entry[i]);
		}
		return filled;
	}

	/** The components joined with ^, e.g. setId^^^^urn:elga:iti:xds:2014:ownDocument_setId. */
	public static String createReferenceIdEntryString(String[] entry)
	{
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < entry.length; i++)
		{
			if (i > 0)
			{
				buf.append(ComponentDelimiter);
			}
			if (entry[i] != null)
			{
				buf.append(entry[i]);
			}
		}
		return buf.toString();
	}
}
