package jp.co.weltalin.android.ycommonwidget.common;

/**
 * YOLPApiItemData
 * Yahoo! APIs search result holding class.
 */
public class YOLPApiItemData {
    
    /**
     * Each field stays null when its element is missing. mLat and mLon keep the response text
     * unparsed.
     */
    public String mAddress;
    public String mLat;
    public String mLon;
}
