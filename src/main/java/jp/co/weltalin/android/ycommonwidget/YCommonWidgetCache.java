/*
 * A subclass of YUrlFileCache that fixes its second constructor argument to true, used by
 * YCommonWidgetCacheController for every cache operation.
 */
package jp.co.weltalin.android.ycommonwidget;

import android.content.Context;

import jp.co.weltalin.android.ycommonwidget.common.YUrlFileCache;

/**
 * ファイルキャッシュを取り扱うクラス<br>.
 *
 */
public class YCommonWidgetCache extends YUrlFileCache {

	/**
	 * コンストラクタ<br>.
	 * 
	 * @param ctx
	 *            コンテキスト
	 */
	public YCommonWidgetCache(Context ctx) {
		super(ctx, true);
	}
}
