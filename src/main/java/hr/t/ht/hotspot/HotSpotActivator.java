/*
 * Finds open wifi access points named "HotSpot", joins one, probes through a captive login portal
 * whether the internet is reachable, and runs login, logout and free-access requests over HTTPS on
 * background threads. refreshStatus is the main entry: it checks in turn whether wifi is off,
 * whether a network is joined, and whether that network is a HotSpot, then hands off to one do*
 * helper. Each path writes mCurrentStatus, which worker threads and the UI thread share, and
 * reports it through a StatusListener. Connected time is counted in milliseconds by
 * startCountingTime and countTime and kept across runs by storeTime and readTime. Each
 * connectivity probe also reads banner markers from the page and can start a single banner
 * download.
 */
package hr.t.ht.hotspot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HotSpotActivator {
	/**
	 * Callback base whose hooks do nothing unless a subclass overrides them. The do* helpers and
	 * the banner success path call it on the UI thread, while sendLogin, sendLogout,
	 * sendFreeSpotLogin, sendFreeSpotSMS and sendFreeSpotCode call it directly on their worker
	 * threads. sendFreeSpotLogin reads mContext to store the free-access status.
	 */
	public static class StatusListener {

		protected Activity mContext;

		public StatusListener(Activity context) {
			mContext = context;
		}

		protected void onSuccess(HotSpotActivator.STATUS status, String username) {
		}

		protected void onError(HotSpotActivator.STATUS status) {
		}

		protected void onFreeSpotCode(boolean b) {
		}

		protected void onFreeSpotSMS(boolean b) {
		}
		
		protected void onBannerUpdated() {
		}
	};

	/**
	 * Connection states reported to listeners. PENDING is the initial value and is set again by
	 * toggleWifi and reset; NONE follows resetStatus and a logout.
	 */
	public enum STATUS {
		NONE,
		PENDING,
		WIFI_OFF,
		HOTSPOT_NONE, // no hotspot in wifi range
		HOTSPOT_NOTCONNECTED, // hotspot in wifi range
		HOTSPOT_CONNECTED, // connect to hotspot
		HOTSPOT_ACTIVE, // internet is available
		WIFI_CONNECTED, // connected to wifi
	};

	private Activity mContext;
	private BroadcastReceiver mReceiver;
	private STATUS mCurrentStatus = STATUS.PENDING;
	private String mCurrentNetName;
	/**
	 * Time from which the next countTime adds elapsed milliseconds.
	 */
	private long mLastTimeMs = 0;
	/**
	 * Total connected milliseconds; -1 means nothing has been counted yet, and countTime raises it
	 * to 0 before adding.
	 */
	private long mConnectedTimeMs = -1;
	/**
	 * Gate for addHotSpotPoint: only -1 permits a connect attempt, and each attempt raises it to
	 * 0. reset, or toggleWifi turning wifi on, sets it back to -1.
	 */
	private int mConnectTo = -1;
	/**
	 * Credentials of the session being timed, compared by startCountingTime to decide whether the
	 * count carries on.
	 */
	private String mLastUserName = "";
	private String mLastPassword = "";
	/**
	 * Set when a login worker starts, and cleared when it gives up with an error.
	 */
	private boolean mHotSpotConnecting = false;
	/**
	 * Whether a HotSpot was in the last scan results while another network was joined; set by
	 * doOnWifi and cleared by getLastScanWifiPoints.
	 */
	private boolean mHotSpotFound = false;
	/**
	 * Counts doNoHotspot calls so that only every tenth one starts a scan.
	 */
	private int mScanPeriod = 0;
	private boolean mHasFree10Min = false;
	private boolean mFree10MinReqLogin = false;
	/**
	 * The two banner flags stop checkConnectivity from starting more than one download;
	 * bannerDownloaded resets them.
	 */
	private boolean mBannerDownloaded = false;
	private boolean mBannerDownloading = false;

	public HotSpotActivator(Activity context) {
		mContext = context;
	}

	/**
	 * Uses the platform's cached scan results and starts no new scan. It picks the strongest
	 * "HotSpot" entry, asks addHotSpotPoint to join it and reports HOTSPOT_CONNECTED if enabling
	 * succeeded, otherwise HOTSPOT_NOTCONNECTED. The listener is called on the caller's thread.
	 */
	synchronized void getLastScanWifiPoints(final StatusListener listener) {
		mHotSpotFound = false;
		final WifiManager manager = (WifiManager) mContext.getSystemService(Activity.WIFI_SERVICE);
		List<ScanResult> configs = manager.getScanResults();
		if (configs != null) {
			boolean hotspotavail = false;
			ScanResult bestSignal = null;
			for (ScanResult config : configs) {
				if (config.SSID != null && config.SSID.equals("HotSpot")) {
					hotspotavail = true;
					// compareSignalLevel(a, b) < 0 means a is weaker. For example, best -70 and
					// candidate -60 gives a negative result, so the candidate wins. A later
					// candidate at -105 is refused by the -100 floor, but the first match is
					// always taken whatever its level.
					if (bestSignal == null || (WifiManager.compareSignalLevel(bestSignal.level, config.level) < 0 && config.level > -100)) {
						bestSignal = config;
					}
				}
			}
			WifiInfo info = manager.getConnectionInfo();
			// Records the joined network's name; the status is then settled by the bestSignal
			// check below.
			if (info.getSSID() != null && hotspotavail) {
				mCurrentStatus = STATUS.WIFI_CONNECTED;
				mCurrentNetName = info.getSSID();
			}
			if (bestSignal != null) {
				boolean b = addHotSpotPoint(bestSignal);
				if (!b) {
					mCurrentStatus = STATUS.HOTSPOT_NOTCONNECTED;
					listener.onSuccess(mCurrentStatus, null);
				} else {
					mCurrentStatus = STATUS.HOTSPOT_CONNECTED;
					listener.onSuccess(mCurrentStatus, null);
				}
				return;
			}

			// Reaching here means no entry had the SSID, because the first match always sets
			// bestSignal, so HOTSPOT_NONE is reported.
			hotspotavail = false;
			if (hotspotavail) {
				mCurrentStatus = STATUS.HOTSPOT_NOTCONNECTED;
			} else {
				mCurrentStatus = STATUS.HOTSPOT_NONE;
			}
			listener.onSuccess(mCurrentStatus, null);
		} else {
			mCurrentStatus = STATUS.HOTSPOT_NONE;
			listener.onSuccess(mCurrentStatus, null);
		}
	}

	/**
	 * One-shot scan. The receiver is registered before startScan so the results broadcast can't
	 * arrive first. The receiver sets HOTSPOT_NOTCONNECTED if any "HotSpot" is visible,
	 * WIFI_CONNECTED if some network is joined, and otherwise HOTSPOT_NONE. It unregisters itself
	 * and clears mReceiver before it reports.
	 */
	void scanWifiPoints(final StatusListener listener) {
		final WifiManager manager = (WifiManager) mContext.getSystemService(Activity.WIFI_SERVICE);
		IntentFilter i = new IntentFilter();
		i.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

		mReceiver = new BroadcastReceiver() {
			public void onReceive(Context c, Intent intent) {
				List<ScanResult> configs = manager.getScanResults();
				boolean hotspotavail = false;
				for (ScanResult config : configs) {
					if (config.SSID != null && config.SSID.equals("HotSpot")) {
						hotspotavail = true;
						break;
					}
				}
				if (hotspotavail) {
					mCurrentStatus = STATUS.HOTSPOT_NOTCONNECTED;
				} else {
					WifiManager manager = (WifiManager) mContext.getSystemService(Activity.WIFI_SERVICE);
					WifiInfo info = manager.getConnectionInfo();
					if (info.getSSID() != null) {
						mCurrentStatus = STATUS.WIFI_CONNECTED;
						mCurrentNetName = info.getSSID();
					} else {
						mCurrentStatus = STATUS.HOTSPOT_NONE;
					}
				}
				mContext.unregisterReceiver(mReceiver);
				mReceiver = null;
				listener.onSuccess(mCurrentStatus, null);
			}
		};
		mContext.registerReceiver(mReceiver, i);
		manager.startScan();
	}

	/**
	 * Unregisters a scan receiver that is still waiting. Once the receiver has fired, mReceiver is
	 * null and nothing happens.
	 */
	void close() {
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	public STATUS getStatus() {
		return mCurrentStatus;
	}

	/**
	 * The wifi switch runs on a new thread, and the status is PENDING until a later refresh sees
	 * the result. Turning wifi on also resets mConnectTo, so addHotSpotPoint may try to connect
	 * again.
	 */
	public void toggleWifi() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				WifiManager manager = (WifiManager) mContext.getSystemService(Activity.WIFI_SERVICE);
				if (!manager.isWifiEnabled()) {
					mConnectTo = -1;
					manager.setWifiEnabled(true);
				} else {
					manager.setWifiEnabled(false);
				}
			}
		});
		t.start();
		mCurrentStatus = STATUS.PENDING;
	}

	public void resetStatus() {
		mCurrentStatus = STATUS.NONE;
		resetLastTime();
	}

	String getCurrentNetName() {
		return mCurrentNetName == null ? "" : mCurrentNetName;
	}

	/**
	 * Runs on a worker thread. If the probe already finds the internet reachable, it logs out
	 * synchronously first. It then makes up to five POST attempts two seconds apart. A body
	 * containing "AUTH OK" stores the credentials, starts timing and reports HOTSPOT_ACTIVE with
	 * the username. An exception on the fifth try, or five answers without the marker, reports
	 * onError.
	 */
	public void sendLogin(final String username, final String password, final StatusListener listener) {
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				mHotSpotConnecting = true;
				if (checkConnectivity(listener)) {
					sendLogout();
				} 

				for (int r = 0; r < 5; r++) {
					DefaultHttpClient httpClient = getHttpClient();
					HttpPost httppost = new HttpPost("https://login.portal.example/");
					try {
						// Add your data
						String data = "username=" + URLEncoder.encode(username, "UTF-8");
						data += "&";
						data += "password=";
						data += URLEncoder.encode(password, "UTF-8");
						StringEntity se = new StringEntity(data, "UTF-8");

						// Set HTTP parameters
						httppost.setHeader("Host", "login.portal.example");
						httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
						httppost.setEntity(se);
						// Execute HTTP Post Request
						HttpResponse response = httpClient.execute(httppost);
						HttpEntity rentity = response.getEntity();
						byte[] array = EntityUtils.toByteArray(rentity);

						String outString = new String(array);
						if (outString.contains("AUTH OK")) {
							mCurrentStatus = STATUS.HOTSPOT_ACTIVE;
							storeUserNamePassword(username, password);
							startCountingTime(username, password);
							listener.onSuccess(mCurrentStatus, username);
							return;
						}
					} catch (ClientProtocolException e) {
						if (r == 4) {
							listener.onError(mCurrentStatus);
							mHotSpotConnecting = false;
							return;
						}
					} catch (IOException e) {
						if (r == 4) {
							listener.onError(mCurrentStatus);
							mHotSpotConnecting = false;
							return;
						}
					}

					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				listener.onError(mCurrentStatus);
				mHotSpotConnecting = false;
			}
		});

		worker.start();
	}

	/**
	 * Always restarts the interval at now. The total goes back to 0 unless the previous username
	 * starts with "hs" or "pw" and both username and password are unchanged. For example, logging
	 * in again as the same "hs…" user keeps the total, while a previous user "bob" resets it.
	 */
	private void startCountingTime(String username, String password) {

		mLastTimeMs = System.currentTimeMillis();
		if ((!mLastUserName.startsWith("hs") && !mLastUserName.startsWith("pw")) || !username.equals(mLastUserName) || !password.equals(mLastPassword)) {
			mLastPassword = password;
			mLastUserName = username;
			mConnectedTimeMs = 0;
		}
	}

	/**
	 * Adds the time since mLastTimeMs and moves that mark to now. For example, a mark 10 000 ms
	 * old adds 10 000. After a pause that should not count, call resetLastTime first.
	 */
	public void countTime() {
		if (mConnectedTimeMs < 0)
			mConnectedTimeMs = 0;
		long time = System.currentTimeMillis();
		mConnectedTimeMs += time - mLastTimeMs;
		mLastTimeMs = System.currentTimeMillis();
	}

	public void resetLastTime() {
		mLastTimeMs = System.currentTimeMillis();
	}

	/**
	 * Splits whole seconds into hours, minutes and seconds and leaves out zero parts. For example,
	 * 3 725 000 ms is 3725 s, which gives "1 H ", leaves 125 s, adds "2 min " and then "5 s".
	 * Exactly 3600 s gives "1 H ". Zero or negative totals give "0 s".
	 */
	public String getConnectedTime() {
		long timesec = mConnectedTimeMs / 1000;
		String value = "";
		if (timesec / 3600 > 0) {
			value = (int) Math.floor(timesec / 3600.) + " H ";
			timesec -= (timesec / 3600) * 3600;
		}
		if (timesec / 60 > 0) {
			value += (int) Math.floor(timesec / 60.) + " min ";
		}
		if (timesec % 60 > 0) {
			value += timesec % 60 + " s";
		}
		if (value.length() == 0)
			value = "0 s";
		return value;
	}

	/**
	 * Writes the timing state and last credentials under the "hotspot" settings name; readTime
	 * reads the same keys back.
	 */
	public void storeTime(Context context) {
		HotSpotSettings settings = new HotSpotSettings(context, "hotspot");
		settings.open();
		settings.set("timestart_", String.valueOf(mLastTimeMs));
		settings.set("timeconn_", String.valueOf(mConnectedTimeMs));
		settings.set("hotspot_lastuser", mLastUserName);
		settings.set("hotspot_lastpassword", mLastPassword);
		settings.save();
		settings.close();
	}

	private static String lookupHost(String hostname) {
		String s = "";
		InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getByName(hostname);
		} catch (UnknownHostException e) {
			return s;
		}
		byte[] addrBytes;
		addrBytes = inetAddress.getAddress();
		s = String.format("%X%X%X%X", addrBytes[3], addrBytes[2], addrBytes[1], addrBytes[0]);
		return s;
	}
	
	/**
	 * Static counter appended to the probe URL, so each request asks for a different address
	 * (none=0, none=1 and so on) across all instances.
	 */
	static int getcnt = 0;

	/**
	 * Blocking GET, so call it off the UI thread; it uses a default client without the timeouts
	 * set by getHttpClient. A body with "FREESITE" sets the free-access flag and one with "HotSpot
	 * Portal" clears it, and both mean not online. Any other non-empty body counts as online. An
	 * empty body or a network error returns false and leaves the flag as it was.
	 */
	public boolean checkConnectivity(final HotSpotActivator.StatusListener listener) {
		boolean online = false;
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet("http://probe.portal.example/HotSpot_Test.html?none="+getcnt);
		getcnt++;
		HttpResponse response;
		try {
			response = client.execute(get);
			HttpEntity rentity = response.getEntity();
			byte[] array = EntityUtils.toByteArray(rentity);
			String outString = new String(array);
			
			// The banner URL is parsed from the page only while HotSpotSettings has none stored.
			if (HotSpotSettings.mBannerUri == null)
				parseBannerWebPage(outString);

			if (!mBannerDownloaded && !mBannerDownloading) {
				String bannerUri = parseBannerUri(outString);
				if (bannerUri != null && listener != null) {
					startBannerDownload(bannerUri, listener);
				}
			}	

			if (outString.contains("FREESITE")) {
				mHasFree10Min = true;
			} else if (outString.contains("HotSpot Portal")) {
				mHasFree10Min = false;
			} else if (outString.length() != 0) {
				mHasFree10Min = false;
				online = true;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return online;
	}

	/**
	 * Restores what storeTime saved. A missing or empty start time means now. An unparsable value,
	 * including a missing total (parseLong on null throws NumberFormatException), restarts the
	 * count at 0. Time since the stored start is then added, so time while the app was closed
	 * counts: a start 60 000 ms ago with a total of 30 000 gives 90 000.
	 */
	public void readTime(Context context) {
		HotSpotSettings settings = new HotSpotSettings(context, "hotspot");
		settings.open();
		String val1 = settings.get("timestart_");
		try {
			if (val1 != null && val1.length() != 0)
				mLastTimeMs = Long.parseLong(val1);
			else
				mLastTimeMs = System.currentTimeMillis();

			String val2 = settings.get("timeconn_");
			mConnectedTimeMs = Long.parseLong(val2);
		} catch (NumberFormatException e) {
			mLastTimeMs = System.currentTimeMillis();
			mConnectedTimeMs = 0;
		}
		
		mLastUserName = settings.get("hotspot_lastuser");
		mLastPassword = settings.get("hotspot_lastpassword");
		
		mConnectedTimeMs += System.currentTimeMillis() - mLastTimeMs;
		mLastTimeMs = System.currentTimeMillis();
		if (mLastUserName == null)
			mLastUserName = "";
		if (mLastPassword == null)
			mLastPassword = "";
		settings.close();
	}

	public void tryToConnect() {
	}

	/**
	 * Acts only while mConnectTo is negative, and any attempt, even a failed one, closes the gate
	 * until reset. It reuses a saved configuration whose SSID matches, bare or quoted, and whose
	 * BSSID is the scanned one. Otherwise it adds an open, unencrypted configuration pinned to
	 * that BSSID. It returns whether enableNetwork succeeded, and returns false without trying
	 * once the gate is closed.
	 */
	public boolean addHotSpotPoint(ScanResult network) {
		boolean ok = false;
		if (mConnectTo < 0) {

			WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			List<WifiConfiguration> configs = wifi.getConfiguredNetworks();

			for (WifiConfiguration config : configs) {
				// Saved configurations normally hold the SSID in double quotes, so both forms are
				// checked.
				if (config.SSID.equals("HotSpot") || config.SSID.equals("\"HotSpot\"")) {
					if (network.BSSID.equals(config.BSSID)) {
						ok = wifi.enableNetwork(config.networkId, true);
						mConnectTo++;
						return ok;
					}
				}
			}
			WifiConfiguration wc = new WifiConfiguration();
			wc.SSID = "\"HotSpot\"";
			wc.BSSID = network.BSSID;
			wc.hiddenSSID = false;
			wc.status = WifiConfiguration.Status.ENABLED;
			wc.priority = 10;
			wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			int res = wifi.addNetwork(wc);
			// Passing true to enableNetwork also disables the other saved networks so the device
			// moves to this one.
			ok = wifi.enableNetwork(res, true);
			mConnectTo++;
		}
		return ok;
	}

	/**
	 * Returns to the start state, which allows one new connect attempt and marks the connected
	 * time as not yet counted.
	 */
	public void reset() {
		mCurrentStatus = STATUS.PENDING;
		mLastTimeMs = 0;
		mConnectedTimeMs = -1;
		mConnectTo = -1;
	}

	public boolean hotspotFound() {
		return mHotSpotFound;
	}

	/**
	 * Connects through addHotSpotPoint from cached results, so it returns false after the first
	 * attempt until mConnectTo is reset.
	 */
	public boolean forceToHotSpot() {
		boolean b = false;
		final WifiManager manager = (WifiManager) mContext.getSystemService(Activity.WIFI_SERVICE);
		List<ScanResult> configs = manager.getScanResults();
		if (configs != null) {
			ScanResult bestSignal = null;
			for (ScanResult config : configs) {
				if (config.SSID != null && (config.SSID.equals("HotSpot") || config.SSID.equals("\"HotSpot\""))) {
					if (bestSignal == null || (WifiManager.compareSignalLevel(bestSignal.level, config.level) < 0)) {
						bestSignal = config;
					}
				}
				// the first matching access point is used
				if (bestSignal != null)
					break;
			}
			if (bestSignal != null) {
				b = addHotSpotPoint(bestSignal);
			}
		}
		return b;
	}

	/**
	 * Runs the decision on a new thread. If wifi is off, it reports WIFI_OFF. If joined to a
	 * HotSpot, it calls doOnHotspot; if joined to another network, doOnWifi. If nothing is joined,
	 * it tries doConnectOnHotSpot and falls back to doNoHotspot when that returns false.
	 */
	public void refreshStatus(final HotSpotActivity context, final StatusListener listener, final boolean checkHotspot) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				final WifiManager manager = (WifiManager) mContext.getSystemService(Activity.WIFI_SERVICE);
				if (doWifiOff(context, manager, listener)) {

					if (isConnected(manager)) {
						if (isOnHotspot(manager)) {
							doOnHotspot(context, manager, listener, checkHotspot);
						} else {
							doOnWifi(context, manager, listener);
						}
					} else {
						if (!doConnectOnHotSpot(context, manager, listener)) {
							doNoHotspot(context, manager, listener);
						}
					}
				}
			}
		});
		t.start();

	}

	/**
	 * The posted Runnable reads mCurrentStatus when it runs, so a change by another thread before
	 * then is what the listener sees. Scans start on calls 0, 10, 20 and so on.
	 */
	protected void doNoHotspot(final HotSpotActivity context, WifiManager manager, final StatusListener listener) {
		mCurrentStatus = STATUS.HOTSPOT_NONE;
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listener.onSuccess(mCurrentStatus, null);
			}
		});
		if (mScanPeriod % 10 == 0)
			manager.startScan();
		mScanPeriod++;
	}

	/**
	 * Returns true only when a HotSpot is visible and enabling it succeeded, and then reports
	 * HOTSPOT_NOTCONNECTED, meaning joined but not logged in. Once addHotSpotPoint has used its
	 * one attempt, this returns false and the caller reports HOTSPOT_NONE even when an access
	 * point is in range.
	 */
	protected boolean doConnectOnHotSpot(final HotSpotActivity context, WifiManager manager, final StatusListener listener) {
		ScanResult best = getBestHotSpot(manager);
		boolean b;
		if (best == null) {
			// doNoHotspot reports it and scans.
			b = false;
		} else {
			b = addHotSpotPoint(best);
			if (b) {
				mCurrentStatus = STATUS.HOTSPOT_NOTCONNECTED;
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onSuccess(mCurrentStatus, null);
					}
				});
			}
		}
		return b;
	}

	/**
	 * Reports WIFI_CONNECTED with the network's name and records whether a HotSpot is also in
	 * range.
	 */
	protected void doOnWifi(final HotSpotActivity context, WifiManager manager, final StatusListener listener) {
		WifiInfo info = manager.getConnectionInfo();
		if (info.getSSID() != null) {
			mCurrentStatus = STATUS.WIFI_CONNECTED;
			mCurrentNetName = info.getSSID();
			mHotSpotFound = getBestHotSpot(manager) != null;
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onSuccess(mCurrentStatus, null);
				}
			});
		}
	}

	/**
	 * Strongest entry whose SSID matches, bare or quoted, with no signal floor. Returns null if
	 * there are no scan results or no match.
	 */
	private ScanResult getBestHotSpot(WifiManager manager) {
		ScanResult bestSignal = null;
		List<ScanResult> configs = manager.getScanResults();
		if (configs == null)
			return null;
		for (ScanResult config : configs) {
			if (config.SSID != null && (config.SSID.equals("HotSpot") || config.SSID.equals("\"HotSpot\""))) {
				if (bestSignal == null || (WifiManager.compareSignalLevel(bestSignal.level, config.level) < 0)) {
					bestSignal = config;
				}
			}
		}
		return bestSignal;
	}

	/**
	 * With checkconn set, the probe decides between HOTSPOT_ACTIVE and HOTSPOT_CONNECTED. Without
	 * it, no request is made, and an existing HOTSPOT_ACTIVE is kept so a refresh doesn't
	 * downgrade a logged-in session.
	 */
	protected void doOnHotspot(final HotSpotActivity context, WifiManager manager, final StatusListener listener, boolean checkconn) {
		if (checkconn) {
			if (checkConnectivity(listener)) {
				mCurrentStatus = STATUS.HOTSPOT_ACTIVE;
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onSuccess(mCurrentStatus, null);
					}
				});
				return;
			} else {
				mCurrentStatus = STATUS.HOTSPOT_CONNECTED;
				
			}
		}
		if (mCurrentStatus != STATUS.HOTSPOT_ACTIVE) {
			mCurrentStatus = STATUS.HOTSPOT_CONNECTED;
		}
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listener.onSuccess(mCurrentStatus, null);
			}
		});
	}

	/**
	 * getSSID may return the name in double quotes, so both spellings count.
	 */
	protected boolean isOnHotspot(WifiManager manager) {
		WifiInfo info = manager.getConnectionInfo();
		if (info != null) {
			String netname = info.getSSID();
			if (netname != null && (netname.equals("HotSpot") || netname.equals("\"HotSpot\"")))
				return true;
		}
		return false;
	}

	protected boolean isConnected(WifiManager manager) {
		WifiInfo info = manager.getConnectionInfo();
		// Newer platforms give "<unknown ssid>" rather than null when no network is connected.
		return info != null && info.getSSID() != null && !info.getSSID().equals("<unknown ssid>");
	}

	/**
	 * Returns true when wifi is on and the caller should go on. It returns false after posting
	 * WIFI_OFF.
	 */
	protected boolean doWifiOff(final HotSpotActivity context, WifiManager manager, final StatusListener listener) {
		boolean b = true;
		if (!manager.isWifiEnabled()) {
			mCurrentStatus = STATUS.WIFI_OFF;
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onSuccess(mCurrentStatus, null);
				}
			});
			b = false;
		}
		return b;
	}

	/**
	 * Builds a client with 5 s connect and read timeouts and registers https on port 443 through a
	 * socket factory using the browser-compatible hostname verifier. The second client shares the
	 * first one's connection manager and parameters. Setting the default verifier on
	 * HttpsURLConnection applies to every later HttpsURLConnection in the process.
	 */
	static DefaultHttpClient getHttpClient() {
		X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		DefaultHttpClient client = new DefaultHttpClient(httpParameters);

		ClientConnectionManager mgr = client.getConnectionManager();
		SchemeRegistry registry = mgr.getSchemeRegistry();
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		socketFactory.setHostnameVerifier(hostnameVerifier);
		registry.register(new Scheme("https", socketFactory, 443));
		DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());

		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
		return httpClient;
	}

	/**
	 * Worker-thread logout. If the probe says the internet isn't reachable, it reports NONE
	 * without calling the portal. Otherwise it requests the logoff page, waits two seconds and
	 * reports NONE; any error reports onError with the status unchanged.
	 */
	public void sendLogout(final StatusListener listener) {
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {

				if (!checkConnectivity(listener)) {
					mCurrentStatus = STATUS.NONE;
					listener.onSuccess(mCurrentStatus, null);
					return;
				}
				
				DefaultHttpClient httpClient = getHttpClient();
				HttpGet httpget = new HttpGet("https://login.portal.example/?accountLogoff");
				try {
					// Set HTTP parameters
					httpget.setHeader("Host", "login.portal.example");
					httpget.setHeader("Content-Type", "application/x-www-form-urlencoded");
					// Execute HTTP Get Request
					HttpResponse response = httpClient.execute(httpget);

					HttpEntity rentity = response.getEntity();
					byte[] array = EntityUtils.toByteArray(rentity);

					mCurrentStatus = STATUS.NONE;
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					listener.onSuccess(mCurrentStatus, null);
				} catch (ClientProtocolException e) {
					listener.onError(mCurrentStatus);
				} catch (IOException e) {
					listener.onError(mCurrentStatus);
				}
			}
		});

		worker.start();
	}

	/**
	 * Blocking form used by the login workers before they log in again. Errors are ignored, and
	 * the status becomes NONE only when a response arrives.
	 */
	private void sendLogout() {
		DefaultHttpClient httpClient = getHttpClient();
		HttpGet httpget = new HttpGet("https://login.portal.example/?accountLogoff");
		try {
			// Set HTTP parameters
			httpget.setHeader("Host", "login.portal.example");
			httpget.setHeader("Content-Type", "application/x-www-form-urlencoded");
			// Execute HTTP Get Request
			HttpResponse response = httpClient.execute(httpget);

			HttpEntity rentity = response.getEntity();
			byte[] array = EntityUtils.toByteArray(rentity);

			String outString = new String(array);
			mCurrentStatus = STATUS.NONE;
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Only asks whether the active network of any type is connected; unlike checkConnectivity, it
	 * cannot tell whether a login portal is blocking traffic.
	 */
	public boolean isOnline(Activity context) {

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the keys "username" and "password", separate from the last-user keys written by
	 * storeTime.
	 */
	private void storeUserNamePassword(String username, String password) {
		HotSpotSettings settings = new HotSpotSettings(mContext, "hotspot");
		settings.open();
		settings.set("username", username);
		settings.set("password", password);
		settings.save();
		settings.close();
	}

	public boolean hasFree10Min() {
		return mHasFree10Min;
	}

	/**
	 * Same five-try retry loop as sendLogin, posting an autologin request. Any non-empty body ends
	 * the loop. "REGISTRATION" means HOTSPOT_CONNECTED, free status 2 and registration required.
	 * Any other body means HOTSPOT_ACTIVE, free status 1 and timing as "$freeuser$". An empty body
	 * is retried.
	 */
	public synchronized void sendFreeSpotLogin(final StatusListener listener) {
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				mHotSpotConnecting = true;
				if (checkConnectivity(listener)) {
					sendLogout();
				}

				for (int r = 0; r < 5; r++) {
					DefaultHttpClient httpClient = getHttpClient();
					HttpPost httppost = new HttpPost("https://login.portal.example/?showFree");
					try {
						// Add your data
						String data = "autologin=";
						StringEntity se = new StringEntity(data, "UTF-8");
						// Set HTTP parameters
						httppost.setHeader("Host", "login.portal.example");
						httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
						httppost.setEntity(se);
						// Execute HTTP Post Request
						HttpResponse response = httpClient.execute(httppost);
						HttpEntity rentity = response.getEntity();
						byte[] array = EntityUtils.toByteArray(rentity);

						String outString = new String(array);
						// Cleared for every response, so only the latest answer decides whether
						// registration is required.
						mFree10MinReqLogin = false;
						if (outString.length() > 0) {
							if (outString.contains("REGISTRATION")) {
								mHasFree10Min = true;
								mFree10MinReqLogin = true;
								mCurrentStatus = STATUS.HOTSPOT_CONNECTED;
								HotSpotSettings.setFree10MinStatus(listener.mContext, 2);
							} else {
								HotSpotSettings.setFree10MinStatus(listener.mContext, 1);
								mCurrentStatus = STATUS.HOTSPOT_ACTIVE;
								// mLastUserName is set before startCountingTime, so the "hs"/"pw"
								// prefix test fails and a free session always starts counting from
								// 0.
								mLastUserName = "$freeuser$";
								startCountingTime("$freeuser$", "$freeuser$");
							}
							listener.onSuccess(mCurrentStatus, "$freeuser$");
							return;
						}
					} catch (ClientProtocolException e) {
						if (r == 4) {
							listener.onError(mCurrentStatus);
							mHotSpotConnecting = false;
							return;
						}
					} catch (IOException e) {
						if (r == 4) {
							listener.onError(mCurrentStatus);
							mHotSpotConnecting = false;
							return;
						}
					}

					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				listener.onError(mCurrentStatus);
				mHotSpotConnecting = false;
			}
		});

		worker.start();
	}

	/**
	 * Switches to an active free session without any network request; as in sendFreeSpotLogin, the
	 * time count restarts at 0.
	 */
	public void startFree10Min(final StatusListener listener) {
		mCurrentStatus = STATUS.HOTSPOT_ACTIVE;
		mLastUserName = "$freeuser$";
		startCountingTime("$freeuser$", "$freeuser$");
		listener.onSuccess(mCurrentStatus, "$freeuser$");
	}

	public boolean requiresFree10MinRegister() {
		return mFree10MinReqLogin;
	}

	/**
	 * Worker-thread POST of the SMS confirmation. It reports false for an empty body, the error
	 * text, "REGISTRATION" or any exception, and true otherwise.
	 */
	public static void sendFreeSpotSMS(final String sms, final StatusListener listener) {
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {

				DefaultHttpClient httpClient = getHttpClient();
				HttpPost httppost = new HttpPost("https://login.portal.example/?showVery");
				try {
					// Add your data
					String data = "confirmSMS=" + URLEncoder.encode(sms, "UTF-8");
					StringEntity se = new StringEntity(data, "UTF-8");
					// Set HTTP parameters
					httppost.setHeader("Host", "login.portal.example");
					httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
					httppost.setEntity(se);
					// Execute HTTP Post Request
					HttpResponse response = httpClient.execute(httppost);
					HttpEntity rentity = response.getEntity();
					byte[] array = EntityUtils.toByteArray(rentity);

					String outString = new String(array);
					if (outString.length() == 0 || outString.contains("Error processing request") || outString.contains("REGISTRATION")) {
						listener.onFreeSpotSMS(false);
					} else {
						listener.onFreeSpotSMS(true);
					}
				} catch (ClientProtocolException e) {
					listener.onFreeSpotSMS(false);
				} catch (IOException e) {
					listener.onFreeSpotSMS(false);
				}
			}
		});

		worker.start();
	}

	/**
	 * Same checks as sendFreeSpotSMS, but it posts the confirmation key and reports through
	 * onFreeSpotCode.
	 */
	public static void sendFreeSpotCode(final String code, final StatusListener listener) {
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {

				DefaultHttpClient httpClient = getHttpClient();
				HttpPost httppost = new HttpPost("https://login.portal.example/?showVery");
				try {
					// Add your data
					String data = "confirmKey=" + URLEncoder.encode(code, "UTF-8");
					StringEntity se = new StringEntity(data, "UTF-8");
					// Set HTTP parameters
					httppost.setHeader("Host", "login.portal.example");
					httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
					httppost.setEntity(se);
					// Execute HTTP Post Request
					HttpResponse response = httpClient.execute(httppost);
					HttpEntity rentity = response.getEntity();
					byte[] array = EntityUtils.toByteArray(rentity);

					String outString = new String(array);
					if (outString.length() == 0 || outString.contains("Error processing request") || outString.contains("REGISTRATION")) {
						listener.onFreeSpotCode(false);
					} else {
						listener.onFreeSpotCode(true);
					}
				} catch (ClientProtocolException e) {
					listener.onFreeSpotCode(false);
				} catch (IOException e) {
					listener.onFreeSpotCode(false);
				}
			}
		});

		worker.start();
	}

	/**
	 * Markers inside page comments; each value runs from the end of the marker to the next "-->".
	 */
	static final private String BANNERURL_STR = "BANNERURL";
	static final private String BANNER_STR = "BANNER";
	
	/**
	 * Stores the text after "BANNERURL" up to the next "-->", with CR and LF removed but spaces
	 * kept. For example, "<!--BANNERURL abc -->" stores " abc ". Nothing is stored if either
	 * marker is missing.
	 */
	protected void parseBannerWebPage(String webpage) {
		int startPosition = webpage.indexOf(BANNERURL_STR);
		if (startPosition >= 0) {
			startPosition += BANNERURL_STR.length();
			int endPosition = webpage.indexOf("-->",startPosition);
			if (endPosition >= 0) {
				String res = webpage.substring(startPosition, endPosition);
				res = res.replace("\n", "");
				res = res.replace("\r", "");
				
				HotSpotSettings.storeBannerUri(mContext, res);
			}
		}
	}

	/**
	 * For example, in "BANNERURL a -->BANNER b -->" the first match is skipped as part of
	 * BANNERURL and " b " is returned. Returns null when no plain BANNER with a following "-->"
	 * exists.
	 */
	protected String parseBannerUri(String webpage) {
		int startPosition = webpage.indexOf(BANNER_STR);
		// BANNER also begins BANNERURL, which may come first.
		while (startPosition >= 0 && webpage.startsWith(BANNERURL_STR, startPosition)) {
			startPosition = webpage.indexOf(BANNER_STR, startPosition + BANNERURL_STR.length());
		}
		String s = null; 
		if (startPosition >= 0) {
			startPosition += BANNER_STR.length();
			int endPosition = webpage.indexOf("-->",startPosition);
			if (endPosition >= 0) {
				String res = webpage.substring(startPosition, endPosition);
				res = res.replace("\n", "");
				res = res.replace("\r", "");
				s = res;
			}
		}
		return s;
	}

	/**
	 * Streams the response body into an app-private file in 8 KB chunks; mode 0 replaces any
	 * earlier file of that name. Returns true once the stream ends, and false on any HTTP or I/O
	 * error.
	 */
	protected boolean downloadUrl(String url, String fname, Context context) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpGet httpGet = new HttpGet(url);
			final HttpResponse execute = client.execute(httpGet);
			final InputStream content = execute.getEntity().getContent();
			final BufferedInputStream is = new BufferedInputStream(content);
			byte [] bufferarr = new byte[8192];
			FileOutputStream fs = context.openFileOutput(fname, 0);
			final BufferedOutputStream os = new BufferedOutputStream(fs);
			double total = 0;
			double cnt = 0;
			int len;
			while ( (len = is.read(bufferarr)) > 0) {

				total += len;
				cnt += len;				
				os.write(bufferarr, 0, len);
				os.flush();
			}
			os.close();
			fs.close();
			is.close();
			return true;
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;		
	}
	
	/**
	 * mBannerDownloading is set before the thread starts, so a probe that runs during the download
	 * won't start another. Success only notifies the listener on the UI thread and leaves the
	 * flags as they are until bannerDownloaded is called. Failure calls bannerDownloaded(false),
	 * so a later probe can try again.
	 */
	protected void startBannerDownload(final String bannerUri, final StatusListener listener) {
		if (mBannerDownloading || mBannerDownloaded)
			return;
		mBannerDownloading = true;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean res = downloadUrl(bannerUri, "banner.jpg", mContext);
				if (res) {
					mContext.runOnUiThread(new Runnable() {
						public void run() {
							listener.onBannerUpdated();
						}
					});
				} else {
					bannerDownloaded(false);
				}
			}
		});
		t.start();
	}

	/**
	 * true stops any further download, and false allows a new one; both end the in-progress state.
	 */
	public void bannerDownloaded(boolean result) {
		mBannerDownloaded = result;
		mBannerDownloading = false;
	}

	/**
	 * Overrides the status directly; the next refresh or login result can replace it.
	 */
	public void forceStatus(STATUS status) {
		mCurrentStatus = status;
	}

}
