/*
 * Declares one no-argument callback, onShowBottomList, for implementing classes.
 */
package jp.co.weltalin.android.ycommonwidget;

/**
 * 天気画面のランキング表示時のリスナーです.
 */
public interface YCommonWidgetGeoListListener {
	
	public void onShowBottomList();
	
}
