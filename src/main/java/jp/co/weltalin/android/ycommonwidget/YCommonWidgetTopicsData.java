/*
 * Holds one headline's title and link as parsed by YCommonWidgetTopicsManager.
 */
package jp.co.weltalin.android.ycommonwidget;

/**
 *
 * トピックス解析結果
 *
 */
public class YCommonWidgetTopicsData
{
    public String mTitle;
    public String mLink;
}
