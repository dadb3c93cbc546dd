/*
 * Holds one download request (URL, listener and the caller's object) plus the results that the
 * download manager writes into its package-private fields: the status code, the body stream and a
 * cancelled flag.
 */
package jp.co.weltalin.android.ycommonwidget.common;

import java.io.InputStream;

/**
 * ダウンロードアイテム<br>
 * 1回のダウンロード要求とその結果(HTTPステータスと本文)を保持します
 */
public class YDownloadItem {
    private final String mUrl;
    private final YDownloadListener mListener;
    private final Object mOptionalObj;

    /** HTTPステータス。接続できなかった場合は-1 */
    int mStatusCode = -1;
    InputStream mInputStream = null;
    /**
     * Volatile because a cancel sets it from the caller's thread while the download thread reads
     * it.
     */
    volatile boolean mCancelled = false;

    YDownloadItem(String aUrl, YDownloadListener aListener, Object aOptionalObj) {
        mUrl = aUrl;
        mListener = aListener;
        mOptionalObj = aOptionalObj;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * 本文のストリーム。onFinishedInBackgroundの間だけ読めます(接続失敗時はnull)
     */
    public InputStream getInputStream() {
        return mInputStream;
    }

    public Object getOptionalObj() {
        return mOptionalObj;
    }

    YDownloadListener getListener() {
        return mListener;
    }
}
