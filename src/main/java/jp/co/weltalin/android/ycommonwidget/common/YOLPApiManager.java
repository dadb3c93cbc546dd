package jp.co.weltalin.android.ycommonwidget.common;

import android.location.Location;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * YOLPApiManager
 * Yahoo! Open Local Platform API`s Request Manager Class.
 * 
 *   <code><pre>
 *   YOLPApiManager mApiManager = null;    
 *   mApiManager = new YOLPApiManager(YOUR_APPLICATION_ID);
 *    
 *        :
 *    
 *   // implements YOLPApiManager.YOLPApiListener
 *   mApiManager.setListener(this);    
 *   // It searches for to mQuery
 *   mApiManager.setQuery(mQuery);    
 *   // It searches near to mLatitude, mLongitude
 *   mApiManager.setLocation(mLatitude, mLongitude);
 *   // The result is set in WGS(world geodetic system) format
 *   mApiManager.setDatum(YOLPApiManager.WGS);
 *   // The result is set within 1KM
 *   mApiManager.setDistance(1000);
 *   // Result is obtained from 10 pieces
 *   mApiManager.setResultPageAndNum(1, 10);
 *   
 *   // request geoCoder
 *   // Parses the XML data from the Yahoo! APIs, after you will get a YOLPApiData
 *   mApiManager.requestGeoCoder();
 *   // request reverseGeoCoder
 *   // Parses the XML data from the Yahoo! APIs, after you will get a YOLPApiData
 *   mApiManager.requestReverseGeoCoder();
 *    
 *   // You can cancel a download that has been requested
 *   mApiManager.cancel(url);
 *     </pre></code>
 */
public class YOLPApiManager implements YDownloadListener {
    /**
     * geoCoder
     */ 
    public static final String URL_GEOCODER = "http://geo.search.olp.yahooapis.jp/OpenLocalPlatform/V1/geoCoder";
    /**
     * reverseGeoCoder
     */
    public static final String URL_REVERSEGEOCODER = "http://reverse.search.olp.yahooapis.jp/OpenLocalPlatform/V1/reverseGeoCoder";

    /**
     * Tokyo Datum
     */
    public static final String TOKYO = "tky";
    /**
     * world geodetic system
     */
    public static final String WGS = "wgs";
    
    // YOLP application ID
    protected String mAppId;
    // search query
    protected String mQuery;
    
    // latitude
    protected String mLatitude;
    // longitude 
    protected String mLongitude;
    // Coordinate system
    protected String mDatum = WGS;
    
    // distance
    protected String mDistance;
    // result page number
    protected String mResultPage;
    // result number of display
    protected String mResultNum;
    
    // YDownload Manager
    private YDownloadManagerEx mDownloadManager = null;
    // YOLPApiListener
    YOLPApiListener mListener;

    /**
     * response data
     */
    private class ResponseData {
        /**
         * Written on the download thread in onFinishedInBackground and read later in onFinished.
         * Each request gets its own instance, so concurrent requests never share a buffer.
         */
        public byte[] mData; 
    }

    /**
     * listener
     */
    public interface YOLPApiListener {
        /**
         * called when request geocoder is finished correctly
         * @param aStatus
         * @param aUrl
         * @param aData
         */
        void onYOLPApiComplete(int aStatus, String aUrl, byte[] aData);
        /**
         * called when request geocoder is canceled.
         * @param aStatus
         * @param aUrl
         */
        void onYOLPApiCancelled(int aStatus, String aUrl);
    }
    
    /**
     * constructor
     * @param aAppId application id
     */
    public YOLPApiManager(String aAppId) {
        mAppId = aAppId;
        // Each manager owns its own download manager, so cancel and isDownloading only see
        // requests made through this instance.
        mDownloadManager = new YDownloadManagerEx();
    }
    
    /**
     * set search word.
     * @param aQuery : search word
     * @throws UnsupportedEncodingException 
     */
    public void setQuery(String aQuery) throws UnsupportedEncodingException {
        // Stored already URL-encoded as UTF-8, so the URL builder appends it unchanged. This
        // matches ei=UTF-8.
        mQuery = URLEncoder.encode(aQuery, "utf-8");
    }

    /**
     * set latitude , longitude
     * @param aLatitude latitude
     * @param aLongitude longitude
     */
    public void setLocation(double aLatitude, double aLongitude) {
        // Sent as Double.toString text. Magnitudes below 0.001 come out in E notation, e.g.
        // 1.0E-4.
        mLatitude = String.valueOf(aLatitude);
        mLongitude = String.valueOf(aLongitude);
    }
    
    /**
     * set location
     * @param aLocation android.location.Location
     */
    public void setLocation(Location aLocation) {
        mLatitude = String.valueOf(aLocation.getLatitude());
        mLongitude = String.valueOf(aLocation.getLongitude());
    }
    
    /**
     * set datum system type
     * @param datum TOKYO or WGS
     */
    public void setDatum(String datum) {
        // Appended to the URL without encoding. null leaves the datum parameter out.
        mDatum = datum;
    }

    /**
     * set distance
     * @param aDistance distance
     */
    public void setDistance(int aDistance) {
        mDistance = Integer.toString(aDistance);
    }

    /**
     * set result page and result number
     * @param aPage page number
     * @param aNumber the number of results
     */
    public void setResultPageAndNum(int aPage, int aNumber) {
        mResultPage = Integer.toString(aPage);
        mResultNum = Integer.toString(aNumber);
    }

    /**
     * set listener
     * @param aListener 
     */
    public void setListener(YOLPApiListener aListener) {
        mListener = aListener;
    }

    @Override
    public void onStarted(YDownloadItem item) {
    }

    @Override
    public void onCancelled(YDownloadItem item) {
        // Without a listener the cancellation is dropped silently.
        if (mListener != null) {
            mListener.onYOLPApiCancelled(item.getStatusCode(), item.getUrl());
        }
    }

    @Override
    public boolean onFinishedInBackground(YDownloadItem item) {
        // Runs on the download thread. It reads the whole body into the ResponseData given at
        // request time. mData becomes null when the stream is null or the read fails.
        InputStream input = item.getInputStream();
        ResponseData optObj = (ResponseData) item.getOptionalObj();
        optObj.mData = YStreamUtil.inputStreamToByte(input);
        return true;
    }

    @Override
    public void onFinished(YDownloadItem item) {
        // Passes on the bytes stored in the background step. They may be null, so listeners must
        // check before parsing.
        if (mListener != null) {
            ResponseData optObj = (ResponseData) item.getOptionalObj();
            mListener.onYOLPApiComplete(item.getStatusCode(), item.getUrl(), optObj.mData);
        }
    }
    
    /**
     * get geocoder url with parameter
     * @throws Exception if there is incorrect parameter.
     */
    public String getGeoCoderUrl() throws Exception {
        // The geocoder needs both appid and query. Every other parameter is added only when it was
        // set.
        if (mAppId == null || mQuery == null) {
            throw new Exception("Request parameter invalid."); 
        }
        
        String url = URL_GEOCODER + "?appid=" + mAppId + "&ei=UTF-8";
        if (mQuery != null) {
            url += "&query=" + mQuery;
        }
        if (mResultPage != null) {
            url += "&page=" + mResultPage;
        }
        if (mResultNum != null) {
            url += "&results=" + mResultNum;
        }
        if (mLatitude != null) {
            url += "&lat=" + mLatitude;
        }
        if (mLongitude != null) {
            url += "&lon=" + mLongitude;
        }
        if (mDistance != null) {
            url += "&dist=" + mDistance;
        }
        if (mDatum != null) {
            url += "&datum=" + mDatum;
        }
        return url;
    }
    
    /**
     * get reverseGeoCoder url with parameter
     * @throws Exception if there is incorrect parameter.
     */
    public String getReverseGeoCoderUrl() throws Exception {
        // The reverse geocoder needs appid, lat and lon. It never sends query, page or result
        // count.
        if (mAppId == null || mLatitude == null || mLongitude == null ) {
            throw new Exception("Request parameter invalid."); 
        }
        
        String url = URL_REVERSEGEOCODER + "?appid=" + mAppId;
        if (mLatitude != null) {
            url += "&lat=" + mLatitude;
        }
        if (mLongitude != null) {
            url += "&lon=" + mLongitude;
        }
        if (mDatum != null) {
            url += "&datum=" + mDatum;
        }
        return url;
    }

    /**
     * request geoCoder web-api.
     * @throws Exception if there is incorrect parameter.
     */
    public void requestGeoCoder() throws Exception {
        String url = getGeoCoderUrl();
        // A fresh ResponseData travels with the request as its optional object, and the callbacks
        // cast it back.
        mDownloadManager.requestDownload(url, this, new ResponseData());
    }
    
    /**
     * request reverseGeoCoder web-api.
     * @throws Exception if there is incorrect parameter.
     */
    public void requestReverseGeoCoder() throws Exception {
        String url = getReverseGeoCoderUrl();
        mDownloadManager.requestDownload(url, this, new ResponseData());
    }
    
    /**
     * is the url queued for download ?
     * @param aUrl  
     */
    public boolean isDownloading(String aUrl) {
        return mDownloadManager.isReadyUrl(aUrl);
    }
    
    /**
     * cancel a download that has been requested
     * @param aUrl
     */
    public void cancel(String aUrl) {
        // Downloads are identified by URL. Keep the string from getGeoCoderUrl or
        // getReverseGeoCoderUrl to cancel later. Requests with identical parameters produce
        // identical URLs.
        mDownloadManager.cancelDownload(aUrl);
    }

    /**
     * cancel all request
     */
    public void cancelAll() {
        mDownloadManager.cancelDownloadAll();
    }

    /**
     * cancels All downloads in the queue.
     */
    public void cancelDownloadAll() {
        mDownloadManager.cancelDownloadAll();
    }
}
