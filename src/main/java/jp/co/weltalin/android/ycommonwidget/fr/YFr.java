/*
 * Works out the FR value that is sent with each search and keeps it in the default
 * SharedPreferences under PREF_KEY. Each public method builds a new YFrDistribution and reads its
 * type, FR value or app ids from it. getFr returns the built-in value for the PREIN type; for any
 * other type a non-empty stored value takes precedence. The setFr overloads write the key: PREIN
 * overwrites it on every call, while the other handled types write only when the stored value is
 * empty, so the first recorded value persists across launches.
 */
package jp.co.weltalin.android.ycommonwidget.fr;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class YFr {

    /**
     * Shared by saveFrInPrefs and loadFrInPrefs; renaming it hides every value stored under the
     * old key.
     */
    public static final String PREF_KEY = "PREIN_FR_TAG";
    /**
     * FR値を取得します。プリインストールの場合は本アプリにインストールされたFR値を、それ以外の場合は保存されたFR値があればそれを返します。
     * 
     * @param context 呼び出し元のアクティビティなど
     * @return 返却するFR値
     */
    public static String getFr(Context context)
    {
        // 返却用のFR値
        String fr = null;
        
        YFrDistribution params = new YFrDistribution();
        // YFrDistribution reports DISTRI, so this built-in value is only a fallback used while
        // nothing is stored.
        fr = params.getFr();
        
        // プリインストールアプリ以外の場合
        if(!YFrParamsAbstract.FR_TYPE_PREIN.equals(params.getType())){
            // 保存されているFR値があればそちらを優先する
            String prefFr = loadFrInPrefs(context);
            // A missing key loads as "", so the built-in value is kept until something non-empty
            // has been saved.
            if(!TextUtils.isEmpty(prefFr)){
                fr = prefFr;
            }
        }
        
        return fr;
    }
    
    /**
     * アプリIDを取得します。
     * @return アプリID
     */
    public static String getAppId(){
        YFrDistribution params = new YFrDistribution();
        return params.getAppId();
    }

    /**
     * アシストアプリIDを取得します。
     * @return アシストアプリID
     */
    public static String getAssistAppId(){
        YFrDistribution params = new YFrDistribution();
        return params.getAssistAppId();
    }
    
    /**
     * プリインストールアプリまたは配布用アプリの場合にFR値を設定します。
     * @param context
     */
    public static void setFr(Context context){
        YFrDistribution params = new YFrDistribution();
        
        // Only PREIN and DISTRI are handled here; BUNDLE and OTHER types leave the preference
        // untouched.
        if(YFrParamsAbstract.FR_TYPE_PREIN.equals(params.getType())){

            saveFrInPrefs(context, params.getFr());

        }else if(YFrParamsAbstract.FR_TYPE_DISTRI.equals(params.getType())){

            String pref = loadFrInPrefs(context);
            // An empty stored string counts as unset, so such a value would be replaced again on a
            // later call.
            if(TextUtils.isEmpty(pref)){ // 1回目の起動時のみ記録する
                saveFrInPrefs(context, params.getFr());
            }
        }
    }
    
    /**
     * FR値を設定します。プリインストールアプリの場合は本アプリのFR値を設定します。
     * @param context
     * @param fr プリインストールされたバンドルアプリ等のFR値
     */
    public static void setFr(Context context, String fr){
        YFrDistribution params = new YFrDistribution();
        
        if(YFrParamsAbstract.FR_TYPE_PREIN.equals(params.getType())){
            // 本アプリにプリインストールされたFR値
            saveFrInPrefs(context, params.getFr());

        }else{
            // Covers every type except PREIN, so the caller's fr is stored only when nothing is
            // saved yet, and the first caller's value wins.
            String pref = loadFrInPrefs(context);
            if(TextUtils.isEmpty(pref)){ // 1回目の起動時のみ記録する
                // バンドルアプリ或いはその他のFR値
                saveFrInPrefs(context, fr);
            }
        }
    }
    
    /**
     * FR値を保存する。
     * @param context コンテキスト
     * @param prefFRtag 保存するFR値
     */
    private static void saveFrInPrefs(Context context, String prefFRtag){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_KEY, prefFRtag);
        // commit writes synchronously, so a getFr call right after setFr already sees the new
        // value.
        editor.commit();
    }

    /**
     * FR値を取得する。
     * @param context コンテキスト
     * @return 保存されているFR値がない場合は空文字
     */
    private static String loadFrInPrefs(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(PREF_KEY, "");
    }
    
}
