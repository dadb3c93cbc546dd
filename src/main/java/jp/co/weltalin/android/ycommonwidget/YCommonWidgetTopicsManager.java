/*
 * Builds the request URL for a feed service that returns the topics RSS feed, and turns the XML it
 * returns into a list of title and link pairs. getRequestUrl adds the application ID and the feed
 * address as query parameters. parseTopicsData walks the children of the channel element and keeps
 * the items that have a title.
 */
package jp.co.weltalin.android.ycommonwidget;

import android.net.Uri;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.ArrayList;

import jp.co.weltalin.android.ycommonwidget.common.YParsedData;
import jp.co.weltalin.android.ycommonwidget.common.YXmlParser;

/**
 * トピックス関連の処理を行う
 *
 */
public class YCommonWidgetTopicsManager
{
    private static final String TOPICS_TOP_RSS = "http://rss.dailynews.weltalin.co.jp/fc/rss.xml";

    /**
     * Fifteen minutes in milliseconds: 1000 * 60 * 15 = 900000.
     */
    public static final int UPDATE_PERIOD = 1000 * 60 * 15;

    /* OCP URI */
    protected static final Uri OCP_URI = Uri.parse("http://yapi.feeds.yahooapis.jp/Content/V3/getFeedData");

    /**
     * リクエストURLを構成する
     * @param aAppId アプリケーションID
     * @return リクエストURL
     */
    public static String getRequestUrl(final String aAppId) {
        // Uri.Builder encodes each parameter, so the feed address is URL-encoded inside the query.
        final Uri.Builder builder = OCP_URI.buildUpon();
        builder.appendQueryParameter("appid", aAppId);
        builder.appendQueryParameter("feedUrl", TOPICS_TOP_RSS);
        return builder.build().toString();
    }

    /**
     * @param aTopicsXml トピックスのXMLデータ
     * @return トピックスのリスト
     * @throws YCommonWidgetException パース中のエラー
     */
    public static ArrayList<YCommonWidgetTopicsData> parseTopicsData(final InputStream aTopicsXml)
        throws YCommonWidgetException
    {
        final YXmlParser parser = new YXmlParser(aTopicsXml);

        /* item要素データの枠組 */
        final YParsedData rootData = parser.get("/rss/channel", true);
        // The first child of /rss/channel is taken as the container of the item elements; if there
        // is none, parsing fails with an exception.
        final YParsedData itemsData = rootData.getChild(0);
        if (itemsData == null) {
            throw new YCommonWidgetException("section parse fail");
        }

        final ArrayList<YCommonWidgetTopicsData> topicsDataList = new ArrayList<YCommonWidgetTopicsData>();

        final int size = itemsData.size();
        for (int i = 0; i < size; i++) {
            final String elementName = itemsData.getName(i);
            // Only children named item are read; all others are skipped.
            if ("item".equals(elementName)) {
                final YParsedData itemData = itemsData.getChild(i);

                if (itemData != null) {
                    final String title = itemData.getValue("title");

                    // Items with a null or empty title are dropped; the link is taken as is,
                    // without a check.
                    if (!TextUtils.isEmpty(title)) {
                        final YCommonWidgetTopicsData topicsData = new YCommonWidgetTopicsData();
                        topicsData.mTitle = title;
                        topicsData.mLink = itemData.getValue("link");
                        topicsDataList.add(topicsData);
                    }
                }
            }
        }

        // Empty when no child yields a usable item.
        return topicsDataList;
    }
}
