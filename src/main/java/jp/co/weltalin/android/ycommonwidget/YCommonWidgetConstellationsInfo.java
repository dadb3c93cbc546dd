/*
 * Maps the twelve zodiac signs to a localized display name and a drawable resource ID, either all
 * at once as an ordered list or one at a time by a 0-based index. Both static builders create
 * fresh instances and resolve names through the given Context, so names follow that context's
 * current resources. The list order and the switch cases follow the same sequence, so list
 * position i holds the same name and icon that getConstellationsInfo returns for setting i.
 */
package jp.co.weltalin.android.ycommonwidget;

import android.content.Context;

import java.util.ArrayList;

/**
 * 星座情報.<br/>
 */
public class YCommonWidgetConstellationsInfo {
	/**
	 * Display name resolved from string resources; stays null on an instance built with the
	 * implicit no-argument constructor until setName is called.
	 */
	private String _name;
	/**
	 * Drawable resource ID for the sign's icon, not image data; stays 0 until setImage is called.
	 */
	private int _image;
	
	/**
	 * 名前を取得します.<br/>
	 * @return 星座の名前
	 */
	public String getName() { return _name; }
	/**
	 * アイコンを取得します.<br/>
	 * @return 星座アイコン
	 */
	public int getImage() { return _image; }
	
	/**
	 * 名前を設定します.<br/>
	 * @param name 名前
	 */
	public void setName(String name) { _name = name; }

	/**
	 * アイコンを設定します.<br/>
	 * @param image アイコン
	 */
	public void setImage(int image) { _image = image; }
	
	/**
	 * 星座情報リストを取得します.<br/>
	 * @param context コンテキスト
	 * @return 星座情報リスト
	 */
	public static ArrayList<YCommonWidgetConstellationsInfo> getConstellationsList(Context context) {
		// Filled in fixed order from Aries at index 0 to Pisces at index 11, twelve entries in
		// all, matching cases 0 to 11 of getConstellationsInfo; reordering only one of the two
		// makes list positions disagree with setting values.
		ArrayList<YCommonWidgetConstellationsInfo> list = new ArrayList<YCommonWidgetConstellationsInfo>();

		// 牡羊座
		YCommonWidgetConstellationsInfo wInfo01 = new YCommonWidgetConstellationsInfo();
		wInfo01.setImage(R.drawable.ycommonwidget_icon_m01);		// 牡羊座
		wInfo01.setName(context.getString(R.string.ycommonwidget_f_aries));
		list.add(wInfo01);
		// 牡牛座
		YCommonWidgetConstellationsInfo wInfo02 = new YCommonWidgetConstellationsInfo();
		wInfo02.setImage(R.drawable.ycommonwidget_icon_m02);		// 牡牛座
		wInfo02.setName(context.getString(R.string.ycommonwidget_f_taurus));
		list.add(wInfo02);
		// 双子座
		YCommonWidgetConstellationsInfo wInfo03 = new YCommonWidgetConstellationsInfo();
		wInfo03.setImage(R.drawable.ycommonwidget_icon_m03);		// 双子座
		wInfo03.setName(context.getString(R.string.ycommonwidget_f_gemini));
		list.add(wInfo03);
		// 蟹座
		YCommonWidgetConstellationsInfo wInfo04 = new YCommonWidgetConstellationsInfo();
		wInfo04.setImage(R.drawable.ycommonwidget_icon_m04);		// 蟹座
		wInfo04.setName(context.getString(R.string.ycommonwidget_f_cancer));
		list.add(wInfo04);
		// 獅子座
		YCommonWidgetConstellationsInfo wInfo05 = new YCommonWidgetConstellationsInfo();
		wInfo05.setImage(R.drawable.ycommonwidget_icon_m05);		// 獅子座
		wInfo05.setName(context.getString(R.string.ycommonwidget_f_leo));
		list.add(wInfo05);
		// 乙女座
		YCommonWidgetConstellationsInfo wInfo06 = new YCommonWidgetConstellationsInfo();
		wInfo06.setImage(R.drawable.ycommonwidget_icon_m06);		// 乙女座
		wInfo06.setName(context.getString(R.string.ycommonwidget_f_virgo));
		list.add(wInfo06);
		// 天秤座
		YCommonWidgetConstellationsInfo wInfo07 = new YCommonWidgetConstellationsInfo();
		wInfo07.setImage(R.drawable.ycommonwidget_icon_m07);		// 天秤座
		wInfo07.setName(context.getString(R.string.ycommonwidget_f_libra));
		list.add(wInfo07);
		// 蠍座
		YCommonWidgetConstellationsInfo wInfo08 = new YCommonWidgetConstellationsInfo();
		wInfo08.setImage(R.drawable.ycommonwidget_icon_m08);		// 蠍座
		wInfo08.setName(context.getString(R.string.ycommonwidget_f_scorpio));
		list.add(wInfo08);
		// 射手座
		YCommonWidgetConstellationsInfo wInfo09 = new YCommonWidgetConstellationsInfo();
		wInfo09.setImage(R.drawable.ycommonwidget_icon_m09);		// 射手座
		wInfo09.setName(context.getString(R.string.ycommonwidget_f_sagittarius));
		list.add(wInfo09);
		// 山羊座
		YCommonWidgetConstellationsInfo wInfo10 = new YCommonWidgetConstellationsInfo();
		wInfo10.setImage(R.drawable.ycommonwidget_icon_m10);		// 山羊座
		wInfo10.setName(context.getString(R.string.ycommonwidget_f_capricorn));
		list.add(wInfo10);
		// 水瓶座
		YCommonWidgetConstellationsInfo wInfo11 = new YCommonWidgetConstellationsInfo();
		wInfo11.setImage(R.drawable.ycommonwidget_icon_m11);		// 水瓶座
		wInfo11.setName(context.getString(R.string.ycommonwidget_f_aquarius));
		list.add(wInfo11);
		// 魚座
		YCommonWidgetConstellationsInfo wInfo12 = new YCommonWidgetConstellationsInfo();
		wInfo12.setImage(R.drawable.ycommonwidget_icon_m12);		// 魚座
		wInfo12.setName(context.getString(R.string.ycommonwidget_f_pisces));
		list.add(wInfo12);
		// A new list and new entries are built on every call, so changing the returned list does
		// not affect later calls.
		return list;
	}
	
	/**
	 * 星座情報を取得します.<br/>
	 * @param context コンテキスト
	 * @param setting 設定情報
	 * @return 星座情報
	 */
	public static YCommonWidgetConstellationsInfo getConstellationsInfo(Context context, int setting) {
		// Created before the switch so each case only fills it in; the default branch discards it.
		YCommonWidgetConstellationsInfo info = new YCommonWidgetConstellationsInfo();
		// The setting is a 0-based sign index, while icon numbers run one higher; for example 4
		// selects icon m05 with the Leo name.
		switch (setting) {
		case 0:
			info.setImage(R.drawable.ycommonwidget_icon_m01);		// 牡羊座
			info.setName(context.getString(R.string.ycommonwidget_f_aries));
			break;
		case 1:
			info.setImage(R.drawable.ycommonwidget_icon_m02);		// 牡牛座
			info.setName(context.getString(R.string.ycommonwidget_f_taurus));
			break;
		case 2:
			info.setImage(R.drawable.ycommonwidget_icon_m03);		// 双子座
			info.setName(context.getString(R.string.ycommonwidget_f_gemini));
			break;
		case 3:
			info.setImage(R.drawable.ycommonwidget_icon_m04);		// 蟹座
			info.setName(context.getString(R.string.ycommonwidget_f_cancer));
			break;
		case 4:
			info.setImage(R.drawable.ycommonwidget_icon_m05);		// 獅子座
			info.setName(context.getString(R.string.ycommonwidget_f_leo));
			break;
		case 5:
			info.setImage(R.drawable.ycommonwidget_icon_m06);		// 乙女座
			info.setName(context.getString(R.string.ycommonwidget_f_virgo));
			break;
		case 6:
			info.setImage(R.drawable.ycommonwidget_icon_m07);		// 天秤座
			info.setName(context.getString(R.string.ycommonwidget_f_libra));
			break;
		case 7:
			info.setImage(R.drawable.ycommonwidget_icon_m08);		// 蠍座
			info.setName(context.getString(R.string.ycommonwidget_f_scorpio));
			break;
		case 8:
			info.setImage(R.drawable.ycommonwidget_icon_m09);		// 射手座
			info.setName(context.getString(R.string.ycommonwidget_f_sagittarius));
			break;
		case 9:
			info.setImage(R.drawable.ycommonwidget_icon_m10);		// 山羊座
			info.setName(context.getString(R.string.ycommonwidget_f_capricorn));
			break;
		case 10:
			info.setImage(R.drawable.ycommonwidget_icon_m11);		// 水瓶座
			info.setName(context.getString(R.string.ycommonwidget_f_aquarius));
			break;
		case 11:
			info.setImage(R.drawable.ycommonwidget_icon_m12);		// 魚座
			info.setName(context.getString(R.string.ycommonwidget_f_pisces));
			break;
		default:
			// Any value outside 0 to 11, such as -1 or 12, yields null, so callers must check the
			// result before calling getName or getImage.
			info = null;
			break;
		}
		return info;
	}
	
}
