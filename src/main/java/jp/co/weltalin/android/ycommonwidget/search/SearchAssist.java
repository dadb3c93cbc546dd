/*
 * Fetches search suggestions from a remote JSON web service, keeping one instance per app ID in a
 * static map. The constructor only prepares the scheme registry and HTTP parameters;
 * openConnection must run before getQueries so that a client exists. getQueries adds the src,
 * appid and p parameters to the GET URL, sends the request and reads the strings from the
 * response's "Result" array. Any failure along the way returns whatever list has been built, often
 * an empty one, and never throws. closeConnection shuts down the connection manager of the client
 * currently held.
 */
package jp.co.weltalin.android.ycommonwidget.search;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ウェブアシスト時サジェスチョン取得のヘルパークラスです。
 * 
 * シングルトンで実装されています。
 */
public class SearchAssist {
    /** ウェブアシスト時 URI */
    private static final Uri URI_WEBASSISTSEARCH = Uri.parse("http://search.yahooapis.jp/SuggestSearchService/V4/webassistSearch");
    /**
     * Holds one instance per app ID, so repeated getInstance calls with the same ID share a single
     * client and configuration.
     */
    private static final HashMap<String, SearchAssist> mInstances = new HashMap<String, SearchAssist>();
    /**
     * The registry and the params below are built once per instance and reused by every
     * openConnection call.
     */
    private SchemeRegistry schemeRegistry = new SchemeRegistry();
    private HttpParams httpParams = new BasicHttpParams();
    /** アカウントのAPPIDの文字列 */
    private String appID;
    /** 通信クライアント */
    private DefaultHttpClient httpClient;

    /**
     * 通信の設定をします。
     */
    private SearchAssist(String appid) {
        this.appID = appid;
        // Maps plain http to port 80 and https to port 443 for the connection manager.
        this.schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        this.schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        HttpProtocolParams.setVersion(this.httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(this.httpParams, "UTF-8");
        // Timeouts are in milliseconds: 1 second to connect and 5 seconds of socket inactivity
        // while reading.
        HttpConnectionParams.setConnectionTimeout(this.httpParams, 1000);
        HttpConnectionParams.setSoTimeout(this.httpParams, 5000);
    }

    /**
     * SearchAssistインスタンス取得します。
     * @param appid  appIDを指定します
     */
    public static synchronized SearchAssist getInstance(String appid) {
        // Creates the instance lazily under the class lock, so concurrent first calls for one ID
        // still yield a single object.
        if (!mInstances.containsKey(appid)) {
            mInstances.put(appid, new SearchAssist(appid));
        }

        return mInstances.get(appid);
    }

    /**
     * ウェブアシストからサジェスチョンを取得します。
     * @param  context   Contextインスタンス
     * @param  query     検索文字列
     * @return サジェスチョン文字列の配列
     */
    public ArrayList<String> getQueries(Context context, String query) {
        ArrayList<String> assistQueries = new ArrayList<String>();
        // When the device is offline, no request is made and an empty list is returned.
        if (BrowseableIntent.isConnected(context)) {
            Uri.Builder builder = URI_WEBASSISTSEARCH.buildUpon();
            builder.appendQueryParameter("src", "srch");
            builder.appendQueryParameter("appid", this.appID);
            // Uri.Builder percent-encodes the query, so spaces and non-ASCII search text are sent
            // safely.
            builder.appendQueryParameter("p", query);
            HttpGet httpGet = new HttpGet(builder.build().toString());

            HttpResponse response;
            String jsonString;
            try {
                response = this.httpClient.execute(httpGet);
                // Any status other than 200 yields an empty list.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    // Reading the body hands the connection back to the pool.
                    response.getEntity().consumeContent();
                    return assistQueries;
                }
                jsonString = EntityUtils.toString(response.getEntity());
            } catch (Exception e) {
                // Timeouts, I/O errors, and a client that is still null because openConnection
                // never ran all end here, returning the empty list.
                return assistQueries;
            }

            // An empty body skips parsing and returns the empty list.
            if (!TextUtils.isEmpty(jsonString)) {
                try {
                    // The body must be a JSON object whose "Result" array holds strings. If
                    // parsing fails partway, the items added before the failure are kept and
                    // returned.
                    JSONArray JSONArrayQueries = new JSONObject(jsonString).getJSONArray("Result");
                    for (int i = 0; i < JSONArrayQueries.length(); i++) {
                        assistQueries.add(JSONArrayQueries.getString(i));
                    }
                } catch (Exception e) {
                }
            }
        }
        return assistQueries;
    }

    /**
     * 通信の接続をします。
     */
    public synchronized void openConnection() {
        // Each call builds a new client with a thread-safe pooled manager from the shared params
        // and registry, replacing the reference that closeConnection later shuts down.
        this.httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(this.httpParams, this.schemeRegistry), this.httpParams);
    }

    /**
     * 通信の切断をします。
     */
    public synchronized void closeConnection() {
        // The null check lets closeConnection be called before openConnection without failing.
        if (this.httpClient != null) {
            this.httpClient.getConnectionManager().shutdown();
        }
    }

}
