/*
 * Stand-in for the operator's SOAP services at coverage-svc.example, which can't be had here:
 * GetCoverageData (GSMCoverageService.asmx) and HotSpotsList (HotSpotService.asmx), answered in
 * SOAP 1.1 from the data files in stubs/services, which also hold the coverage images it serves.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Services implements HttpHandler {

	public static final String HOST = "coverage-svc.example";
	private static final String NAMESPACE = "http://svc-ns.example/";
	private static final String[] HOTSPOT_FIELDS = { "Id", "HotspotType", "Lat", "Lng", "Name", "Address", "HomeNo", "City", "Phone" };

	private final File mDirectory;

	Services(String directory) {
		mDirectory = new File(directory);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/images/")) {
			File image = new File(mDirectory, path.substring("/images/".length()).toLowerCase());
			if (image.isFile()) {
				StandIns.reply(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
			} else {
				StandIns.reply(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
			}
			return;
		}
		String method = path.equals("/GSMCoverageService.asmx") ? "GetCoverageData" : path.equals("/HotSpotService.asmx") ? "HotSpotsList" : null;
		String called = calledMethod(StandIns.body(exchange));
		String action = exchange.getRequestHeaders().getFirst("SOAPAction");
		String body;
		int status = 200;
		if (method == null || !method.equals(called) || !("\"" + NAMESPACE + method + "\"").equals(action)) {
			status = 500;
			body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>No such operation: " + escape(action) + "</faultstring></soap:Fault>";
		} else {
			body = "<" + method + "Response xmlns=\"" + NAMESPACE + "\"><" + method + "Result>"
					+ (method.equals("GetCoverageData") ? coverage() : hotspots())
					+ "</" + method + "Result></" + method + "Response>";
		}
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>";
		StandIns.reply(exchange, status, "text/xml; charset=utf-8", envelope.getBytes(StandardCharsets.UTF_8));
	}

	/** The local name of the element in the request's SOAP Body, in the services' namespace. */
	private static String calledMethod(String request) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			for (Node body = root.getFirstChild(); body != null; body = body.getNextSibling()) {
				if ("Body".equals(body.getLocalName())) {
					for (Node call = body.getFirstChild(); call != null; call = call.getNextSibling()) {
						if (call instanceof Element && NAMESPACE.equals(call.getNamespaceURI())) {
							return call.getLocalName();
						}
					}
				}
			}
		} catch (Exception e) {
			// not a SOAP request: no method
		}
		return null;
	}

	private String coverage() throws IOException {
		StringBuilder xml = new StringBuilder();
		for (String[] fields : rows("coverage.txt")) {
			xml.append("<Coverage Name=\"").append(escape(fields[0])).append("\" GoogleMapsZoom=\"").append(escape(fields[1]))
					.append("\" N=\"").append(escape(fields[2])).append("\" S=\"").append(escape(fields[3]))
					.append("\" E=\"").append(escape(fields[4])).append("\" W=\"").append(escape(fields[5])).append("\">")
					.append("<ImgWebUrl>http://").append(HOST).append("/images/").append(escape(fields[6])).append("</ImgWebUrl></Coverage>");
		}
		return xml.toString();
	}

	private String hotspots() throws IOException {
		StringBuilder xml = new StringBuilder();
		for (String[] fields : rows("hotspots.txt")) {
			xml.append("<HotSpot>");
			for (int i = 0; i < HOTSPOT_FIELDS.length && i < fields.length; i++) {
				if (fields[i].length() > 0) {
					xml.append('<').append(HOTSPOT_FIELDS[i]).append('>').append(escape(fields[i])).append("</").append(HOTSPOT_FIELDS[i]).append('>');
				}
			}
			xml.append("</HotSpot>");
		}
		return xml.toString();
	}

	private List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(mDirectory, file).toPath(), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && line.length() > 0) {
				rows.add(line.split("\t", -1));
			}
		}
		return rows;
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
