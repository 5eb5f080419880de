package com.dalvelia.ihe.server;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.xds.base.XdsReqSoap;
import com.dalvelia.ihe.xml.XmlNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Common part of the IHE clients: the server URL from the configuration and the HTTP POST of an XML
 * request whose answer is parsed with the JDK's DOM.
 */
public abstract class IheServer
{
	/** Configuration key of the server's endpoint URL. */
	public static final String CfgUrl = "url";

	private static final HttpClient Http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(10)).build();

	protected final String url;

	protected IheServer(IConfig cfg) throws IheServerExceptionInvalidConfig
	{
		this(cfg.getString(CfgUrl));
	}

	protected IheServer(String url) throws IheServerExceptionInvalidConfig
	{
		if ((url == null) || url.isBlank()) throw new IheServerExceptionInvalidConfig(getClass().getSimpleName() + ": no '" + CfgUrl + "' configured");
		try
		{
			URI uri = new URI(url.trim());
			if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme()) || (uri.getHost() == null))
			{
				throw new IheServerExceptionInvalidConfig(getClass().getSimpleName() + ": not an http(s) URL: " + url);
			}
		}
		catch (java.net.URISyntaxException e)
		{
			throw new IheServerExceptionInvalidConfig(getClass().getSimpleName() + ": malformed URL: " + url, e);
		}
		this.url = url.trim();
	}

	public String getUrl() { return url; }

	/**
	 * Sends a SOAP 1.2 request (body wrapped into an envelope with WS-Addressing headers) and returns
	 * the parsed answer.
	 */
	public Document postSoap(String action, String body) throws Exception
	{
		return postEnvelope(action, soapEnvelope(action, body));
	}

	/** Sends a complete SOAP 1.2 envelope (such as the request model's toXml()). */
	public Document postEnvelope(String action, String envelope) throws Exception
	{
		return post("application/soap+xml; charset=UTF-8; action=\"" + action + "\"", envelope);
	}

	/**
	 * Sends an ebXML registry request and checks its rs:RegistryResponse (or query response): a status
	 * other than Success gives an exception with the registry errors.
	 */
	public Document submit(String action, String envelope) throws Exception
	{
		Document rsp = postEnvelope(action, envelope);
		checkRegistryStatus(rsp.getDocumentElement());
		return rsp;
	}

	/** Throws when the first element with a registry status attribute does not say Success. */
	public static void checkRegistryStatus(Element parent) throws Exception
	{
		for (Element e : elements(parent, "*"))
		{
			String status = attr(e, "status");
			if ((status == null) || !status.startsWith("urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:")) continue;
			if (status.endsWith(":Success")) return;
			StringBuilder msg = new StringBuilder("Registry status " + status.substring(status.lastIndexOf(':') + 1));
			for (Element err : elements(e, "RegistryError"))
			{
				msg.append("; ").append(err.getAttribute("errorCode")).append(": ").append(err.getAttribute("codeContext"));
			}
			throw new Exception(msg.toString());
		}
		throw new Exception("No registry status in the response");
	}

	/**
	 * POSTs the XML to the server URL; an HTTP error status or an unreachable server gives
	 * IheServerExceptionHttpError (with the SOAP fault reason when there is one).
	 */
	public Document post(String contentType, String xml) throws Exception
	{
		HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
			.header("Content-Type", contentType)
			.POST(HttpRequest.BodyPublishers.ofString(xml, StandardCharsets.UTF_8)).build();
		HttpResponse<byte[]> rsp;
		try
		{
			rsp = Http.send(req, HttpResponse.BodyHandlers.ofByteArray());
		}
		catch (IOException e)
		{
			throw new IheServerExceptionHttpError(url + ": " + e, e);
		}
		if ((rsp.statusCode() / 100) != 2)
		{
			String reason = null;
			try { reason = text(parse(rsp.body()).getDocumentElement(), "Text"); } catch (Exception e) { /* no SOAP fault */ }
			throw new IheServerExceptionHttpError(url + ": HTTP " + rsp.statusCode() + (reason != null ? " - " + reason : ""));
		}
		return parse(rsp.body());
	}

	public static String soapEnvelope(String action, String body)
	{
		return "<soap:Envelope xmlns:soap=\"" + XdsReqSoap.NsSoap + "\" xmlns:wsa=\"" + XdsReqSoap.NsWsa + "\"><soap:Header>"
			+ "<wsa:Action soap:mustUnderstand=\"1\">" + action + "</wsa:Action>"
			+ "<wsa:MessageID>urn:uuid:" + UUID.randomUUID() + "</wsa:MessageID>"
			+ "</soap:Header><soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	public static Document parse(byte[] xml) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/** All descendant elements with this local name, in document order. */
	public static List<Element> elements(Node parent, String localName)
	{
		NodeList nl = (parent instanceof Document) ? ((Document) parent).getElementsByTagNameNS("*", localName)
			: ((Element) parent).getElementsByTagNameNS("*", localName);
		List<Element> list = new ArrayList<>(nl.getLength());
		for (int i = 0; i < nl.getLength(); i++) list.add((Element) nl.item(i));
		return list;
	}

	/** The first descendant element with this local name, or null. */
	public static Element element(Node parent, String localName)
	{
		List<Element> list = elements(parent, localName);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The trimmed text of the first descendant with this local name, or null. */
	public static String text(Node parent, String localName)
	{
		Element e = element(parent, localName);
		return (e == null) ? null : e.getTextContent().trim();
	}

	/** An attribute value, null when absent. */
	public static String attr(Element e, String name)
	{
		return ((e == null) || !e.hasAttribute(name)) ? null : e.getAttribute(name);
	}

	/** The text with the XML markup characters escaped; null gives "". */
	public static String escape(String s)
	{
		return (s == null) ? "" : XmlNode.escape(s);
	}
}
