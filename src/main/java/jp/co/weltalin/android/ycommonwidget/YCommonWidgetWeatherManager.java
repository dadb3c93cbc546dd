/*
 * Builds forecast request URLs from coordinates and parses the forecast XML into
 * YCommonWidgetWeatherData. Coordinates come from saved preferences, from a YLocation, or as plain
 * doubles; the first two forward to the double version. That version rewrites degrees, minutes and
 * seconds into the dotted form the endpoint takes. parseWeatherData descends through pref, area
 * and day to weather and temp, and throws at the first level that is missing.
 */
package jp.co.weltalin.android.ycommonwidget;

import android.content.Context;
import android.location.Location;

import java.io.InputStream;

import jp.co.weltalin.android.ycommonwidget.common.YLocation;
import jp.co.weltalin.android.ycommonwidget.common.YParsedData;
import jp.co.weltalin.android.ycommonwidget.common.YXmlParser;

/**
 * 天気情報関連の処理を行う
 *
 */
public class YCommonWidgetWeatherManager
{
    /* 天気情報 */
    private static final String URL_WEATHER = "http://ups.yahooapis.jp/Weather/V1/forecastByGPS?appid={APPID}&lat={LAT}&lon={LON}";

    /**
     * 位置情報の設定ができているかどうかを返す
     * @param aContext
     * @return 設定されている場合はtrue
     */
    public static boolean isSettings(Context aContext)
    {
        final YCommonWidgetPreferenceManager preferenceMng = new YCommonWidgetPreferenceManager(aContext);

        /* 緯度 */
        final boolean isExistLatitude = preferenceMng.isExistPreference(YCommonWidgetPreferenceManager.WEATHER_LATITUDE);

        /* 経度 */
        final boolean isExistLontitude = preferenceMng.isExistPreference(YCommonWidgetPreferenceManager.WEATHER_LONGITUDE);

        // Both saved keys must exist; either one alone counts as not set.
        return (isExistLatitude && isExistLontitude);
    }

    /**
     * リクエストURLを構成する
     * @param aContext
     * @param aAppId アプリケーションID
     * @return リクエストURL
     */
    public static String getRequestUrl(final Context aContext, final String aAppId)
    {
        // Stays null when no location is saved or when reading or converting fails, so callers
        // must check for null.
        String requestUrl = null;

        try {
            final YCommonWidgetPreferenceManager preferenceMng = new YCommonWidgetPreferenceManager(aContext);

            /* 緯度 */
            final boolean isExistLatitude = preferenceMng.isExistPreference(YCommonWidgetPreferenceManager.WEATHER_LATITUDE);

            /* 経度 */
            final boolean isExistLontitude = preferenceMng.isExistPreference(YCommonWidgetPreferenceManager.WEATHER_LONGITUDE);

            // 天気情報は緯度と経度が設定されていれば更新する
            if (isExistLatitude && isExistLontitude) {
                // A saved value that does not parse, or that Location.convert rejects, lands in
                // the catch and yields null.
                final double latitude = Double.parseDouble(preferenceMng.getPreference(YCommonWidgetPreferenceManager.WEATHER_LATITUDE));
                final double longitude = Double.parseDouble(preferenceMng.getPreference(YCommonWidgetPreferenceManager.WEATHER_LONGITUDE));

                requestUrl = getRequestUrl(latitude, longitude, aAppId);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            requestUrl = null;
        }

        return requestUrl;
    }

    /**
     * リクエストURLを構成する
     * @param aLocation YLocation
     * @param aAppId アプリケーションID
     * @return リクエストURL
     */
    public static String getRequestUrl(final YLocation aLocation, final String aAppId)
    {
        // Uses the YLocation's mTkyLat and mTkyLon, the same fields the settings screen saves.
        return getRequestUrl(aLocation.mTkyLat, aLocation.mTkyLon, aAppId);
    }

    /**
     * リクエストURLを構成する
     * @param aLat 緯度
     * @param aLon 経度
     * @param aAppId アプリケーションID
     * @return リクエストURL
     */
    public static String getRequestUrl(final double aLat, final double aLon, final String aAppId)
    {
        String latitude = "";
        String longitude = "";

        // FORMAT_SECONDS gives "D:M:S.sssss", for example 35.681236 becomes "35:40:52.4496", with
        // the locale's decimal mark, made a dot here. It throws IllegalArgumentException for
        // values outside -180..180 or NaN.
        final String tempLatitude = Location.convert(aLat, Location.FORMAT_SECONDS).replace(',', '.');
        final String tempLongitude = Location.convert(aLon, Location.FORMAT_SECONDS).replace(',', '.');

        // 天気情報のエンドポイントに対応するためにフォーマットを変更する
        final int latitudeIndex = tempLatitude.indexOf(".");
        // Keeps at most three characters from the seconds' decimal point: the dot and two digits.
        if (latitudeIndex > 0) {
            String tempData = tempLatitude.substring(latitudeIndex);

            int limitLength = tempData.length();
            if (limitLength >= 3) {
                limitLength = 3;
            }

            latitude = tempLatitude.substring(0, latitudeIndex) + tempData.substring(0, limitLength);
        }
        else {
            latitude = tempLatitude + ".00";
        }
        latitude = latitude.replace(":", ".");

        final int longitudeIndex = tempLongitude.indexOf(".");
        if (longitudeIndex > 0) {
            String tempData = tempLongitude.substring(longitudeIndex);

            int limitLength = tempData.length();
            if (limitLength >= 3) {
                limitLength = 3;
            }

            longitude = tempLongitude.substring(0, longitudeIndex) + tempData.substring(0, limitLength);
        }
        else {
            longitude = tempLongitude + ".00";
        }
        // Both values are now in dotted form and go into the template as plain text, without URL
        // encoding.
        longitude = longitude.replace(":", ".");

        /* リクエストURLの構成 */
        return URL_WEATHER.replace("{APPID}", aAppId).
                            replace("{LAT}", latitude).
                            replace("{LON}", longitude);
    }

    public static YCommonWidgetWeatherData parseWeatherData(final InputStream aWeatherXml)
        throws YCommonWidgetException
    {
        final YXmlParser parser = new YXmlParser(aWeatherXml);

        /* pref要素データの枠組 */
        final YParsedData prefData = parser.get("/days/pref", true);
        // Each level is checked, and the first missing one throws YCommonWidgetException naming
        // it. Values inside present elements are not checked.
        if (prefData == null) {
            throw new YCommonWidgetException("section parse fail");
        }

        final YCommonWidgetWeatherData weatherData = new YCommonWidgetWeatherData();
        // The element found at /days/pref is itself searched for a child named pref.
        final YParsedData prefElement = prefData.getChild("pref");
        if (prefElement == null) {
            throw new YCommonWidgetException("pref parse fail");
        }

        /* area要素データの枠組 */
        final YParsedData areaData = prefElement.getChild("area");
        if (areaData == null) {
            throw new YCommonWidgetException("area parse fail");
        }
        // Area page URL, later returned by getNavigateUrl.
        weatherData.mAreaUrl = areaData.getValue("url");

        /* day要素データの枠組 */
        final YParsedData dayData = areaData.getChild("day");
        if (dayData == null) {
            throw new YCommonWidgetException("day parse fail");
        }

        /* weather要素データの枠組 */
        final YParsedData weatherElement = dayData.getChild("weather");
        if (weatherElement == null) {
            throw new YCommonWidgetException("weather parse fail");
        }
        // telop becomes the weather text that the settings screen tests for null; icon becomes
        // mWeatherUrl.
        weatherData.mWeather = weatherElement.getValue("telop");
        weatherData.mWeatherUrl = weatherElement.getValue("icon");

        /* temp要素データの枠組 */
        final YParsedData tempData = dayData.getChild("temp");
        if (tempData == null) {
            throw new YCommonWidgetException("temp parse fail");
        }
        weatherData.mWeatherMin = tempData.getValue("min");
        weatherData.mWeatherMax = tempData.getValue("max");

        return weatherData;
    }

    /**
     * @param aData 天気データ
     * @return リダイレクトURL
     */
    public static String getNavigateUrl(final YCommonWidgetWeatherData aData)
    {
        // Null data gives null; otherwise the area page URL from the parsed forecast is returned.
        if (aData == null) {
            return null;
        }

        return aData.mAreaUrl;
    }
}
