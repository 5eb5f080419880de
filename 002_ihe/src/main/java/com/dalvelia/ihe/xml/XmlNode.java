/*
 * An in-memory XML element tree. setAttribute and setText return the node itself for chaining,
 * while addChild returns the child. toXml walks the tree recursively into a single string.
 */
package com.dalvelia.ihe.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An XML element with attributes (kept in insertion order), child elements and text, rendered by
 * toXml with the markup characters escaped.
 */
public class XmlNode
{
	protected final String name;
	protected final Map<String, String> attributes = new LinkedHashMap<>();
	protected final List<XmlNode> children = new ArrayList<>();
	protected String text;

	public XmlNode(String name) { this.name = name; }

	/** A null value leaves the attribute out. */
	public XmlNode setAttribute(String attributeName, String value)
	{
		if (value != null)
		{
			// Setting an existing name again replaces its value but keeps its first position in
			// the attribute order.
			attributes.put(attributeName, value);
		}
		return this;
	}

	public XmlNode setText(String text) { this.text = text; return this; }

	public XmlNode addChild(String childName) { return addChild(new XmlNode(childName)); }

	public XmlNode addChild(XmlNode child)
	{
		children.add(child);
		return child;
	}

	public String toXml()
	{
		StringBuilder buf = new StringBuilder();
		appendTo(buf);
		return buf.toString();
	}

	protected void appendTo(StringBuilder buf)
	{
		buf.append('<').append(name);
		for (Map.Entry<String, String> attribute: attributes.entrySet())
		{
			buf.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
		}
		// With no children and null text the tag is self-closing; an empty-string text gives an
		// open and close pair instead.
		if (children.isEmpty() && (text == null))
		{
			buf.append("/>");
			return;
		}
		buf.append('>');
		// Text is written before any child elements.
		if (text != null)
		{
			buf.append(escape(text));
		}
		for (XmlNode child: children)
		{
			child.appendTo(buf);
		}
		buf.append("</").append(name).append('>');
	}

	public static String escape(String value)
	{
		// Example: CT <&> scan becomes CT &lt;&amp;&gt; scan.
		StringBuilder buf = new StringBuilder(value.length());
		for (char c: value.toCharArray())
		{
			switch (c)
			{
				case '&': buf.append("&amp;"); break;
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '"': buf.append("&quot;"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}
}
