/*
 * Builds the fortune web service request URL from the stored sign setting, parses the returned XML
 * into per-date entries, and picks the entry for today's date. The stream overload of
 * getTodayFortuneData chains parseFortuneData into the list overload, and getNavigateUrl reads the
 * page link from the chosen entry.
 */
package jp.co.weltalin.android.ycommonwidget;

import android.content.Context;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.weltalin.android.ycommonwidget.common.YParsedData;
import jp.co.weltalin.android.ycommonwidget.common.YXmlParser;

/**
 * 星占いXMLの読み込みクラスです.<br/>
 */
public class YCommonWidgetFortuneManager {
	/** 星占いURL */
	private static final String URL_FORTUNE = "http://fortune.yahooapis.jp/FortuneWebService/V4/get12astro?appid={APPID}&mode=2&ac=";

	/**
	 * 占い設定が存在するかどうかを返却します.<br/>
	 * @param context コンテキスト
	 * @return boolean
	 */
	public static boolean isSettings(Context context) {
		// Counts a value found in either the external settings file or SharedPreferences.
		boolean ret = false;
		YCommonWidgetPreferenceManager manager = new YCommonWidgetPreferenceManager(context);
		ret = manager.isExistPreference(YCommonWidgetPreferenceManager.FORTUNE_SETTING);
		return ret;
	}
	
	/**
	 * 占いのリクエストURLを返却します.<br/>
	 * @param appId アプリケーションID
	 * @param context コンテキスト
	 * @return URL
	 */
	public static String getRequestUrl(Context context, String appId){
		try {
			YCommonWidgetPreferenceManager manager = new YCommonWidgetPreferenceManager(context);
			if (manager.isExistPreference(YCommonWidgetPreferenceManager.FORTUNE_SETTING) == true) {
				// The setting is stored as a 0-based sign index string; a stored "0" gives a
				// request ending in ac=1, and a non-numeric value throws NumberFormatException,
				// caught below so the method returns null.
				int fortuneSetting = Integer.parseInt(manager.getPreference(YCommonWidgetPreferenceManager.FORTUNE_SETTING));
				fortuneSetting++;	// 設定値はリクエストする番号より1小さくなる
				return (URL_FORTUNE.replace("{APPID}", appId) + (String.valueOf(fortuneSetting)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when no fortune setting exists or any step above threw.
		return null;
	}
	
	/**
	 * 占いXMLデータをパースします.<br/>
	 * @return 占いデータ一覧
	 */
	public static ArrayList<YCommonWidgetFortuneData> parseFortuneData(InputStream inStream) throws YCommonWidgetException {
		
		// XMLデータをパース
		YXmlParser parser = new YXmlParser(inStream);

		YParsedData result = null;
		String patern = "/ResultSet/Result";
		result = parser.get(patern, true);

		if (result != null) {
			ArrayList<YCommonWidgetFortuneData> fortuneList = new ArrayList<YCommonWidgetFortuneData>();
			YParsedData data = null;
			// Each child of the Result node must contain an Asterism node; children without one
			// are skipped rather than failing the parse.
			int size = result.size();
			for (int i = 0; i < size; i++) {
				data = result.getChild(i);
				if (data != null) {
					data = data.getChild("Asterism");
					if (data != null) {
						YCommonWidgetFortuneData fortuneData = new YCommonWidgetFortuneData();
						fortuneData.mDate = data.getValue("Date");			// 日付
						fortuneData.mScore = data.getValue("TotalPoint");	// 評価
						fortuneData.mUrl = data.getValue("Url");			// URL
						fortuneList.add(fortuneData);
					}
				}
			}
			if (fortuneList.isEmpty() == false) {
				return fortuneList;
			} else {
				// A response whose Result children all lack Asterism data is treated as a failure,
				// so this method never returns an empty list.
				throw new YCommonWidgetException("fortuneList is empty");
			}
		} else {
			throw new YCommonWidgetException("section parse fail");
		}
	}
	
	/**
	 * 今日の占いデータを返却します.<br/>
	 * @param fortuneList 占いデータ一覧
	 * @return 今日の占いデータ
	 */
	public static YCommonWidgetFortuneData getTodayFortuneData(List<YCommonWidgetFortuneData> fortuneList) {
		YCommonWidgetFortuneData fortuneData = null;
		// Today is formatted in the device's default time zone, so the matching entry changes at
		// local midnight.
		SimpleDateFormat sdfTo = new SimpleDateFormat("yyyy-MM-dd");
		String toDay = sdfTo.format(new Date(System.currentTimeMillis()));
		for (YCommonWidgetFortuneData data : fortuneList) {
			if (toDay.equalsIgnoreCase(data.mDate) == true) {
				fortuneData = data;
				break;
			}
		}
		// Null when no entry's Date equals today's yyyy-MM-dd string, including for an empty list;
		// an entry with a null mDate never matches.
		return fortuneData;
	}
	
	/**
	 * 今日の占いデータを返却します.<br/>
	 * @param inStream XMLデータ
	 * @return 今日の占いデータ
	 */
	public static YCommonWidgetFortuneData getTodayFortuneData(InputStream inStream) throws YCommonWidgetException {
		ArrayList<YCommonWidgetFortuneData> fortuneList = parseFortuneData(inStream);
		return getTodayFortuneData(fortuneList);
	}
	
	/**
	 * 選択されたの占いページのURLを返却します.<br/>
	 * @param fortuneData 占いデータ
	 * @return Url 占いページのURL
	 */
	public static String getNavigateUrl(YCommonWidgetFortuneData fortuneData) {
		// fortuneData must be non-null, such as a non-null result from getTodayFortuneData.
		return fortuneData.mUrl;
	}
}
