package jp.co.weltalin.android.ycommonwidget;

/**
 * 星占い情報を保持します.<br/>
 */
public class YCommonWidgetFortuneData {
	public String mDate;		// 日付
	public String mScore;		// 評価
	public String mUrl;			// URL
}
