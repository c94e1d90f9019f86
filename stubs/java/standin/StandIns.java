/*
 * Stand-ins for the servers that the app calls and that can't be had here, on 127.0.0.1: port 80
 * (HTTP) and port 443 (HTTPS, with the certificate in stubs/portal). stubs/hosts points the
 * servers' names at this machine. Each request goes to the stand-in for its Host. Start them
 * alone with the README's command, or from a test or the start with StandIns.start().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIns {

	/** The directory that holds the stand-ins' data files. */
	public static final String DATA = "stubs/";

	private static Portal sPortal;
	private static final Map<String, HttpHandler> sHosts = new HashMap<String, HttpHandler>();

	/**
	 * Starts the servers once per process; later calls return the running ones.
	 */
	public static synchronized Portal start() throws Exception {
		if (sPortal == null) {
			sPortal = new Portal(DATA + "portal/");
			sHosts.put(Portal.PROBE_HOST, sPortal.probeHandler());
			sHosts.put(Portal.LOGIN_HOST, sPortal.loginHandler());
			sHosts.put(Services.HOST, new Services(DATA + "services/"));
			sHosts.put(Directions.HOST, new Directions());

			HttpHandler router = new HttpHandler() {
				public void handle(HttpExchange exchange) throws IOException {
					String host = exchange.getRequestHeaders().getFirst("Host");
					host = host == null ? "" : host.replaceAll(":\\d+$", "");
					HttpHandler handler = sHosts.get(host);
					if (handler == null) {
						reply(exchange, 404, "text/plain", ("no such host: " + host).getBytes("UTF-8"));
					} else {
						handler.handle(exchange);
					}
				}
			};
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 16);
			http.createContext("/", router);
			http.start();

			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext(DATA + "portal/portal.p12")));
			https.createContext("/", router);
			https.start();
		}
		return sPortal;
	}

	private static SSLContext sslContext(String keystore) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(keystore);
		store.load(in, password);
		in.close();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	static String body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		while ((length = in.read(buffer)) > 0) {
			out.write(buffer, 0, length);
		}
		return out.toString("UTF-8");
	}

	static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in servers run on 127.0.0.1 ports 80 and 443; stop them with Ctrl-C.");
	}
}
