/*
 * Stores string settings in private SharedPreferences and mirrors writes, unless resetFlag is
 * false, into a JSON file on external storage. That file takes precedence on reads whenever
 * storage is mounted and holds a non-empty value. Writes go to SharedPreferences first, then
 * through setPreferenceToStorage, which merges them with the file's six known keys, rewrites the
 * file and broadcasts ACTION_PREFERENCE_CHANGED with the changed keys. Reads and existence checks
 * consult the file first and fall back to SharedPreferences.
 */
package jp.co.weltalin.android.ycommonwidget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jp.co.weltalin.android.ycommonwidget.common.YFileUtil;
import jp.co.weltalin.android.ycommonwidget.common.YJsonBuilder;
import jp.co.weltalin.android.ycommonwidget.common.YJsonParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 設定を管理するクラスです.
 */
public class YCommonWidgetPreferenceManager {

	/**
	 * Used both as the broadcast action and as the extra name under which the list of changed keys
	 * is sent.
	 */
	public static final String ACTION_PREFERENCE_CHANGED = "jp.co.weltalin.android.ycommonwidget.ACTION_PREFERENCE_CHANGED";
	public static final String PREF_NAME = "ycommonwidget_prefs";
	public static final String DATE_ACTIVEUU = "date_activeuu";
	public static final String WIDGET_VERSION = "widget_version";
	public static final String YJWIDGET_VERSION = "yjwidget_version";
	public static final String WIDGET_ADDED = "1";
	public static final String WIDGET_SETTING = "widget_setting";
	public static final String YJWIDGET_SETTING = "yjwidget_setting";
	public static final String WEATHER_LOCATION = "weather_location";	// 天気 位置情報
	public static final String WEATHER_LATITUDE = "weather_latitude";	// 天気 緯度
	public static final String WEATHER_LONGITUDE = "weather_longitude";	// 天気 経度
	public static final String FORTUNE_SETTING = "fortune_setting";		// 占い
	public static final String DATETIME_SETTING = "datetime_setting";	// 時刻の日照設定
	public static final String COLOR_SETTING = "color_setting";			// ウィジェット背景表示
	
	/**
	 * JSON path to the settings object; it must match the "Object" key used when the file is
	 * written.
	 */
	private static final String[] JSON_PREF_BRANCH = new String[]{"Object"};
	private static final String EXTERNAL_PREFERENCE_FILE = "/data/jp.co.weltalin.android.ycommonwidget/ycommonwidget.txt";
	private final String mExternalPrefPath;
	
	private Context mParent = null;
	
	/**
	 * Keeps the context for every SharedPreferences access and broadcast, and fixes the file path
	 * once so all reads and writes on this instance use the same file.
	 */
	public YCommonWidgetPreferenceManager(Context context) {
		mParent = context;
		// The app's own folder on external storage, so other apps neither read nor plant the
		// mirrored settings. Unused while storage is not mounted (see isExternalAvailable).
		mExternalPrefPath = new File(context.getExternalFilesDir(null), EXTERNAL_PREFERENCE_FILE).getPath();
	}
	
	/**
	 * 指定キーに値を設定します.<br/>
	 * @param key
	 * @param value
	 * @param resetFlag
	 */
	public void setPreference(String key, String value, boolean resetFlag) {
		SharedPreferences pref = mParent.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		// commit writes synchronously, so the value is stored before the mirror and broadcast
		// below run.
		editor.commit();
		if (resetFlag == true) {
			Map<String, String> settings = new HashMap<String, String>();
			settings.put(key, value);
			// A single-entry map reuses the bulk storage path, so broadcast rules match the map
			// overload.
			setPreferenceToStorage(settings);
			settings.clear();
		}
	}

	/**
	 * 指定キーに値を設定します.<br/>
	 * @param key
	 * @param value
	 */
	public void setPreference(String key, String value) {
		setPreference(key, value, true);
	}
	/**
	 * 指定キーに値を設定します.<br/>
	 * @param settings
	 * @param resetFlag
	 */
	public void setPreference(Map<String, String> settings, boolean resetFlag) {
		SharedPreferences pref = mParent.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = pref.edit();
		// All keys go through one editor and one commit, and the storage mirror below sends a
		// single broadcast listing every key.
		Set<String> keys = settings.keySet();
		for (String key : keys) {
			editor.putString(key, settings.get(key));
		}
		editor.commit();
		if (resetFlag == true) {
			setPreferenceToStorage(settings);
		}
	}
	/**
	 * 指定キーに値を設定します.<br/>
	 * @param settings
	 */
	public void setPreference(Map<String, String> settings) {
		setPreference(settings, true);
	}
	/**
	 * 指定キーから値を取得します.<br/>
	 * @param key
	 * @return
	 */
	public String getPreference(String key) {
		// The external file wins over SharedPreferences: after setPreference(key, v, false), a
		// file still holding an older non-empty value for key keeps returning that older value.
		if (isExternalAvailable()) {
			String value = getPreferenceFromStorage(key);
			if (value != null && value.length() > 0) {
				return value;
			}
		}
		SharedPreferences pref = mParent.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Null when neither source has the key.
		return pref.getString(key, null);
	}
	
	/**
	 * Preferenceの内容をストレージに保存します.<br/>
	 * 
	 * @param settings 更新対象とする新しいPreference情報
	 */
	private void setPreferenceToStorage(Map<String, String> settings) {

		// 一行も設定情報がない場合は処理不要
		if (settings == null || settings.size() == 0) {
			// Empty or null input skips both the file rewrite and the broadcast.
			return ;
		}
		
		// ストレージから旧設定情報を取得
		Map<String, Object> current = new HashMap<String, Object>();
		// Existing file contents are read first so other settings survive the rewrite; only the
		// six keys read below are carried over, so any other key in the old file is dropped.
		byte[] source = YFileUtil.read(mExternalPrefPath);
		if (source != null && source.length > 0) {
			try {
				YJsonParser parser = new YJsonParser(new String(source));
				try {
					// Each key has its own try, so one missing or malformed key loses only that
					// value.
					current.put(WEATHER_LOCATION, parser.getString(JSON_PREF_BRANCH, WEATHER_LOCATION));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					current.put(WEATHER_LATITUDE, parser.getString(JSON_PREF_BRANCH, WEATHER_LATITUDE));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					current.put(WEATHER_LONGITUDE, parser.getString(JSON_PREF_BRANCH, WEATHER_LONGITUDE));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					current.put(FORTUNE_SETTING, parser.getString(JSON_PREF_BRANCH, FORTUNE_SETTING));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					current.put(DATETIME_SETTING, parser.getString(JSON_PREF_BRANCH, DATETIME_SETTING));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					current.put(COLOR_SETTING, parser.getString(JSON_PREF_BRANCH, COLOR_SETTING));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				// Reached when the file cannot be parsed as JSON; current then stays empty and the
				// rewrite keeps only the new settings.
				e.printStackTrace();
			}
		}

		// 新しい設定値をマージして、broadcastの要否を判定
		boolean broadcast = true;
		ArrayList<String> updates = new ArrayList<String>();
		Set<String> keys = settings.keySet();
		for (String key : keys) {
			current.put(key, settings.get(key));
			
			updates.add(key);
			// A change to WIDGET_SETTING or YJWIDGET_SETTING suppresses the broadcast for the
			// whole batch, including other keys in the same map.
			if (YCommonWidgetPreferenceManager.WIDGET_SETTING.equals(key) ||
				YCommonWidgetPreferenceManager.YJWIDGET_SETTING.equals(key)) {
				broadcast = false;
			}
		}
		// The broadcast below is sent even when storage is not mounted and the file is not
		// written.
		if (isExternalAvailable() == true) {
			
			// Preferenceファイルを更新
			try {
				JSONObject obj = YJsonBuilder.putObject("Object", current);
				YFileUtil.write(mExternalPrefPath, obj.toString().getBytes());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		current.clear();
		
		// broadcastの物にはブロードキャストを発行
		if (broadcast == true) {
			Intent intent = new Intent(ACTION_PREFERENCE_CHANGED);
			intent.putStringArrayListExtra(ACTION_PREFERENCE_CHANGED, updates);
			mParent.sendBroadcast(intent);
		}
	}
	
	/**
	 * ストレージに保存された値を取得します.<br/>
	 * 
	 * @param key 保存時のキー
	 * @return 保存された値
	 */
	private String getPreferenceFromStorage(String key) {
		String ret = null;
		byte[] source = YFileUtil.read(mExternalPrefPath);
		if (source != null && source.length != 0) {
			try {
				YJsonParser parser = new YJsonParser(new String(source));
				// Stays null when the file is missing or empty or its contents fail to parse.
				ret = parser.getString(JSON_PREF_BRANCH, key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * 外部ストレージが利用可能かを返却します.<br/>
	 * @return true:利用可能, false:不可
	 */
	public static boolean isExternalAvailable() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; a read-only mount returns false, so both file reads and file
		// writes are skipped then.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Preferenceに値が保存されているかを返却します(DEFAULT以外).<br/>
	 */
	public boolean isExistPreference(String key) {
		boolean ret = false;
		if (isExternalAvailable() == true) {
			String value = getPreferenceFromStorage(key);
			// A non-empty file value counts as present; otherwise contains is used, so a key
			// stored in SharedPreferences with an empty string still counts.
			if (value != null && value.length() > 0) {
				return true;
			}
		}
		SharedPreferences pref = mParent.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		ret = pref.contains(key);
		return ret;
	}
	
	/**
	 * SharedPreferences変更ListenerのResister.<br/>
	 * 
	 * @param listener Registerを行うリスナー
	 */
	public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		// The listener sees only SharedPreferences changes, not values that exist only in the
		// external file.
		SharedPreferences pref = mParent.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		pref.registerOnSharedPreferenceChangeListener(listener);
	}
	
	/**
	 * SharedPreferences変更ListenerのUnresister.<br/>
	 * 
	 * @param listener Registerを行うリスナー
	 */
	public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		SharedPreferences pref = mParent.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		pref.unregisterOnSharedPreferenceChangeListener(listener);
	}
	
} // End of Class
