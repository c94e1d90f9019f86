/*
 * Stand-in for the operator's captive portal, which can't be had here: the probe page and the
 * login server, with the state a portal keeps for one phone (who is logged in, whether the
 * hotspot offers the free 10 minutes, whether this phone is registered for them). Accounts come
 * from stubs/portal/accounts.txt.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class Portal {

	public static final String PROBE_HOST = "probe.portal.example";
	public static final String LOGIN_HOST = "login.portal.example";
	public static final String BANNER = "http://" + PROBE_HOST + "/banner.png";
	public static final String BANNER_PAGE = "http://" + PROBE_HOST + "/offer.html";
	private static final String FREE_USER = "$free$";
	private static final long FREE_MILLIS = 10 * 60 * 1000;

	private final String mDirectory;
	private final Map<String, String> mAccounts = new HashMap<String, String>();
	private final Map<String, String> mCodes = new HashMap<String, String>();
	private final SecureRandom mRandom = new SecureRandom();
	private String mSessionUser;
	private long mFreeUntil;
	private boolean mFreeSite;
	private boolean mRegistered;

	Portal(String directory) throws IOException {
		mDirectory = directory;
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(directory + "accounts.txt"), "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			String[] fields = line.split("\t");
			if (!line.startsWith("#") && fields.length == 2) {
				mAccounts.put(fields[0], fields[1]);
			}
		}
		reader.close();
	}

	/** Back to a hotspot without the free 10 minutes, nobody logged in and nobody registered. */
	public synchronized void reset() {
		mSessionUser = null;
		mFreeSite = false;
		mRegistered = false;
		mCodes.clear();
	}

	/** Whether this hotspot offers the free 10 minutes. */
	public synchronized void setFreeSite(boolean freeSite) {
		mFreeSite = freeSite;
	}

	/** The user name of the session, "$free$" for the free 10 minutes, or null. */
	public synchronized String sessionUser() {
		if (FREE_USER.equals(mSessionUser) && System.currentTimeMillis() > mFreeUntil) {
			mSessionUser = null;
		}
		return mSessionUser;
	}

	/** Logs the phone in, as the portal's own login page would. */
	public synchronized void logIn(String user) {
		mSessionUser = user;
	}

	public synchronized boolean isRegistered() {
		return mRegistered;
	}

	/** Registers this phone for the free 10 minutes, or takes the registration back. */
	public synchronized void setRegistered(boolean registered) {
		mRegistered = registered;
	}

	/** The code that the portal would text to this phone number, or null. */
	public synchronized String codeFor(String number) {
		return mCodes.get(number);
	}

	HttpHandler probeHandler() {
		return new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				if (path.equals("/banner.png")) {
					StandIns.reply(exchange, 200, "image/png", Files.readAllBytes(Paths.get(mDirectory + "banner.png")));
				} else if (path.equals("/offer.html")) {
					StandIns.reply(exchange, 200, "text/html", page("HotSpot offer", "Stay online with a HotSpot voucher."));
				} else if (sessionUser() != null) {
					StandIns.reply(exchange, 200, "text/html", page("HotSpot test", "You are online."));
				} else {
					StandIns.reply(exchange, 200, "text/html", portalPage());
				}
			}
		};
	}

	private synchronized byte[] portalPage() throws IOException {
		String body = "<!--BANNER" + BANNER + "-->\n<!--BANNERURL" + BANNER_PAGE + "-->\n"
				+ "<form method=\"post\" action=\"https://" + LOGIN_HOST + "/\">"
				+ "<input name=\"username\"/><input name=\"password\" type=\"password\"/></form>\n";
		if (mFreeSite) {
			body += "<!-- FREESITE --><a href=\"https://" + LOGIN_HOST + "/?showFree\">Free 10 minutes</a>\n";
		}
		return page("HotSpot Portal", body);
	}

	HttpHandler loginHandler() {
		return new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getRawQuery();
				Map<String, String> form = form(StandIns.body(exchange));
				String answer;
				if ("accountLogoff".equals(query)) {
					answer = logOff();
				} else if ("showFree".equals(query)) {
					answer = freeLogin();
				} else if ("showVery".equals(query)) {
					answer = register(form.get("confirmSMS"), form.get("confirmKey"));
				} else {
					answer = login(form.get("username"), form.get("password"));
				}
				StandIns.reply(exchange, 200, "text/html", page("HotSpot Portal", answer));
			}
		};
	}

	private synchronized String login(String user, String password) {
		if (user != null && password != null && password.equals(mAccounts.get(user))) {
			mSessionUser = user;
			return "AUTH OK";
		}
		return "Wrong user name or password.";
	}

	private synchronized String logOff() {
		mSessionUser = null;
		return "You are logged off.";
	}

	private synchronized String freeLogin() {
		if (!mFreeSite) {
			return "Error processing request";
		}
		if (!mRegistered) {
			return "REGISTRATION: register your mobile phone number for the free 10 minutes.";
		}
		mSessionUser = FREE_USER;
		mFreeUntil = System.currentTimeMillis() + FREE_MILLIS;
		return "You are online for 10 free minutes.";
	}

	/**
	 * A phone number (385 and 8 or 9 digits) gets a code by SMS; the code sent back registers
	 * the phone.
	 */
	private synchronized String register(String number, String code) {
		if (number != null && number.matches("385\\d{8,9}")) {
			mCodes.put(number, String.format("%06d", mRandom.nextInt(1000000)));
			return "The registration code is on its way by SMS.";
		}
		if (code != null && mCodes.containsValue(code.trim())) {
			mCodes.values().remove(code.trim());
			mRegistered = true;
			return "This phone is registered for the free 10 minutes.";
		}
		return "Error processing request";
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static byte[] page(String title, String body) throws IOException {
		return ("<html><head><title>" + title + "</title></head><body>\n" + body + "\n</body></html>").getBytes("UTF-8");
	}
}
