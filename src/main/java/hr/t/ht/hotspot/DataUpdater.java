/*
 * Fetches coverage and hotspot lists from two SOAP services on a background thread and flattens
 * each into tab-separated lines. It also downloads the image each coverage record points to, then
 * writes the two texts to the private files coverage.ini and hotspots.ini. doUpdateLocations
 * drives the run: the coverage call fills a vector of image URLs that the download loop then
 * reads, so that call must come first. Results reach the caller only through the UpdateListener
 * callbacks, which run on the worker thread rather than the caller's.
 */
package hr.t.ht.hotspot;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class DataUpdater {

	/**
	 * SOAP action, namespace, method name and endpoint for the coverage request.
	 */
	private static String COVERAGE_SOAP_ACTION = "http://svc-ns.example/GetCoverageData";
	private static String COVERAGE_NAMESPACE = "http://svc-ns.example/";
	private static String COVERAGE_METHOD_NAME = "GetCoverageData";
	private static String COVERAGE_URL = "http://coverage-svc.example/GSMCoverageService.asmx";

	/**
	 * Same four values for the hotspot request.
	 */
	private static String HOTSPOT_SOAP_ACTION = "http://svc-ns.example/HotSpotsList";
	private static String HOTSPOT_NAMESPACE = "http://svc-ns.example/";
	private static String HOTSPOT_METHOD_NAME = "HotSpotsList";
	private static String HOTSPOT_URL = "http://coverage-svc.example/HotSpotService.asmx";

	/**
	 * Returns one line per coverage record with the fields name, zoom, N, S, E, W and image URL,
	 * each followed by a tab, and adds each image URL to downloadurls. Returns null when the call
	 * throws or the body is not a SoapObject, and an empty string when the list holds no object
	 * entries.
	 */
	private String getCoverageData(Vector<String> downloadurls) {
		// Create a SoapObject and set the method name and Namespace as parameters
		SoapObject request = new SoapObject(COVERAGE_NAMESPACE, COVERAGE_METHOD_NAME);

		/*
		 * Create a SoapSerializationEnvelope to send to the Soap server.
		 */
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// The request carries no parameters; only the method element is sent.
		envelope.setOutputSoapObject(request);

		// To call the Web service, create an HttpTransportSE object and pass the URL of
		// the web service via its constructor
		HttpTransportSE androidHttpTransport = new HttpTransportSE(COVERAGE_URL);

		// Invoke the web service
		try {
			androidHttpTransport.call(COVERAGE_SOAP_ACTION, envelope);
		}
		catch (Exception e) {
			e.printStackTrace();
			// Null, not an empty string, lets the caller tell a failed call from an empty list.
			return null;
		}

		String strresult = null;
		// instanceof is also false for a null body, so a missing body returns null here too.
		if (envelope.bodyIn instanceof SoapObject == false)
			return null;

		SoapObject topresult = (SoapObject) envelope.bodyIn;
		strresult = "";
		if (topresult != null) {
			// The first property of the body is treated as the list wrapper, and its children are
			// the records; children that are not SoapObjects are skipped.
			SoapObject result = (SoapObject) topresult.getProperty(0);
			for (int a = 0; a < result.getPropertyCount(); a++) {
				Object property = result.getProperty(a);
				if (property instanceof SoapObject) {
					SoapObject list = (SoapObject) property;
					// For a record named A with zoom 7, bounds 46, 45, 19, 13 and image URL u, the
					// line reads A\t7\t46\t45\t19\t13\tu\t followed by the newline, so every line
					// ends with a tab.
					String name = list.getAttributeAsString("Name");
					strresult += name + "\t";
					String zoom = (String) list.getAttribute("GoogleMapsZoom");
					strresult += zoom + "\t";

					String n = list.getAttributeAsString("N");
					strresult += n + "\t";
					String s = list.getAttributeAsString("S");
					strresult += s + "\t";
					String e = list.getAttributeAsString("E");
					strresult += e + "\t";
					String w = list.getAttributeAsString("W");
					strresult += w + "\t";

					String imgurl = list.getPropertyAsString("ImgWebUrl");
					strresult += imgurl + "\t";
					// The URL is stored lower-cased, so the download uses that form and the saved
					// file name is lower-case too, while the text line keeps the original case.
					downloadurls.add(imgurl.toLowerCase());

					System.out.println((list).getProperty(0).toString());
					strresult += "\n";
				}
			}
		}
		return strresult;
	}

	/**
	 * Returns one line per hotspot record: id, lat, lng, then Name, Address, HomeNo, City and
	 * Phone, each followed by a tab. It has the same null returns as the coverage call. Id, Lat
	 * and Lng are read on every record, while the other five are optional.
	 */
	private String getHotSpotsData() {
		// Create a SoapObject and set the method name and Namespace as parameters
		SoapObject request = new SoapObject(HOTSPOT_NAMESPACE, HOTSPOT_METHOD_NAME);

		/*
		 * Create a SoapSerializationEnvelope to send to the Soap server.
		 */
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);

		// To call the Web service, create an HttpTransportSE object and pass the URL of
		// the web service via its constructor
		HttpTransportSE androidHttpTransport = new HttpTransportSE(HOTSPOT_URL);

		// Invoke the web service
		try {
			androidHttpTransport.call(HOTSPOT_SOAP_ACTION, envelope);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		String strresult = null;
		if (envelope.bodyIn instanceof SoapObject == false)
			return null;

		SoapObject topresult = (SoapObject) envelope.bodyIn;
		System.out.println(topresult.toString());
		String resultString = topresult.toString();

		strresult = "";
		if (topresult != null) {
			SoapObject result = (SoapObject) topresult.getProperty(0);
			for (int a = 0; a < result.getPropertyCount(); a++) {
				Object property = result.getProperty(a);
				if (property instanceof SoapObject) {
					SoapObject list = (SoapObject) property;

					// With a HotspotType the first column joins id and type, so Id 12 and type 3
					// give "12-3\t"; without it the column is just "12\t".
					if (list.hasProperty("HotspotType")) {
						String id = list.getPropertyAsString("Id");
						strresult += id + "-";
						String type = list.getPropertyAsString("HotspotType");
						strresult += type + "\t";
					}
					else {
						String id = list.getPropertyAsString("Id");
						strresult += id + "\t";
					}
					String lat = list.getPropertyAsString("Lat");
					strresult += lat + "\t";
					String lng = list.getPropertyAsString("Lng");
					strresult += lng + "\t";

					// Each optional field always adds exactly one column, and an absent one
					// becomes a single space, so every line has the same column count for the
					// file's reader.
					if (list.hasProperty("Name")) {
						String name = list.getPropertyAsString("Name");
						strresult += name + "\t";
					}
					else {
						strresult += " \t";
					}
					if (list.hasProperty("Address")) {
						String address = list.getPropertyAsString("Address");
						strresult += address + "\t";
					}
					else {
						strresult += " \t";
					}
					if (list.hasProperty("HomeNo")) {
						String homeno = list.getPropertyAsString("HomeNo");
						strresult += homeno + "\t";
					}
					else {
						strresult += " \t";
					}
					if (list.hasProperty("City")) {
						String city = list.getPropertyAsString("City");
						strresult += city + "\t";
					}
					else {
						strresult += " \t";
					}
					if (list.hasProperty("Phone")) {
						String phone = list.getPropertyAsString("Phone");
						strresult += phone + "\t";
					}
					else {
						strresult += " \t";
					}

					strresult += "\n";
				}
			}
		}
		return strresult;
	}

	/**
	 * Fetches url with an HTTP GET and saves the response body in private app storage under the
	 * last path segment of the URL. Returns true once the stream is fully copied, or false on a
	 * protocol or I/O exception.
	 */
	private boolean downloadUrl(String url, Context context) {

		HttpResponse response;

		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			System.out.println(" getting file " + url);
			HttpGet httpget = new HttpGet(url);
			response = httpclient.execute(httpget);
			// For a URL whose path ends in /img/map1.png the file name is map1.png, so two URLs
			// with the same last segment write to the same file.
			String fname = url.substring(url.lastIndexOf('/') + 1);
			InputStream fin = response.getEntity().getContent();
			BufferedInputStream is = new BufferedInputStream(fin);

			byte[] bufferarr = new byte[8192];
			int len;
			// MODE_PRIVATE truncates an existing file of that name, so each run replaces the
			// previous image.
			FileOutputStream fs = context.openFileOutput(fname, Context.MODE_PRIVATE);
			BufferedOutputStream os = new BufferedOutputStream(fs);

			double total = 0, cnt = 0;
			// The loop ends when read reports end of stream with -1.
			while ((len = is.read(bufferarr)) > 0) {

				total += len;
				cnt += len;

				os.write(bufferarr, 0, len);
				os.flush();
			}

			// Closing the buffered stream flushes the last bytes before the file stream is closed.
			os.close();
			fs.close();
			is.close();

			return true;

		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Callback base with empty defaults, so subclasses override only what they need. Each update
	 * calls at most one of the two methods, and it does so from the worker thread.
	 */
	public static class UpdateListener {
		protected void onSuccess() {
		}

		protected void onError() {
		}

	}

	/**
	 * Starts the update on a new thread and returns at once. Inside the thread the order is the
	 * coverage call, the hotspot call, the image downloads, and then the two file writes; the
	 * given context is used from that thread for all file access.
	 */
	public void doUpdateLocations(final Context context, final UpdateListener listener) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Vector<String> downloadurls = new Vector<String>();
				String coverage = getCoverageData(downloadurls);
				String hotspots = getHotSpotsData();

				boolean downloaded = true;
				// With &= the loop keeps going after a failed download, so every image is
				// attempted; downloaded ends false if any one failed, and it stays true when there
				// are no URLs.
				for (String url : downloadurls)
					downloaded &= downloadUrl(url, context);

				// Each text is written only if its call succeeded, so a failed service leaves the
				// previous file in place. A write failure reports onError and skips everything
				// after it, including the hotspot write.
				if (coverage != null) {
					try {
						FileOutputStream file = context.openFileOutput("coverage.ini", Context.MODE_PRIVATE);
						// getBytes encodes with the platform default charset.
						file.write(coverage.getBytes());
						file.close();
					}
					catch (FileNotFoundException e) {
						e.printStackTrace();
						listener.onError();
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						listener.onError();
						return;
					}
				}
				if (hotspots != null) {
					try {
						FileOutputStream file = context.openFileOutput("hotspots.ini", Context.MODE_PRIVATE);
						file.write(hotspots.getBytes());
						file.close();
					}
					catch (FileNotFoundException e) {
						e.printStackTrace();
						listener.onError();
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						listener.onError();
						return;
					}
				}
				// The update fails if a service or an image could not be had; what did arrive is kept.
				if (coverage == null || hotspots == null || !downloaded) {
					listener.onError();
					return;
				}
				listener.onSuccess();
			}
		});
		thread.start();
	}
}
