/*
 * Plain holder for one map point's coordinates in degrees and its labels.
 */
package hr.t.ht.route;

public class Point {

    String mDescription;

    String mName;

    String mIconUrl;

    double mLatitude;

    double mLongitude;

}
