/*
 * For each request, decides whether to serve cached bytes or to download, and reports the outcome
 * through a single listener. request picks a mode from the flags, whether the cache exists, and
 * its age. Downloads go through YDownloadManagerEx, which calls onFinishedInBackground to collect
 * the bytes and write the cache, and then onFinished to report. Cache reads run on a private
 * HandlerThread, and their results are posted back to the thread that built the controller. finish
 * stops that thread.
 */
package jp.co.weltalin.android.ycommonwidget;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ycommonwidget.common.YDownloadItem;
import jp.co.weltalin.android.ycommonwidget.common.YDownloadListener;
import jp.co.weltalin.android.ycommonwidget.common.YDownloadManagerEx;
import jp.co.weltalin.android.ycommonwidget.common.YStreamUtil;

/**
 * アプリ内でのキャッシュ処理をシンプルに実装するためのクラス<br>
 * 
 */
public class YCommonWidgetCacheController implements YDownloadListener {

	/**
	 * 作業成功(ダウンロード)
	 */
	public static final int RESULT_SUCCESS_DOWNLOAD = 2;
	/**
	 * 作業成功(キャッシュ読み込み)
	 */
	public static final int RESULT_SUCCESS_CACHE = 3;
	/**
	 * ダウンロード中
	 */
	public static final int RESULT_DOWNLOADING = 4;
	/**
	 * 作業失敗
	 */
	public static final int RESULT_FAILED = 1;
	
	/**
	 * キャッシュの有無にかかわらず必ず最新データをダウンロードする
	 */
	public static final int FORCE_DOWNLOAD = 1;
	/**
	 * キャッシュがあるならば常にキャッシュを使う(なければ失敗)
	 */
	public static final int FORCE_CACHE = 2;
	/**
	 * ダウンロードしたデータをキャッシュに保存しない
	 */
	public static final int NO_CACHE = 4;
	
	/**
	 * request内で失敗として扱うモード
	 */
	private static final int MODE_FAILED = 3;
	
	/**
	 * 特殊なオプションデータ
	 * 
	 */
	protected static class OptionData {
		/**
		 * This object travels with the download item. mByteData is filled in
		 * onFinishedInBackground and read back in onFinished.
		 */
		public String mGroupType;
		public byte[] mByteData;
		public int mFlags;
		
		public OptionData(String aCacheGroup, int aFlags) {
			mGroupType = aCacheGroup;
			mFlags = aFlags;
		}
	}
	private YDownloadManagerEx mDownloadManager = null;
	protected YCommonWidgetCache mCache;
	YCommonWidgetCacheControllerListener mListener;
	Context mContext;
	
	protected HandlerThread mHandlerThread;
	protected Handler mAsyncHandler;
	/**
	 * mSyncHandler is bound to the Looper of the thread that ran the constructor, and listener
	 * calls for cache reads are delivered there.
	 */
	protected Handler mSyncHandler;
	
	/**
	 * コンストラクタ<br>
	 */
	public YCommonWidgetCacheController(Context aContext) {
		mContext = aContext;
		mDownloadManager = new YDownloadManagerEx();
		mCache = new YCommonWidgetCache(mContext);
		
		// The thread starts here and keeps running until finish quits its Looper.
		mHandlerThread = new HandlerThread("cacheControllerTherad", Process.THREAD_PRIORITY_BACKGROUND);
		mHandlerThread.start();
		mAsyncHandler = new Handler(mHandlerThread.getLooper());
		// A Handler created with no arguments needs a Looper on the current thread, so the
		// constructor must run on a thread that has one, such as the main thread.
		mSyncHandler = new Handler();
	}
	
	/**
	 * データを要求する<br>
	 * データの取り扱いはコントローラ側が処理を行う<br>
	 * 
	 * @param aUrl 対象URL
	 * @param aCacheGroup グループの種類
	 * @param aOverTime 期限切れ判定に使う時間.<br>
	 * 					0なら期限切れとして扱われません(ただしForceDownloadオプションがあれば別です)
	 * @param aFlags 上記で宣言したオプションフラグ
	 */
	public void request(final String aUrl, final String aCacheGroup, final int aOverTime, final int aFlags) {
		// mode is compared with ==, never as bits, so MODE_FAILED (3) does not clash with
		// FORCE_DOWNLOAD|FORCE_CACHE. When both bits are set, FORCE_DOWNLOAD wins. NO_CACHE has no
		// effect on the choice. For example, with flags 0, a nonzero aOverTime and a cache that
		// exists and is not over time, the mode is FORCE_CACHE.
		int mode = 0;
		
		// 強制的にすべてダウンロード
		if((aFlags & FORCE_DOWNLOAD) != 0) {
			mode = FORCE_DOWNLOAD;
		}
		else {
			boolean bExistsCache = mCache.isExistsCache(aUrl, aCacheGroup);
			
			// 強制キャッシュ
			// 実際にキャッシュがあるならキャッシュをつかい、なければ失敗
			if((aFlags & FORCE_CACHE) != 0) {
				if(bExistsCache) {
					mode = FORCE_CACHE;
				}
				else {
					mode = MODE_FAILED;
				}
			}
			else {
				// 期限指定がない場合、キャッシュがあればキャッシュを使う
				if(aOverTime == 0) {
					if(bExistsCache) {
						mode = FORCE_CACHE;
					}
					else {
						mode = FORCE_DOWNLOAD;
					}
				}
				else {
					// キャッシュがある場合、期限切れならダウンロードする
					if(bExistsCache) {
						if(mCache.isCacheOverTime(aUrl, aCacheGroup, aOverTime)) {
							mode = FORCE_DOWNLOAD;
						}
						else {
							mode = FORCE_CACHE;
						}
					}
					// キャッシュがない場合、ダウンロードする
					else {
						mode = FORCE_DOWNLOAD;
					}
				}
			}
		}


		// ダウンロードする
		if(mode == FORCE_DOWNLOAD) {
			// When isReadyUrl reports the URL, no second download is queued. The listener instead
			// gets RESULT_DOWNLOADING, status 0 and an empty list, synchronously on the calling
			// thread.
			if (mDownloadManager.isReadyUrl(aUrl)) {
				if (mListener != null) {
					List<byte[]> itemDataList = new ArrayList<byte[]>();
					mListener.onCacheComplete(0, aUrl, aCacheGroup, aFlags, itemDataList, RESULT_DOWNLOADING);
				}
			}
			else {
				mDownloadManager.requestDownload(aUrl, this, new OptionData(aCacheGroup, aFlags));
			}
		}
		// すぐにキャッシュ読み込み
		else if(mode == FORCE_CACHE) {
			mAsyncHandler.post(new Runnable() {
				public void run() {
					
					// A null URL or group skips the read, and the listener is never called.
					if(aUrl == null || aCacheGroup == null) {
						return;
					}
					
					final byte[] data =  mCache.readCache(aUrl, aCacheGroup);
					
					if(mListener != null) {
						final List<byte[]> itemDataList = new ArrayList<byte[]>();
						// The list always holds exactly one element, which is whatever readCache
						// returned.
						itemDataList.add(data);
						
						mSyncHandler.post(new Runnable() {
							public void run() {
								mListener.onCacheComplete(0, aUrl, aCacheGroup, aFlags, itemDataList, RESULT_SUCCESS_CACHE);
							}
						});
					}
				}
			});
		}
		// 失敗
		else if(mode == MODE_FAILED){
			// A FORCE_CACHE request with no cache is reported at once on the calling thread, with
			// status 0 and an empty list.
			if (mListener != null) {
				List<byte[]> itemDataList = new ArrayList<byte[]>();
				mListener.onCacheComplete(0, aUrl, aCacheGroup, aFlags, itemDataList, RESULT_FAILED);
			}
		}
	}
	
	/**
	 * 終了<br>
	 * Handlerを終了する<br>
	 */
	public void finish() {
		// Quitting the Looper means cache reads posted after this never run. Downloads are not
		// cancelled here; that is done separately by cancelDownloadAll.
		mHandlerThread.getLooper().quit();
	}
	
	/**
	 * キャッシュ書き込み<br>
	 * 
	 * @param aUrl URL
	 * @param aCacheGroup グループID
	 * @param aData 対応データ
	 */
	public boolean writeCache(String aUrl, String aCacheGroup, byte[] aData) {
		// This method, deleteCache and isCacheOverTime each build a fresh YCommonWidgetCache
		// instead of using mCache.
		YCommonWidgetCache cache = new YCommonWidgetCache(mContext);
		boolean isSuccess = cache.writeCache(aUrl, aCacheGroup, aData);
		return isSuccess;
	}
	
	/**
	 * キャッシュ削除<br>
	 * 
	 * @param aCacheGroup グループID
	 */
	public boolean deleteCache(String aCacheGroup) {
		YCommonWidgetCache cache = new YCommonWidgetCache(mContext);
		boolean isSuccess = cache.deleteCache(aCacheGroup);
		return isSuccess;
	}
	
	/**
	 * キャッシュの期限切れを調べる<br>
	 * キャッシュが存在しない場合はtrueが返されます<br>
	 * 
	 * @param aUrl URL
	 * @param aCacheGroup グループID
	 * @param aOverTime タイムスタンプ
	 */
	public boolean isCacheOverTime(String aUrl, String aCacheGroup, int aOverTime) {
		YCommonWidgetCache cache = new YCommonWidgetCache(mContext);
		// A missing entry counts as over time whatever aOverTime is.
		boolean isOverTime = !cache.isExistsCache(aUrl, aCacheGroup) ?
			true : (cache.isCacheOverTime(aUrl, aCacheGroup, aOverTime));
		return isOverTime;
	}
	
	/**
	 * すべてのダウンロードを取りやめる<br>
	 */
	public void cancelDownloadAll(){
		mDownloadManager.cancelDownloadAll();
	}
	
	/**
	 * イベントリスナーをセットする<br>
	 */
	public void setOnCacheListener(YCommonWidgetCacheControllerListener listener) {
		mListener = listener;
	}

	public void onStarted(YDownloadItem aDownloadItem) {
	}
		
	public void onCancelled(YDownloadItem aDownloadItem) {
	}

	/**
	 * 下記の処理をバックグラウンドで行う<br>
	 * {@inheritDoc}
	 */
	public boolean onFinishedInBackground(YDownloadItem aDownloadItem) {
		String urlString;
		InputStream is = aDownloadItem.getInputStream();
		OptionData optionObj = (OptionData)aDownloadItem.getOptionalObj();
		
		String cacheGroup = optionObj.mGroupType;
		int flags = optionObj.mFlags;
		// The whole body is read into memory before the status is checked, so the bytes of a
		// non-200 response still reach the listener.
		byte[] dst = YStreamUtil.inputStreamToByte(is);
		optionObj.mByteData = dst;
		
		urlString = aDownloadItem.getUrl();

		// Only 200 counts as success. A 304, for example, is neither cached nor reported as a
		// success.
		boolean isDownSuccess = (aDownloadItem.getStatusCode() == HttpURLConnection.HTTP_OK);

		// キャッシュする
		if(isDownSuccess) {
			// NO_CACHE skips only the write; onFinished still delivers the downloaded bytes.
			if((flags & NO_CACHE) == 0) {
				YCommonWidgetCache cache = new YCommonWidgetCache(mContext);
				cache.writeCache(urlString, cacheGroup, optionObj.mByteData);
			}
		}
		
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public void onFinished(YDownloadItem aDownloadItem) {
		// This reads mByteData, which onFinishedInBackground sets, so it relies on that callback
		// having run first.
		OptionData optionObj = (OptionData)aDownloadItem.getOptionalObj();
		String cacheGroup = optionObj.mGroupType;
		int flags = optionObj.mFlags;
		
		if(mListener != null) {
			byte[] data = optionObj.mByteData;
			boolean isSuccess = (aDownloadItem.getStatusCode() == HttpURLConnection.HTTP_OK);
			
			List<byte[]> itemDataList = new ArrayList<byte[]>();
			itemDataList.add(data);
			
			// Unlike the cache-read and failure paths, this passes the real HTTP status code.
			mListener.onCacheComplete(aDownloadItem.getStatusCode(), aDownloadItem.getUrl(), cacheGroup, flags, itemDataList, isSuccess ? RESULT_SUCCESS_DOWNLOAD : RESULT_FAILED);
		}
	}
}
