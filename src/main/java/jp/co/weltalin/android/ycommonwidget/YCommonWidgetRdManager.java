/*
 * Builds redirect-and-count URLs for a tracking server and sends them as background GET requests.
 * The constructor sets the app type from the package name, the browser type from whether a
 * specific app is installed, and the static URL prefix. It then caches the WebView user agent in a
 * static field shared by all instances. Each getter appends path segments to that prefix and ends
 * with a star followed by either a target URL or a fixed image URL. doHttpRequest sends such a URL
 * once with that user agent and discards the response.
 */
package jp.co.weltalin.android.ycommonwidget;

import android.content.Context;
import android.webkit.WebView;

import jp.co.weltalin.android.ycommonwidget.search.BrowseableIntent;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class YCommonWidgetRdManager
{
    private static final String RDURL_STATIC = "http://rd.weltalin.co.jp/smartphone/app/android/";

    private static final String DAILY = "daily";
    private static final String COUNT = "count";
    private static final String APP = "app";
    private static final String BROWSER_YJAPP = "yja";
    private static final String BROWSER_COMMON = "brw";
    private static final String YJWIDGET = "yjwidget";
    private static final String COMMONWIDGET = "ycomwidget";
    private static final String PACKAGE_YJWIDGET = "jp.co.weltalin.android.yjwidget";
    /**
     * Static, so the WebView is created at most once per process; every instance's request threads
     * read it.
     */
    private static String mBrowserUserAgent = null;

    private static final String IMAGE_URL = "http://i.yimg.jp/i/space.gif";

    public static final String FUNC_WHEATER = "weather";
    public static final String FUNC_MARKET = "market";
    public static final String FUNC_TOPICS = "topics";
    public static final String FUNC_FORTUNE = "fortune";
    public static final String FUNC_SERVICE = "service";
    public static final String FUNC_WIDGET_Y = "ytop1";
    public static final String FUNC_SEARCH_Y = "ytop2";

    public static final String TYPE_APP = "app";
    public static final String TYPE_4_2 = "4_2";
    public static final String TYPE_4_1 = "4_1";
    public static final String TYPE_COMMON = "common";
    private static final String MARKET = "market";

	private Context mContext = null;
    private String mPackageName = null;
    private String mAppType = null;
    private String mBrowserType = null;
	private String mStaticUrl = null;

	public YCommonWidgetRdManager(Context aContext)
	{
		mContext = aContext.getApplicationContext();
		// Must come before getRdStaticUrl, which reads mAppType to build the prefix.
		checkAppType();
		initBrowserType();
		// Stores the prefix in mStaticUrl, which the count URL getters read directly instead of
		// calling this method.
		getRdStaticUrl();
	    getBrowserUserAgent(mContext); // WebKitのUserAGentを取得
	}

	/**
	 * RD経由固定部分のURL取得
	 * @return RD経由のURL固定部分
	 */
	public String getRdStaticUrl()
	{
		// Recomputed on each call; for example, with app type ycomwidget the prefix is the base
		// followed by ycomwidget/.
		mStaticUrl = RDURL_STATIC + mAppType + "/";
		return mStaticUrl;
	}

	/**
	 * RD経由URL取得
	 * @param aUrl 接続先URL
	 * @return RD経由URL
	 */
	public String getRdWebUrl(String aUrl, String aType)
	{
    	// RD用URL作成
    	String rdUrl = getRdStaticUrl();
    	rdUrl += aType + "/";
    	rdUrl += mBrowserType + "/";
    	// The star separates the tracking path from the destination, and the destination is
    	// appended exactly as given.
    	rdUrl += "*" + aUrl;
		return rdUrl;
	}

	/**
	 * クリック(遷移)URL取得
	 * @param aKey 識別用キー
	 * @return RD経由URL
	 */
	public String getRdActionUrl(String aKey, String aType)
	{
		String rdUrl = mStaticUrl + COUNT + "/";
    	rdUrl += aKey + "/";
    	rdUrl += aType + "/";
    	rdUrl += "*" + IMAGE_URL;
    	return rdUrl;
	}

	/**
	 * アプリダウンロードURL取得
	 * @param packageName パッケージ名
	 * @return RD経由URL
	 */
	public String getRdAppUrl(String aType, String packageName)
	{
		String rdUrl = mStaticUrl + COUNT + "/" + APP + "/";
    	rdUrl += aType + "/";
    	rdUrl += packageName + "/";
    	rdUrl += "*" + IMAGE_URL;
    	return rdUrl;
	}

	/**
	 * マーケットURL取得
	 * @param aUrl 接続先URL
	 * @return RD経由URL
	 */
	public String getRdMarketUrl(String aUrl, String aType)
	{
		String rdUrl = mStaticUrl + COUNT + "/" + MARKET + "/";
    	rdUrl += aType + "/";
    	rdUrl += "*" + aUrl;
    	return rdUrl;
	}

	/**
	 * DAU取得用URL取得
	 * @param fr fr
	 * @return RD経由URL
	 */
	public String getRdActiveUuUrl(String fr)
	{
		String rdUrl = mStaticUrl + COUNT + "/" + DAILY + "/";
		// fr becomes a single path segment; a slash inside it would add another segment.
		rdUrl += fr + "/" + "*" + IMAGE_URL;
    	return rdUrl;
	}

	/**
	 * パッケージ名からアプリタイプを決定
	 */
	private String checkAppType()
	{
		mAppType = COMMONWIDGET;
	    mPackageName = mContext.getPackageName();
	    // Only an exact match on this one package switches the type; any other package counts as
	    // the common widget.
	    if(mPackageName.equals(PACKAGE_YJWIDGET)){
	    	mAppType = YJWIDGET;
	    }

	    return mAppType;
	}

	 /**
	  * ブラウザ種別を決定
	  */
	public void initBrowserType()
	{
    	mBrowserType = BROWSER_COMMON;
	    if(BrowseableIntent.isYjappInstalled(mContext))
	    {
	    	mBrowserType = BROWSER_YJAPP;
	    }
	}

	 /*
	  * UserAgentを指定してRD経由URLへリクエストするメソッド
	  */
	public void doHttpRequest(final Context aContext, final String aUrl)
	{
		// Each call starts a new thread, so the caller (for example, a broadcast receiver) is not
		// blocked by the network; no success or failure is reported back.
		new Thread(new Runnable()
		{
			public void run() 
			{
				final HttpGet httpGet = new HttpGet(aUrl);
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpParams httpParams = httpClient.getParams();
				// The connect timeout and the read timeout are both 30 seconds.
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
				HttpConnectionParams.setSoTimeout(httpParams, 30000);
				httpParams.setParameter(CoreProtocolPNames.USER_AGENT, mBrowserUserAgent);
				// Redirects are not followed, so the request stops at the counting server instead
				// of loading the redirect target.
				httpParams.setParameter(ClientPNames.HANDLE_REDIRECTS, false);
				try 
				{
					HttpResponse response = httpClient.execute(httpGet);
					// Consuming the body releases the connection before the connection manager is
					// shut down.
					response.getEntity().consumeContent();
				} catch (Exception e)
				{
					// 異常時は接続をキャンセル
					httpGet.abort();
				}
				// 後処理
				httpClient.getConnectionManager().shutdown();
			}
		}).start();
	}

	public synchronized String getBrowserUserAgent(Context aContext)
	{
		// The null check creates the WebView only once; synchronized stops two callers on the same
		// instance from both creating one.
		if(mBrowserUserAgent == null)
		{
			WebView web = new WebView(aContext.getApplicationContext());
			mBrowserUserAgent = web.getSettings().getUserAgentString();
			web.destroy();
		}
		return mBrowserUserAgent;
	}
}
