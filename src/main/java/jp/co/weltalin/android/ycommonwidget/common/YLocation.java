package jp.co.weltalin.android.ycommonwidget.common;

import android.location.Location;

/**
 * YLocation
 * 
 * location data.
 * latitude and longitude of TokyoDatum and world geodetic system.
 */
public class YLocation {
    /**
     * Tokyo Datum
     */
    public static final int DATUM_TOKYO = 2;
    /**
     * WGS
     */
    public static final int DATUM_WGS84 = 1;

    /**
     * Tokyo Datum latitude
     */
    public double mTkyLat;
    /**
     * Tokyo Datum longitude
     */
    public double mTkyLon;
    /**
     * world geodetic system latitude
     */
    public double mWgsLat;
    /**
     * world geodetic system longitude
     */
    public double mWgsLon;
    /**
     * constructor
     * @param aLat latitude
     * @param aLon longitude
     * @param aDatum location data system type. set DATUM_TOKYO or DATUM_WGS84 constant.
     */
    public YLocation(double aLat, double aLon, int aDatum) {
        // Any datum other than the two constants matches no case, so all four coordinate fields
        // stay 0.0.
        switch(aDatum) {
        case DATUM_WGS84:
            mWgsLat = aLat;
            mWgsLon = aLon;
            wgs2tky();
            break;
        case DATUM_TOKYO:
            mTkyLat = aLat;
            mTkyLon = aLon;
            tky2wgs();
            break;
        }
    }
     
    /**
     * constructor
     * @param aLoc android.location.Location
     */
    public YLocation(Location aLoc) {
        // Android Location coordinates are WGS84, so the Tokyo Datum pair is derived from them.
        mWgsLat = aLoc.getLatitude();
        mWgsLon = aLoc.getLongitude();
        wgs2tky();
    }
 
    /**
     * Linear approximation from WGS84 to Tokyo Datum. For example, lat 35, lon 139 gives about lat
     * 34.996714, lon 139.003114.
     */
    private void wgs2tky() {
        mTkyLat = mWgsLat + 0.00010696 * mWgsLat - 0.000017467   * mWgsLon - 0.0046020;
        mTkyLon = mWgsLon + 0.000046047* mWgsLat + 0.000083049   * mWgsLon - 0.010041 ;
    }
     
    /**
     * Approximate inverse of wgs2tky. The coefficients differ slightly, so a round trip does not
     * return exactly the starting values.
     */
    private void tky2wgs() {
        mWgsLat = mTkyLat - 0.00010695 * mTkyLat + 0.000017464   * mTkyLon + 0.0046017;
        mWgsLon = mTkyLon - 0.000046038* mTkyLat - 0.000083043   * mTkyLon + 0.010040 ;
    }
}
