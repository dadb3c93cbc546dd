/*
 * Carries one parsed forecast: weather text, icon URL, low and high temperatures and the area page
 * URL.
 */
package jp.co.weltalin.android.ycommonwidget;

/**
 *
 * 天気情報解析結果
 *
 */
public class YCommonWidgetWeatherData
{
    public String mWeather;
    public String mWeatherUrl;
    public String mWeatherMax;
    public String mWeatherMin;
    public String mAreaUrl;
}
