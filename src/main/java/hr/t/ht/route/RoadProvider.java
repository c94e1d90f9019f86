/*
 * Turns a directions service JSON reply into a Road. getRoute reads the whole stream, picks the
 * overview polyline of the last route and hands its encoded string to decodeRoad, which rebuilds
 * the points. getUrl builds the request URL whose reply this parsing expects.
 */
package hr.t.ht.route;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoadProvider {
	
	/**
	 * Returns null for a null stream, and an empty Road with no points when reading fails or any
	 * expected JSON key is missing.
	 */
	public static Road getRoute(InputStream stream){
		if (stream==null) { 
			return null;
		}
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder builder = new StringBuilder();
        String line;

        try {
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            JSONObject json = new JSONObject(builder.toString());
         
            
            JSONArray array = json.getJSONArray("routes");
            // An empty routes array gives index -1, which throws JSONException and so yields the
            // empty Road.
            JSONObject routes = array.getJSONObject(array.length()-1);
            JSONObject overviewPolylines = routes.getJSONObject("overview_polyline");
            String encodedString = overviewPolylines.getString("points");
            return decodeRoad(encodedString);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new Road();
    }
	
	
	 /**
	  * Each value is a run of characters. Each character minus 63 gives 5 data bits, plus the 0x20
	  * bit that marks another character to come. An odd result is negative, so 3 becomes ~1 = -2
	  * and 4 becomes 2. The values are deltas, summed onto lat and lng in units of 1e-5 degrees.
	  */
	 private static Road decodeRoad(String encodedString) {

		  int len = encodedString.length();
		  int index = 0;
		  Vector<Point> geopoint=new Vector<Point>();
		  int lat = 0, lng = 0;

		  while (index < len) {
		    int shift = 0;
		    int result = 0;
		    int b;
		    do {
		      b=encodedString.charAt(index++) - 63;
		      result|=(b&0x1f)<<shift;
		      shift+=5;
		    } while (b >= 0x20 && index<len);
		  
		    // A latitude with no longitude characters after it is dropped.
		    if (index>=len){
		      break;
		    }

		    int dlat= (result&1)==1 ? ~(result>>1):(result>>1);

		    lat+=dlat;

		    shift=0;
		    result=0;
		    do {
		      b=encodedString.charAt(index++) - 63;
		      result|=(b&0x1f)<<shift;
		      shift+=5;
		    } while (b >= 0x20 && index<len);
		    int dlng=(result&1)==1 ? ~(result>>1):(result>>1);
		    lng+=dlng;

		    Point p=new Point();
		    p.mLatitude=lat * 1E-5;
		    p.mLongitude=lng * 1E-5;
		    geopoint.add(p);
		  }
		  
		  Road road=new Road();
		  
		  road.mPoints = geopoint;
		  
		  return road;
	}
	 

    /**
     * Coordinates go in through Double.toString, so 45.8, 15.97 gives origin=45.8,15.97.
     */
    public static String getUrl(double fromLat, double fromLon, double toLat, double toLon) {
      StringBuffer urlString = new StringBuffer();
      urlString.append("http://maps.googleapis.com/maps/api/directions/json?origin=");
      urlString.append(Double.toString(fromLat));
      urlString.append(",");
      urlString.append(Double.toString(fromLon));
      urlString.append("&destination=");
      urlString.append(Double.toString(toLat));
      urlString.append(",");
      urlString.append(Double.toString(toLon));
      urlString.append("&sensor=true");
      return urlString.toString();
    }
}
