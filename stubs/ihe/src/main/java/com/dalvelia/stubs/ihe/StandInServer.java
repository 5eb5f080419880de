package com.dalvelia.stubs.ihe;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in (not a real IHE product): the common part of the IHE server stand-ins. One JDK HTTP server
 * on the loopback address; a POST is parsed with the DOM and answered by the subclass, a GET shows
 * what the stand-in holds.
 */
public abstract class StandInServer
{
	public static final String NsSoap = "http://www.w3.org/2003/05/soap-envelope";

	private final String path;
	private HttpServer server;

	protected StandInServer(String path) { this.path = path; }

	/** Starts on the loopback port (0 = a free one) and returns the endpoint URL. */
	public String start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(path, this::exchange);
		server.start();
		return getUrl();
	}

	public String getUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

	public void stop() { if (server != null) server.stop(0); }

	/** Answers a parsed POST body; the returned text is sent with the returned content type (index 0, 1). */
	protected abstract String[] answer(Document req) throws Exception;

	/** What a GET shows. */
	protected abstract String show();

	private void exchange(HttpExchange ex) throws IOException
	{
		int status = 200;
		String[] rsp;
		try
		{
			if ("GET".equals(ex.getRequestMethod()))
			{
				rsp = new String[] {"text/plain; charset=UTF-8", show()};
			}
			else if ("POST".equals(ex.getRequestMethod()))
			{
				byte[] body = ex.getRequestBody().readAllBytes();
				synchronized (this) { rsp = answer(parse(body)); }
			}
			else
			{
				status = 405;
				rsp = new String[] {"text/plain", "GET or POST"};
			}
		}
		catch (Exception e)
		{
			status = (e instanceof IllegalArgumentException || e instanceof org.xml.sax.SAXException) ? 400 : 500;
			rsp = new String[] {"application/soap+xml; charset=UTF-8", "<soap:Envelope xmlns:soap=\"" + NsSoap + "\"><soap:Body><soap:Fault><soap:Code><soap:Value>soap:"
				+ (status == 400 ? "Sender" : "Receiver") + "</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"en\">"
				+ esc(String.valueOf(e.getMessage())) + "</soap:Text></soap:Reason></soap:Fault></soap:Body></soap:Envelope>"};
		}
		byte[] out = rsp[1].getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", rsp[0]);
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(out); }
	}

	/** A SOAP 1.2 answer with the WS-Addressing action. */
	protected static String[] soap(String action, String body)
	{
		// Unlike a WS-Addressing reply, the header has no wsa:RelatesTo naming the request's
		// MessageID; only the Action and a freshly generated MessageID are sent.
		return new String[] {"application/soap+xml; charset=UTF-8",
			"<soap:Envelope xmlns:soap=\"" + NsSoap + "\" xmlns:wsa=\"http://www.w3.org/2005/08/addressing\"><soap:Header><wsa:Action>"
			+ action + "</wsa:Action><wsa:MessageID>urn:uuid:" + UUID.randomUUID() + "</wsa:MessageID></soap:Header><soap:Body>"
			+ body + "</soap:Body></soap:Envelope>"};
	}

	static Document parse(byte[] xml) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	static List<Element> all(Node parent, String localName)
	{
		NodeList nl = (parent instanceof Document) ? ((Document) parent).getElementsByTagNameNS("*", localName)
			: ((Element) parent).getElementsByTagNameNS("*", localName);
		List<Element> list = new ArrayList<>();
		for (int i = 0; i < nl.getLength(); i++) list.add((Element) nl.item(i));
		return list;
	}

	static Element first(Node parent, String localName)
	{
		List<Element> l = all(parent, localName);
		return l.isEmpty() ? null : l.get(0);
	}

	/** Direct child elements with this local name. */
	static List<Element> children(Element parent, String localName)
	{
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if ((n instanceof Element) && localName.equals(n.getLocalName())) list.add((Element) n);
		}
		return list;
	}

	static String text(Node parent, String localName)
	{
		Element e = first(parent, localName);
		return (e == null) ? null : e.getTextContent().trim();
	}

	static String xml(Node n) throws Exception
	{
		StringWriter w = new StringWriter();
		javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.transform(new DOMSource(n), new StreamResult(w));
		return w.toString();
	}

	static String esc(String s)
	{
		return (s == null) ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Non-empty, non-comment lines of a table, split at '|'. */
	static List<String[]> rows(List<String> lines)
	{
		List<String[]> rows = new ArrayList<>();
		for (String l : lines)
		{
			if (!l.isBlank() && !l.trim().startsWith("#")) rows.add(l.trim().split("\\|", -1));
		}
		return rows;
	}
}
