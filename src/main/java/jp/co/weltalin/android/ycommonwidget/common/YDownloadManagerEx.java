/*
 * Runs each requested HTTP GET on its own daemon thread and reports to the listener in this order:
 * onStarted on the caller's thread, onFinishedInBackground on the download thread, then onFinished
 * posted to the main looper. mItems, locked on itself, lists the items that are neither finished
 * nor cancelled. Whichever side removes an item from it first decides the outcome: the download
 * thread posts onFinished, or a cancel calls onCancelled. A cancelled item is therefore never
 * reported finished.
 */
package jp.co.weltalin.android.ycommonwidget.common;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * ダウンロードマネージャー<br>
 * 要求ごとにバックグラウンドスレッドでHTTP GETを行い、
 * onFinishedInBackgroundをそのスレッドで、onFinishedをメインスレッドで呼び出します
 */
public class YDownloadManagerEx {
    /**
     * 30 000 ms, used both as the connect timeout and as the read timeout.
     */
    private static final int TIMEOUT = 30 * 1000;

    /** 待機中またはダウンロード中のアイテム */
    private final List<YDownloadItem> mItems = new ArrayList<YDownloadItem>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * ダウンロードを要求します
     * @param aUrl URL
     * @param aListener 結果を受け取るリスナー
     * @param aOptionalObj アイテムに持たせるオブジェクト
     */
    public void requestDownload(String aUrl, YDownloadListener aListener, Object aOptionalObj) {
        final YDownloadItem item = new YDownloadItem(aUrl, aListener, aOptionalObj);
        synchronized (mItems) {
            mItems.add(item);
        }
        // Called before the thread starts, so onStarted always comes before the other callbacks.
        aListener.onStarted(item);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                download(item);
            }
        });
        // A daemon thread does not keep the JVM from exiting while a request is still pending.
        thread.setDaemon(true);
        thread.start();
    }

    private void download(final YDownloadItem item) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(item.getUrl()).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            item.mStatusCode = connection.getResponseCode();
            // Codes below 400 read the normal body, and 4xx or 5xx read the error stream instead,
            // so a 404 still reaches the listener with its code.
            item.mInputStream = (item.mStatusCode < 400) ? connection.getInputStream() : connection.getErrorStream();
        } catch (IOException e) {
            // Any IOException, such as a refused connection, gives status -1 and no stream, and
            // the listener is still called.
            item.mStatusCode = -1;
            item.mInputStream = null;
        }
        // The stream is readable only during this callback, because the connection is disconnected
        // right after it returns.
        if (!item.mCancelled) {
            item.getListener().onFinishedInBackground(item);
        }
        if (connection != null) {
            connection.disconnect();
        }
        synchronized (mItems) {
            // If a cancel already removed the item, nothing is posted here, because onCancelled
            // has already been called for it.
            if (!mItems.remove(item)) {
                return;
            }
        }
        mMainHandler.post(new Runnable() {
            public void run() {
                if (!item.mCancelled) {
                    item.getListener().onFinished(item);
                }
            }
        });
    }

    /**
     * URLが待機中またはダウンロード中かどうか
     */
    public boolean isReadyUrl(String aUrl) {
        // Compares whole URL strings, so the result is true from requestDownload until the item is
        // finished or cancelled; the same URL may be requested twice, and then it has two items.
        synchronized (mItems) {
            for (YDownloadItem item : mItems) {
                if (item.getUrl().equals(aUrl)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 指定URLのダウンロードを取りやめます
     */
    public void cancelDownload(String aUrl) {
        List<YDownloadItem> cancelled = new ArrayList<YDownloadItem>();
        synchronized (mItems) {
            for (YDownloadItem item : mItems) {
                if (item.getUrl().equals(aUrl)) {
                    cancelled.add(item);
                }
            }
            // Every item with that URL is removed under the lock, but the listeners are told only
            // after the lock is released, so download threads do not wait on listener code.
            mItems.removeAll(cancelled);
        }
        cancel(cancelled);
    }

    /**
     * すべてのダウンロードを取りやめます
     */
    public void cancelDownloadAll() {
        List<YDownloadItem> cancelled;
        synchronized (mItems) {
            // Copying and clearing happen under one lock, so each pending item ends up either
            // finished or cancelled, never both.
            cancelled = new ArrayList<YDownloadItem>(mItems);
            mItems.clear();
        }
        cancel(cancelled);
    }

    private void cancel(List<YDownloadItem> aItems) {
        for (YDownloadItem item : aItems) {
            item.mCancelled = true;
            item.getListener().onCancelled(item);
        }
    }
}
