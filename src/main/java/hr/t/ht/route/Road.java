/*
 * Holds a road's points, which the route decoder fills, plus its name, description, color, width
 * and a coordinate array.
 */
package hr.t.ht.route;

import java.util.Vector;

public class Road {


    public String mName;

    public String mDescription;

    public Vector<Point> mPoints;

    public int mColor;

    public int mWidth;

    /**
     * Road route
     */
    public double[][] mRoute = new double[0][];

    public Road() {
        mPoints=new Vector<Point>();
    }


}
