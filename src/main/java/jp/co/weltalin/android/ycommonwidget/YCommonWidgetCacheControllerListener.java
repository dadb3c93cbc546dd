package jp.co.weltalin.android.ycommonwidget;

import java.util.List;

/**
 * キャッシュ作業用イベントノーティファイアクラス<br>
 *
 */
public interface YCommonWidgetCacheControllerListener {
	
	/**
	 * キャッシュ完了イベント<br>
	 * キャッシュ完了後に呼び出される<br>
	 * 
	 * @param aStatusCode ネットワークステータス
	 * @param aUrl URL
	 * @param aCacheGroup 渡されてきたグループID
	 * @param aOption 渡されてきたオプションフラグ
	 * @param aByteDataes このキャッシュマネージャーが保持しているbyteのデータ
	 * @param aResult 成功状態
	 */
	public void onCacheComplete(final int aStatusCode, final String aUrl, final String aCacheGroup, final int aOption, final List<byte[]> aByteDataes, final int aResult);
}
