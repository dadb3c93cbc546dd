/*
 * Builds the ACTION_VIEW intent used to open a URL. If a particular package resolves a VIEW
 * intent, the intent is pinned to that package and carries an extra naming mPackageName. Otherwise
 * it is a plain VIEW intent that any handler may take. A static helper also reports whether an
 * active network is connected.
 */
package jp.co.weltalin.android.ycommonwidget.search;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.util.List;

/**
 * Browserを起動するIntentのユーティリティークラス
 */
public class BrowseableIntent{

    private static final String YTOP_URL = "http://www.weltalin.co.jp/";
    
    private static String PACKAGE_YJAPP = "jp.co.weltalin.android.yjtop";
    private static String EXTRA_YJAPP_BROWSER = "jp.co.weltalin.android.yjtop.EXTRA_START_BROWSER_PACKAGE";
    private static String PACKAGE_YCOMMONWIDGET = "jp.co.weltalin.android.ycommonwidget";
    
    private	String	uri = "";
    private Context mContext = null;
    /**
     * Sent as the EXTRA_YJAPP_BROWSER value; setPackageName replaces it.
     */
    private String mPackageName = PACKAGE_YCOMMONWIDGET;
    
    /**
     * 空のコンストラクタ
     */
    public BrowseableIntent() {
    }
    
    /**
     * コンストラクタ
     * @param uri	ブラウザに表示するuri文字列
     */
    public BrowseableIntent(String uri) {
        setUri(uri);
    }
    
    public BrowseableIntent(Context context, String uri) {
        // Keeps the application context so the instance does not hold on to the calling activity.
        mContext = context.getApplicationContext();
        setUri(uri);
    }
    
    public void setContext(Context context) {
        mContext = context.getApplicationContext();
    }
    
    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    
    /**
     * uri文字列を得る
     * @return　uri
     */
    public String getUri()
    {
        return uri;
    }
    
    /**
     * uri文字列を設定する
     * @param uri　設定した文字列
     */
    public void setUri(String uri)
    {
        this.uri = uri;
    }

    
    /**
     * 設定された情報からIntentインスタンス作成
     * @return　作成済みIntent
     */
    public Intent createIntent()
    {
        //URIが未設定のときは　Ｙ！
        if(uri.equals("")){
            // Replaces the stored uri itself, so getUri returns YTOP_URL afterwards; a null uri
            // would throw at the equals call.
            setUri(YTOP_URL);
        }
        
        Uri	open_uri = Uri.parse(uri);
        Intent intent;
        
        // Without a context (the no-arg or uri-only constructor with no setContext call), this
        // returns false and the plain intent is built.
        if(isYjappInstalled()){
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage(PACKAGE_YJAPP);
            intent.setData(open_uri);
            intent.putExtra(EXTRA_YJAPP_BROWSER, mPackageName);
        }else{
            intent = new Intent(Intent.ACTION_VIEW,open_uri);
        }
        
        return intent;
    }
    
    /**
     * 現在のステータスがネットワークに接続中かどうかを確認する
     * @param context
     * @return 接続中：true　未接続：false
     */
    public static boolean isConnected(Context context){
        boolean result = false;
        
        ConnectivityManager cm =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        // With no active network the result stays false.
        if(ni != null) {
            result = cm.getActiveNetworkInfo().isConnected();
        }
        
        return result;
    }
    
    public boolean isYjappInstalled() {
        if (mContext == null) {
            return false;
        }
        return isYjappInstalled(mContext);
    }
        
    public static boolean isYjappInstalled(Context context) {
        boolean result= false;
        
        //存在確認
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setPackage(PACKAGE_YJAPP);
        i.setData(Uri.parse(YTOP_URL));
        i.putExtra(EXTRA_YJAPP_BROWSER, PACKAGE_YCOMMONWIDGET);
        // Detection resolves an identical pinned VIEW intent; any matching activity counts as
        // installed.
        List<ResolveInfo> res = context.getPackageManager().queryIntentActivities(i,0);
        
        if(res!=null && res.size()!=0){
            result = true;
            res.clear();
        }
        
        return result;
    }
    
}
