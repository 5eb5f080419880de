package com.dalvelia.stubs.ihe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the A2R2 server (receiver of audit values). It keeps each set of values it receives,
 * {@code <A2R2Values contextId=".."><resource name=".."><item name="..">value</item></resource></A2R2Values>},
 * and shows them on GET.
 */
public class A2R2ReceiverStandIn extends StandInServer
{
	/** One received message. */
	public static class Received
	{
		public final String contextId;
		public final Map<String, Map<String, String>> values = new LinkedHashMap<>();
		Received(String contextId) { this.contextId = contextId; }
		@Override public String toString() { return "context " + contextId + ": " + values; }
	}

	private final List<Received> received = new ArrayList<>();

	public A2R2ReceiverStandIn() { super("/a2r2"); }

	/** What was received so far, oldest first. */
	public synchronized List<Received> getReceived() { return new ArrayList<>(received); }

	@Override
	protected String[] answer(Document req)
	{
		Element root = req.getDocumentElement();
		if (!"A2R2Values".equals(root.getLocalName())) throw new IllegalArgumentException("not A2R2Values");
		Received r = new Received(root.hasAttribute("contextId") ? root.getAttribute("contextId") : null);
		for (Element res : children(root, "resource"))
		{
			Map<String, String> items = r.values.computeIfAbsent(res.getAttribute("name"), k -> new LinkedHashMap<>());
			for (Element item : children(res, "item")) items.put(item.getAttribute("name"), item.getTextContent());
		}
		received.add(r);
		return new String[] {"application/xml; charset=UTF-8", "<A2R2Response status=\"OK\" number=\"" + received.size() + "\"/>"};
	}

	@Override
	protected synchronized String show()
	{
		StringBuilder b = new StringBuilder();
		for (Received r : received) b.append(r).append('\n');
		return b.toString();
	}
}
