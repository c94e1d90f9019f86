/*
 * Stand-in for the ksoap2-android SOAP client, which no registry here serves: a small working
 * SOAP 1.1 client for this app's calls. The README names it.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Posts a SOAP 1.1 envelope over HTTP and reads the answer into the envelope's bodyIn.
 */
public class HttpTransportSE {

	private final String mUrl;

	public HttpTransportSE(String url) {
		mUrl = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		StringBuilder request = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		request.append("<soap:Envelope xmlns:soap=\"").append(SoapEnvelope.ENV).append("\"><soap:Body>");
		writeObject(request, (SoapObject) envelope.bodyOut);
		request.append("</soap:Body></soap:Envelope>");

		HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		OutputStream out = connection.getOutputStream();
		out.write(request.toString().getBytes("UTF-8"));
		out.close();

		InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
		if (in == null) {
			throw new IOException("HTTP " + connection.getResponseCode());
		}
		Element body;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
			body = firstChild(root, "Body");
		} catch (Exception e) {
			throw new IOException("not a SOAP answer: " + e.getMessage());
		} finally {
			in.close();
		}
		Element answer = body == null ? null : firstChild(body, null);
		if (answer == null) {
			throw new IOException("SOAP answer without a body");
		}
		if ("Fault".equals(answer.getLocalName())) {
			Element code = firstChild(answer, "faultcode");
			Element text = firstChild(answer, "faultstring");
			envelope.bodyIn = new SoapFault(code == null ? "" : code.getTextContent(), text == null ? "" : text.getTextContent());
		} else {
			envelope.bodyIn = readObject(answer);
		}
	}

	private static void writeObject(StringBuilder out, SoapObject object) {
		out.append("<n0:").append(object.getName()).append(" xmlns:n0=\"").append(object.getNamespace()).append("\">");
		for (int i = 0; i < object.getPropertyCount(); i++) {
			String name = object.getPropertyName(i);
			out.append("<n0:").append(name).append('>');
			// A nested SoapObject goes out as its toString text and no xsi:type attribute is
			// written, whereas ksoap2 serializes nested objects as XML elements and writes their
			// types.
			out.append(String.valueOf(object.getProperty(i)).replace("&", "&amp;").replace("<", "&lt;"));
			out.append("</n0:").append(name).append('>');
		}
		out.append("</n0:").append(object.getName()).append('>');
	}

	/**
	 * An element with attributes or child elements becomes a SoapObject, any other its text.
	 */
	private static Object readObject(Element element) {
		SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		boolean plain = true;
		for (int i = 0; i < element.getAttributes().getLength(); i++) {
			Node attribute = element.getAttributes().item(i);
			if (!"http://www.w3.org/2000/xmlns/".equals(attribute.getNamespaceURI())) {
				object.addAttribute(attribute.getLocalName(), attribute.getNodeValue());
				plain = false;
			}
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element) {
				Element child = (Element) children.item(i);
				object.addProperty(child.getLocalName(), readObject(child));
				plain = false;
			}
		}
		// Text-only elements come back as plain Strings here, where ksoap2 gives SoapPrimitive
		// objects, so a cast to SoapPrimitive fails against this stub.
		return plain ? element.getTextContent() : object;
	}

	private static Element firstChild(Element parent, String localName) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element && (localName == null || localName.equals(child.getLocalName()))) {
				return (Element) child;
			}
		}
		return null;
	}
}
