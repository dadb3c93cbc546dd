package jp.co.weltalin.android.ycommonwidget.common;

/**
 * ダウンロードアイテムイベントリスナー
 * 
 */
public interface YDownloadListener {
    /**
     * スレッド開始前に実行される
     * @param item ダウンロードアイテム
     */
    void onStarted(YDownloadItem item);
    /**
     * スレッド処理後に実行される
     * @param item ダウンロードアイテム
     */
    void onFinished(YDownloadItem item);
    /**
     * スレッド処理終了後のバックグラウンド処理
     * @param item ダウンロードアイテム
     */
    boolean onFinishedInBackground(YDownloadItem item);
    /**
     * ダウンロードキャンセル時
     * @param item ダウンロードアイテム
     */
    void onCancelled(YDownloadItem item);
}
