/*
 * Runs the home-screen widget: it fetches topics, fortune and weather data through a request
 * manager, keeps the parsed results in memory and redraws the widget with RemoteViews. Start
 * intents, cache callbacks, receiver events and a topics timer are each turned into Runnables
 * posted to one background HandlerThread, so widget state is read and written from that thread.
 * Start intents and cache responses go through concurrent queues, and each post polls one item, in
 * arrival order. Each redraw builds fresh RemoteViews, fills the date, topics, fortune and weather
 * sections from mResponseData, mInProgress and mRequestUrls, and sends them to AppWidgetManager.
 * Button taps come back as PendingIntents that target this service with an action, or start an
 * Activity.
 */
package jp.co.weltalin.android.ycommonwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.co.weltalin.android.ycommonwidget.fr.YFr;
import jp.co.weltalin.android.ycommonwidget.search.AbsSearchActivity;
import jp.co.weltalin.android.ycommonwidget.search.BrowseableIntent;
import jp.co.weltalin.android.ycommonwidget.search.SearchActivity;

/**
 * The service is both the cache listener of the request manager and the listener of its own
 * broadcast receiver, and every callback from either hands its work to mServiceHandler rather than
 * touching widget state on the calling thread.
 */
public class YCommonWidgetService extends Service implements YCommonWidgetCacheControllerListener, YCommonWidgetReceiverListener {
	/** URLのタイプ */
	protected static final String API_TYPE_FORTUNE = "fortune";
	/**
	 * These strings are used both as cache group names passed to the request manager and as keys
	 * of mRequestUrls, mResponseData and mInProgress, and the cache callback chooses its branch by
	 * comparing the returned group with them.
	 */
	protected static final String API_TYPE_WEATHER = "weather";
	protected static final String API_TYPE_WEATHER_IMAGE = "weatherImage";
	protected static final String API_TYPE_TOPICS = "topics";

	/** 日時表示設定の値 */
	protected static final String PREF_SETTING_TIME = "time";
	/**
	 * Stored under DATETIME_SETTING; any value other than "date" is drawn as time mode by
	 * updateDateTimeLayout, and a missing value reads as "date".
	 */
	protected static final String PREF_SETTING_DATE = "date";

	/** APIごとのデフォルト更新間隔(ミリ秒) */
	protected static final int PERIOD_WEATHER = 1000 * 60 * 60;
	/**
	 * In milliseconds: weather 1000*60*60 = 3,600,000 (one hour), fortune 86,400,000 (24 hours),
	 * topics 1000*60*15 = 900,000 (15 minutes), all within int range.
	 */
	protected static final int PERIOD_FORTUNE = 1000 * 60 * 60 * 24;
	protected static final int PERIOD_TOPICS = 1000 * 60 * 15;

	/** リクエストするAPI */
	protected static final int REQUEST_NONE = 0;
	/**
	 * Bit flags combined with OR into request_flag in mRunnableOnStart and each tested with a
	 * mask; REQUEST_ALL sets the low 16 bits, so it contains all three.
	 */
	protected static final int REQUEST_FORTUNE = 0x01;
	protected static final int REQUEST_WEATHER = 0x02;
	protected static final int REQUEST_TOPICS = 0x04;
	protected static final int REQUEST_ALL = 0xffff;

	/** ウィジェットから起動されるActivityのrequestCode */
	protected static final int RESULT_PI_SETTING = 1;
	/**
	 * Added to mPendingIntentOffset to give Activity and browser PendingIntents distinct request
	 * codes, so the settings and search intents are not treated as the same PendingIntent.
	 */
	protected static final int RESULT_PI_SEARCHBOX = 2;
	protected static final int RESULT_PI_BROWSER = 3;

	/** サービス内部で使う ACTION */
	protected static final String ACTION_RESTART = "jp.co.weltalin.android.ycommonwidget.ACTION_RESTART";
	/**
	 * ACTION_ALIVE_CHECK intents are dropped in onStart and onStartCommand once mIsFirst is false;
	 * ACTION_RESTART forces a reset redraw.
	 */
	protected static final String ACTION_ALIVE_CHECK = "jp.co.weltalin.android.ycommonwidget.ACTION_ALIVE_CHECK";

	/** widgetのタイプ */
	protected String mWidgetType = "common";

	/** ボタンがクリックされた時の ACTION */
	public static final String ACTION_DATETIME_CHANGED = "jp.co.weltalin.android.ycommonwidget.ACTION_DATETIME_CHANGED";
	/**
	 * These actions are set on the service intents built by makeControlPendingIntent and
	 * dispatched in mRunnableOnStart.
	 */
	public static final String ACTION_FORTUNE_BUTTON = "jp.co.weltalin.android.ycommonwidget.ACTION_FORTUNE_BUTTON";
	public static final String ACTION_WEATHER_BUTTON = "jp.co.weltalin.android.ycommonwidget.ACTION_WEATHER_BUTTON";
	public static final String ACTION_TOPICS_BUTTON = "jp.co.weltalin.android.ycommonwidget.ACTION_TOPICS_BUTTON";

	/** APIへのリクエストを管理 */
	protected YCommonWidgetRequestManager mRequestManager = null;

	/** Rd管理クラス */
	protected YCommonWidgetRdManager mRdManager = null;

	/** ブロードキャストレシーバー */
	protected YCommonWidgetReceiver mReceiver = null;

	/** ウィジェットのComponent */
	protected ComponentName mWidget = null;

	/** Handler */
	protected volatile Handler mServiceHandler;
	/**
	 * The looper is kept so onDestroy can quit the HandlerThread; both fields are volatile because
	 * they are written in onCreate on the main thread and used from other threads.
	 */
	private volatile Looper mServiceLooper;

	/** 更新用タイマー */
	protected Timer mClockTimer = null;

	/** リクエストURL */
	protected Map<String, String> mRequestUrls = new HashMap<String, String>();

	/** レスポンスデータ (Bitmapなど)*/
	protected Map<String, Object> mResponseData = new HashMap<String, Object>();

	/** ボタン進捗 */
	protected Map<String, Boolean> mInProgress = new HashMap<String, Boolean>();

	/** 星座情報 */
	protected YCommonWidgetConstellationsInfo mConstellationsInfo = null;

	/** ウィジェットの初回起動 */
	protected volatile boolean mIsFirst = true;

	/** 日付管理 */
	protected String mPrevDate = null;
	/**
	 * mDate holds today as "M/d" from the last redraw, mPrevDate the date seen by the redraw
	 * before, and mDateAcitveUu the date for which the activeuu request was last sent, restored
	 * from preferences.
	 */
	protected String mDateAcitveUu = null;
	protected String mDate = null;

	/** PendingIntentのrequestCodeのオフセット */
	protected int mPendingIntentOffset = 0;

	/** AppID */
	private String mAppId;

	/**
	 * Concurrent queues let the main thread and the request manager's callback thread add items
	 * while the handler thread polls them.
	 */
	private Queue<Intent> mOnStartIntentQueue = new ConcurrentLinkedQueue<Intent>();
	private Queue<CacheResponse> mCacheResponseQueue = new ConcurrentLinkedQueue<CacheResponse>();

	/** PendingIntentの種類 */
	private static enum Command {
		/**
		 * Selects the kind of PendingIntent built by makeControlPendingIntent; UNCLICK yields an
		 * intent that does nothing useful, used to disable a section while it loads.
		 */
		SETTING, SEARCHBOX, DATETIME, TOPICS, FORTUNE, WEATHER, ALIVE_CHECK, UNCLICK
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The app ID must be read before the posted Runnable builds request URLs with it, and the
		// handler must exist before any post below.
		Context context = getApplicationContext();
		mAppId = getAppID();
		mWidget = new ComponentName(context, getWidgetProviderClass());
		mRdManager = new YCommonWidgetRdManager(context);

		/** スレッドとハンドラの生成 */
		HandlerThread thread = new HandlerThread(getClass().getSimpleName()
				+ "Thread", Process.THREAD_PRIORITY_BACKGROUND);
		// The thread runs at background priority; getLooper blocks until the thread has prepared
		// its looper.
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new Handler(mServiceLooper);

		/** RequestManagerの生成 */
		mRequestManager = new YCommonWidgetRequestManager(context);
		// From here on, completed requests arrive in onCacheComplete, which only queues them for
		// the handler thread.
		mRequestManager.setOnCacheListener(this);

		/** URL生成とリクエスト */
		mServiceHandler.post(new Runnable() {
			// Topics are always requested; fortune and weather are requested only when their URL
			// was newly set, and requestFortune and requestWeather also do nothing without a
			// stored URL.
			public void run() {
				String requestUrl;

				/** Topics */
				requestUrl = YCommonWidgetTopicsManager.getRequestUrl(mAppId);
				mRequestUrls.put(API_TYPE_TOPICS, requestUrl);
				requestTopics();

				/** Fortune */
				if (updateFortuneRequestUrl(context)) {
					requestFortune(null);
				}

				/** Weather */
				if (updateWeatherRequestUrl(context)) {
					requestWeather(null);
				}

				/** ウィジェットのバージョンを保存 */
				checkWidgetVersion();
			}
		});

		/** ブロードキャストレシーバーの登録 */
		mReceiver = new YCommonWidgetReceiver();
		// The receiver delivers screen-off, time-tick, configuration and media events to this
		// service as the listener.
		mReceiver.registerReceiver(this, this);

		/** データの初期化 */
		mDateAcitveUu = getPreference(YCommonWidgetPreferenceManager.DATE_ACTIVEUU);
	}

	protected String getAppID() {
		return YFr.getAppId();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		/** ALIVE_CHECKは初回のみ処理する */
		if (null == intent) {
			// A sticky service can be restarted with a null intent; an empty Intent has a null
			// action and so falls through to a plain redraw.
			intent = new Intent();
		}
		String action = intent.getAction();
		// Kept for platforms that call onStart; it follows the same queue-and-post rule as
		// onStartCommand.
		if (!ACTION_ALIVE_CHECK.equals(action) || mIsFirst) {
			/** キューに追加 */
			mOnStartIntentQueue.add(intent);

			/** ServiceHandlerにRunnableをPOST */
			mServiceHandler.post(mRunnableOnStart);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/** ALIVE_CHECKは初回のみ処理する */
		if (null == intent) {
			intent = new Intent();
		}
		String action = intent.getAction();
		// The queue add and the post are paired, so each posted mRunnableOnStart polls exactly the
		// intent added with it.
		if (!ACTION_ALIVE_CHECK.equals(action) || mIsFirst) {
			/** キューに追加 */
			mOnStartIntentQueue.add(intent);

			/** ServiceHandlerにRunnableをPOST */
			mServiceHandler.post(mRunnableOnStart);
		}

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}


	@Override
	public void onDestroy() {
		/** タイマー */
		cancelTimer();

		/** ブロードキャストレシーバーの解除 */
		mReceiver.unregisterReceiver(this);

		/** リクエストの中止 */
		mRequestManager.stop();

		/** Service破棄を伝える */
		mRequestManager.finish();

		/** すべてのキューを除去 */
		mOnStartIntentQueue.clear();
		// Clearing the queues first means Runnables already posted for them poll null and return
		// without doing anything.
		mCacheResponseQueue.clear();

		/** その他リソースの破棄 */
		mServiceHandler.post(new Runnable() {
			public void run() {
				// A response handled before this may have started the timer again.
				cancelTimer();
				// This cleanup runs on the handler thread after all earlier posts, so no earlier
				// Runnable can see a recycled bitmap or cleared list.
				mInProgress.clear();
				recycleWeatherBitmap();
				disposeTopicsList();
				mResponseData.clear();
				// Quit after the cleanup, which quitting first would drop.
				mServiceLooper.quit();
			}
		});

		// super.onDestroy runs while the cleanup may still be pending on the handler thread.
		super.onDestroy();
	}

	/**
	 * Called by the request manager when a request finishes; the arguments are boxed into a
	 * CacheResponse and processed later by mRunnableOnCacheComplete on the handler thread.
	 */
	@Override
	public void onCacheComplete(int aCode, String aUrl, String aCacheGroup, int aFlags,
			List<byte[]> aData, int aStatus) {
		/** キューに追加 */
		mCacheResponseQueue.add(new CacheResponse(aCode, aUrl, aCacheGroup, aFlags, aData, aStatus));

		/** ServiceHandlerにRunnableをPOST */
		mServiceHandler.post(mRunnableOnCacheComplete);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onScreenOff() {
		/** AliveCheckタイマーの停止 (SDK 4以下のみ) */
		if (Build.VERSION.SDK_INT <= 4) {
			// On SDK 4 and below the repeating alive-check alarm is cancelled; the PendingIntent
			// built here matches the one the alarm uses by component and action.
			AlarmManager am = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			am.cancel(makeControlPendingIntent(Command.ALIVE_CHECK));
		}

		/** サービス停止 */
		stopSelf();
	}

	@Override
	public void onTimeTick() {
		/** 再表示 */
		mServiceHandler.post(mRunnableUpdateAppWidget);
	}

	@Override
	public void onConfigurationChanged() {
		/** 再表示 */
		mServiceHandler.post(mRunnableUpdateAppWidget);
	}

	@Override
	public void onMediaChanged() {
		/** 運勢と天気の設定を読み直す */
		mServiceHandler.post(new Runnable() {
			// Reuses the preference path: refreshWidget re-reads the fortune and weather settings
			// and redraws only if one of the URLs changed.
			public void run() {
				List<String> keys = new ArrayList<String>();
				keys.add(YCommonWidgetPreferenceManager.FORTUNE_SETTING);
				keys.add(YCommonWidgetPreferenceManager.WEATHER_LOCATION);
				refreshWidget(keys);
				keys.clear();
			}
		});
	}

	protected final Runnable mRunnableOnStart = new Runnable() {
		@Override
		public void run() {
			/** キューからIntentを取得 */
			Intent intent = mOnStartIntentQueue.poll();
			// A null poll means onDestroy has cleared the queue since this Runnable was posted.
			if (intent != null) {
				String action = intent.getAction();

				// Tapping the date toggles the stored setting between date and time; the stored
				// value is not redrawn here and only shows on the next redraw.
				if (ACTION_DATETIME_CHANGED.equals(action)) {
					/** 日時変更 */
					if (getPreferenceDateTimeSetting().equals(PREF_SETTING_DATE)) {
						setPreference(YCommonWidgetPreferenceManager.DATETIME_SETTING,PREF_SETTING_TIME);
					} else {
						setPreference(YCommonWidgetPreferenceManager.DATETIME_SETTING,PREF_SETTING_DATE);
					}
				} else if (YCommonWidgetPreferenceManager.ACTION_PREFERENCE_CHANGED.equals(action)) {
					/** 設定画面のPreference変更を受け取る */
					List<String> keys = intent.getStringArrayListExtra(YCommonWidgetPreferenceManager.ACTION_PREFERENCE_CHANGED);
					// The extra is the list of preference keys that changed; refreshWidget redraws
					// only if a key handler reports a change.
					refreshWidget(keys);
					keys.clear();
				} else {
					/** 上記以外のアクションの場合は、画面を更新する */
					RemoteViews rv = createRemoteViews();
					// Each action sets at most one flag, so at most one request follows; the mask
					// form lets several be combined.
					int request_flag = REQUEST_NONE;
					boolean isResetWidget = false;
					// Only the first alive check or a restart draws the unset fortune and weather
					// sections from scratch; other actions keep what is shown.
					if (ACTION_ALIVE_CHECK.equals(action) && mIsFirst) {
						/** ALIVE_CHECKでは初回だけリセットする */
						isResetWidget = true;
					} else if (ACTION_RESTART.equals(action)) {
						/** 再起動 */
						isResetWidget = true;
					} else if (ACTION_FORTUNE_BUTTON.equals(action)) {
						/** 運勢ボタンがクリックされたなら、運勢をリクエストする */
						request_flag |= REQUEST_FORTUNE;
					} else if (ACTION_WEATHER_BUTTON.equals(action)) {
						/** 天気ボタンがクリックされたなら、天気をリクエストする */
						request_flag |= REQUEST_WEATHER;
					} else if (ACTION_TOPICS_BUTTON.equals(action)) {
						/** トピックスボタンがクリックされたなら、トピックスをリクエストする */
						request_flag |= REQUEST_TOPICS;
					}

					/** メッセージ受信によるリクエストがある場合は、リクエストする */
					if ((request_flag & REQUEST_FORTUNE) == REQUEST_FORTUNE) {
						// Passing rv lets the request write its "updating" text into the same
						// RemoteViews that are drawn below.
						requestFortune(rv);
					}

					if ((request_flag & REQUEST_WEATHER) == REQUEST_WEATHER) {
						requestWeather(rv);
					}

					if ((request_flag & REQUEST_TOPICS) == REQUEST_TOPICS) {
						requestTopics();
					}

					/** ウィジェットを更新する */
					updateAppWidget(rv, isResetWidget);
					// After the first redraw of any kind, later cache callbacks are allowed to
					// redraw the widget.
					mIsFirst = false;
				}
			}
		}
	};


	protected final Runnable mRunnableUpdateAppWidget = new Runnable() {
		@Override
		public void run() {
			/** データの取得 */
			RemoteViews rv = createRemoteViews();
			// The first redraw of the service life is a reset redraw, and mIsFirst is cleared here
			// so later ones are not.
			boolean isResetWidget = false;
			if (mIsFirst) {
				isResetWidget = true;
				mIsFirst = false;
			}
			updateAppWidget(rv, isResetWidget);
		}
	};

	protected final Runnable mRunnableOnCacheComplete = new Runnable() {
		public void run() {
			/** リクエスト結果を取得 */
			CacheResponse cr = mCacheResponseQueue.poll();
			// A null poll means onDestroy cleared the queue after this Runnable was posted.
			if (cr != null) {
				RemoteViews rv = createRemoteViews();
				// Cleared when a follow-up request is still on its way, so the widget is not
				// redrawn with half the data.
				boolean isCallUpdateApiWidget = true;

				/** ステータス */
				if ((cr.mStatus == YCommonWidgetCacheController.RESULT_SUCCESS_DOWNLOAD)
						|| (cr.mStatus == YCommonWidgetCacheController.RESULT_SUCCESS_CACHE)) {
					/** データあり */
					if (API_TYPE_WEATHER.equals(cr.mCacheGroup)) {
						/** WeatherDataを保存 */
						try {
							/** パース */
							YCommonWidgetWeatherData todayWeatherData = YCommonWidgetWeatherManager
								.parseWeatherData(new ByteArrayInputStream(cr.mData.get(0)));

							/** 古い天気画像を破棄 */
							recycleWeatherBitmap();

							/** 天気アイコンのBitmapリクエスト */
							mRequestManager.request(todayWeatherData.mWeatherUrl, API_TYPE_WEATHER_IMAGE, 0, 0, 0);

							// The old image is recycled and the icon requested before the new
							// weather data is stored; the weather progress flag stays on until the
							// image response arrives, so the section keeps showing the progress
							// bar meanwhile.
							mResponseData.put(API_TYPE_WEATHER, todayWeatherData);

							/** 再リクエスト */
							mRequestManager.request(cr.mUrl, cr.mCacheGroup, PERIOD_WEATHER, PERIOD_WEATHER, 0);

							/** 天気画像の取得後に更新するため、ここではUpdateをしない */
							isCallUpdateApiWidget = false;
						} catch (Exception e) {
							/** 終了 */
							finishProgressBar(API_TYPE_WEATHER);
							// On a parse failure the weather data, image and cache group are all
							// dropped, so the next redraw offers the weather retry button.
							mResponseData.remove(API_TYPE_WEATHER);
							/** 天気画像を破棄 */
							recycleWeatherBitmap();

							/** キャッシュの棄却 */
							mRequestManager.deleteCache(cr.mCacheGroup);
						}
					} else if (API_TYPE_WEATHER_IMAGE.equals(cr.mCacheGroup)) {
						/** プログレスバーの終了 */
						finishProgressBar(API_TYPE_WEATHER);

						/** 天気画像をデコード */
						try {
							/** RGB_565で読み込む */
							BitmapFactory.Options options = new BitmapFactory.Options();
							// RGB_565 uses 2 bytes per pixel instead of 4; decodeByteArray returns
							// null rather than throwing on undecodable bytes, and a null image
							// makes the redraw fall back to the default weather icon.
							options.inPreferredConfig = Bitmap.Config.RGB_565;

							/** Bitmap取得 */
							Bitmap b = BitmapFactory.decodeByteArray(
									cr.mData.get(0),
									0,
									cr.mData.get(0).length,
									options);
							/** 天気画像を保存 */
							mResponseData.put(API_TYPE_WEATHER_IMAGE, b);
						} catch (Exception e) {
							/** 天気画像を破棄 */
							recycleWeatherBitmap();

							/** キャッシュの棄却 */
							mRequestManager.deleteCache(cr.mCacheGroup);
						}
					} else if (API_TYPE_FORTUNE.equals(cr.mCacheGroup)) {
						/** TodayFortuneDataを保存 */
						try {
							YCommonWidgetFortuneData todayFortuneData =
								YCommonWidgetFortuneManager.getTodayFortuneData(
										new ByteArrayInputStream(cr.mData.get(0)));
							// Parsed fortune data is kept and the same URL is requested again with
							// PERIOD_FORTUNE passed as the fourth argument.
							if (todayFortuneData != null) {
								/** TodayFortuneDataの保存 */
								mResponseData.put(API_TYPE_FORTUNE, todayFortuneData);

								/** 終了 */
								finishProgressBar(API_TYPE_FORTUNE);

								/** 再リクエスト */
								mRequestManager.request(
										cr.mUrl,
										cr.mCacheGroup,
										0,
										PERIOD_FORTUNE,
										0);
							} else {
								// A null result from a fresh download is treated as an error and
								// goes to the catch block; a null result from the cache drops that
								// cache and requests again.
								if (cr.mStatus != YCommonWidgetCacheController.RESULT_SUCCESS_CACHE) {
									throw new YCommonWidgetException("mTodayFortuneData is null");
								}
								/** 運勢データを破棄 */
								mResponseData.remove(API_TYPE_FORTUNE);

								/** キャッシュの棄却 */
								mRequestManager.deleteCache(cr.mCacheGroup);

								/** キャッシュの無視による再リクエスト */
								mRequestManager.request(cr.mUrl, cr.mCacheGroup, 0, 0, 0);
								// No redraw here, because the repeated request keeps the fortune
								// progress flag set and its own response will redraw.
								isCallUpdateApiWidget = false;
							}
						} catch (Exception e) {
							/** 終了 */
							finishProgressBar(API_TYPE_FORTUNE);
							mResponseData.remove(API_TYPE_FORTUNE);

							/** キャッシュの棄却 */
							mRequestManager.deleteCache(cr.mCacheGroup);
						}
					} else if (API_TYPE_TOPICS.equals(cr.mCacheGroup)) {
						/** 古いTopicsListを破棄 */
						disposeTopicsList();
						// The old list is disposed and the progress cleared before parsing, so a
						// parse failure leaves no topics and the reload button shows.
						finishProgressBar(API_TYPE_TOPICS);

						try {
							/** タイマー停止 */
							cancelTimer();

							/** パース */
							List<YCommonWidgetTopicsData> topicsList =
								YCommonWidgetTopicsManager.parseTopicsData(
										new ByteArrayInputStream(cr.mData.get(0)));
							// The timer is restarted after the new list is stored, so rotation
							// starts again from the first topic, every 10 seconds.
							mResponseData.put(API_TYPE_TOPICS, new TopicsList(topicsList));

							/** タイマー開始 */
							createTimer();

							/** 再リクエスト */
							mRequestManager.request(
									cr.mUrl, cr.mCacheGroup,
									PERIOD_TOPICS, PERIOD_TOPICS,
									0);
						} catch (Exception e) {
							/** 棄却 */
							disposeTopicsList();

							/** キャッシュの棄却 */
							mRequestManager.deleteCache(cr.mCacheGroup);
						}
					}

					/** 初回起動でなければ更新する */
					if (isCallUpdateApiWidget && !mIsFirst) {
						// Before the first redraw, results are only stored; the first redraw of
						// the service draws them all at once.
						updateAppWidget(rv);
					}

					// Only successful responses reach dispose, which empties the byte list after
					// parsing.
					cr.dispose();
				} else {
					/** 失敗 */
					if (API_TYPE_WEATHER.equals(cr.mCacheGroup)) {
						/** 終了 */
						finishProgressBar(API_TYPE_WEATHER);
						// On a failed weather request the data and image are dropped, so the
						// section falls back to the retry button or the unset state.
						mResponseData.remove(API_TYPE_WEATHER);
						/** 天気画像を破棄 */
						recycleWeatherBitmap();
					} else if (API_TYPE_WEATHER_IMAGE.equals(cr.mCacheGroup)) {
						/** 終了 */
						finishProgressBar(API_TYPE_WEATHER);
						/** 天気画像を破棄 */
						recycleWeatherBitmap();
					} else if (API_TYPE_FORTUNE.equals(cr.mCacheGroup)) {
						/** 運勢データを破棄 */
						finishProgressBar(API_TYPE_FORTUNE);
						mResponseData.remove(API_TYPE_FORTUNE);
					} else if (API_TYPE_TOPICS.equals(cr.mCacheGroup)) {
						/** TopicsListを破棄 */
						finishProgressBar(API_TYPE_TOPICS);
						disposeTopicsList();
					}

					/** 初回起動でなければ更新する */
					if (!mIsFirst) {
						// Failures also redraw, which turns the loading indicator of the failed
						// section into its retry or unset state.
						updateAppWidget(rv);
					}
				}
			}
		}
	};

	protected final Runnable mRunnableUpdateTopics = new Runnable() {
		@Override
		public void run() {
			// Runs every 10 seconds from the Timer thread by way of the handler; it shows the next
			// topic in the list.
			TopicsList tl = (TopicsList)mResponseData.get(API_TYPE_TOPICS);
			if (tl == null) {
				/** データがないのでタイマー停止 */
				cancelTimer();
				// With no topics stored the rotation has nothing to show, so the timer stops
				// itself until the next topics response.
				return;
			}

			/** リスト更新 */
			tl.next();

			/** データの取得 */
			RemoteViews rv = createRemoteViews();
			boolean isResetWidget = false;
			if (mIsFirst) {
				isResetWidget = true;
				mIsFirst = false;
			}
			updateAppWidget(rv, isResetWidget);
		}
	};

	/**
	 * Picks the landscape layout from the current configuration; a redraw after a configuration
	 * change therefore switches layouts.
	 */
	protected RemoteViews createRemoteViews() {
		RemoteViews rv;
		Configuration config = getResources().getConfiguration();
		/** Orientationに合わせたレイアウトを設定 */
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			rv = new RemoteViews(
					getPackageName(),
					R.layout.ycommonwidget_widget_l);
		} else {
			rv = new RemoteViews(
					getPackageName(),
					R.layout.ycommonwidget_widget);
		}
		return rv;
	}

	protected void updateAppWidget(RemoteViews aRemoteViews) {
		updateAppWidget(aRemoteViews, false);
	}

	/**
	 * Every redraw rebuilds all sections and click targets on the given views, then pushes them to
	 * all instances of mWidget; aIsReset also repaints unset fortune and weather sections with
	 * default icons and text.
	 */
	protected void updateAppWidget(RemoteViews aRemoteViews, Boolean aIsReset) {
		setDefaultButton(aRemoteViews);
		updateDateTime(aRemoteViews);
		Context context = getApplicationContext();

		/** トピックスセクション */
		Boolean inProgress = mInProgress.get(API_TYPE_TOPICS);
		// A missing flag counts as not loading; while loading the reload target gets the UNCLICK
		// intent so taps do nothing.
		if (inProgress != null && inProgress) {
			aRemoteViews.setViewVisibility(R.id.ycommonwidget_layout_topics, View.INVISIBLE);
			aRemoteViews.setViewVisibility(R.id.ycommonwidget_layout_loading_topics, View.VISIBLE);
			aRemoteViews.setViewVisibility(R.id.ycommonwidget_layout_reload_topics, View.INVISIBLE);
			aRemoteViews.setOnClickPendingIntent(R.id.ycommonwidget_layout_reload_topics,
					makeControlPendingIntent(Command.UNCLICK));
		} else {
			TopicsList tl = (TopicsList)mResponseData.get(API_TYPE_TOPICS);
			if (tl != null) {
				/** トピックスのデータが登録されている場合 */
				YCommonWidgetTopicsData topicsData = tl.get();
				// Shows the topic at the list's current index, and tapping it opens that topic's
				// link in a browser with the topics Rd function.
				aRemoteViews.setViewVisibility(R.id.ycommonwidget_layout_topics, View.VISIBLE);
				aRemoteViews.setViewVisibility(R.id.ycommonwidget_layout_loading_topics, View.INVISIBLE);
				aRemoteViews.setViewVisibility(R.id.ycommonwidget_layout_reload_topics, View.INVISIBLE);

				/** タイトルを設定 */
				aRemoteViews.setTextViewText(R.id.ycommonwidget_text_topics, topicsData.mTitle);

				/** トピックスはリンクがあるので開く */
				aRemoteViews.setOnClickPendingIntent(R.id.ycommonwidget_layout_topics,
						makeBrowseablePendingIntent(topicsData.mLink, API_TYPE_TOPICS));
			} else {
				/** トピックスのデータがない場合 (エラーなど) */
				aRemoteViews.setViewVisibility(R.id.ycommonwidget_layout_topics, View.INVISIBLE);
				aRemoteViews.setViewVisibility(R.id.ycommonwidget_layout_loading_topics, View.INVISIBLE);
				// With no topics stored, a tap on the reload view sends ACTION_TOPICS_BUTTON to
				// this service.
				aRemoteViews.setViewVisibility(R.id.ycommonwidget_layout_reload_topics, View.VISIBLE);

				/** 再ロードボタンのリスナーセット */
				aRemoteViews.setOnClickPendingIntent(R.id.ycommonwidget_layout_reload_topics,
						makeControlPendingIntent(Command.TOPICS));
			}
		}

		/** 運勢セクション */
		inProgress = mInProgress.get(API_TYPE_FORTUNE);
		if (inProgress != null && inProgress) {
			aRemoteViews.setOnClickPendingIntent(R.id.ycommonwidget_layout_fortune,
					makeControlPendingIntent(Command.UNCLICK));
			aRemoteViews.setViewVisibility(R.id.ycommonwidget_fortune, View.INVISIBLE);
			aRemoteViews.setViewVisibility(R.id.ycommonwidget_fortune_score, View.INVISIBLE);
			aRemoteViews.setViewVisibility(R.id.ycommonwidget_progressbar_fortune, View.VISIBLE);
		} else {
			// The fortune section counts as unset when there is no URL or no constellation info,
			// and a tap then opens the settings Activity.
			if (!mRequestUrls.containsKey(API_TYPE_FORTUNE) || (null == mConstellationsInfo)) {
				/** 星座が未設定の場合 */
				if ((null == mConstellationsInfo) || aIsReset) {
					aRemoteViews.setImageViewResource(R.id.ycommonwidget_fortune,
							R.drawable.ycommonwidget_icon_fortune);
					resetFortuneText(aRemoteViews, false);
				}
				aRemoteViews.setOnClickPendingIntent(R.id.ycommonwidget_layout_fortune,
						makeControlPendingIntent(Command.SETTING));
			} else {
				/** 星座設定済みの場合 */
				aRemoteViews.setTextViewText(R.id.ycommonwidget_fortune_name, mConstellationsInfo.getName());
				// With a constellation set, its name and image are shown even when no fortune data
				// is present yet.
				aRemoteViews.setImageViewResource(R.id.ycommonwidget_fortune, mConstellationsInfo.getImage());
				YCommonWidgetFortuneData todayFortuneData = (YCommonWidgetFortuneData)mResponseData.get(API_TYPE_FORTUNE);
				if (todayFortuneData != null) {
					String fortuneDetailUrl = YCommonWidgetFortuneManager.getNavigateUrl(todayFortuneData);
					// The score is shown followed by the point suffix string, and a tap opens the
					// fortune detail page.
					aRemoteViews.setTextViewText(R.id.ycommonwidget_fortune_score_text,
							todayFortuneData.mScore + getString(R.string.ycommonwidget_text_fortune_point));
					aRemoteViews.setViewVisibility(R.id.ycommonwidget_fortune_score, View.VISIBLE);
					aRemoteViews.setOnClickPendingIntent(R.id.ycommonwidget_layout_fortune,
							makeBrowseablePendingIntent(fortuneDetailUrl, API_TYPE_FORTUNE));
				} else {
					/** レスポンスエラーの場合 */
					resetFortuneText(aRemoteViews);
					aRemoteViews.setOnClickPendingIntent(R.id.ycommonwidget_layout_fortune,
							makeControlPendingIntent(Command.FORTUNE));
				}
			}
			// Both the fortune branch and the unset branch end by hiding the progress bar and
			// showing the icon.
			aRemoteViews.setViewVisibility(R.id.ycommonwidget_progressbar_fortune, View.INVISIBLE);
			aRemoteViews.setViewVisibility(R.id.ycommonwidget_fortune, View.VISIBLE);
		}

		/** 天気セクション */
		inProgress = mInProgress.get(API_TYPE_WEATHER);
		if (inProgress != null && inProgress) {
			aRemoteViews.setOnClickPendingIntent(R.id.ycommonwidget_layout_weather,
					makeControlPendingIntent(Command.UNCLICK));
			aRemoteViews.setViewVisibility(R.id.ycommonwidget_weather, View.INVISIBLE);
			aRemoteViews.setViewVisibility(R.id.ycommonwidget_progressbar_weather, View.VISIBLE);
		} else {
			YCommonWidgetWeatherData todayWeatherData = (YCommonWidgetWeatherData)mResponseData.get(API_TYPE_WEATHER);
			// Weather data shows description, high and low with a Celsius suffix, and links to the
			// area page.
			if (todayWeatherData != null) {
				/** TextViewの更新 */
				aRemoteViews.setTextViewText(R.id.ycommonwidget_weather_detail, todayWeatherData.mWeather);
				String celsius = getString(R.string.ycommonwidget_text_celsius);
				aRemoteViews.setTextViewText(R.id.ycommonwidget_weather_max, todayWeatherData.mWeatherMax);
				aRemoteViews.setTextViewText(R.id.ycommonwidget_weather_max_celsius, celsius);
				aRemoteViews.setTextViewText(R.id.ycommonwidget_weather_min, todayWeatherData.mWeatherMin);
				aRemoteViews.setTextViewText(R.id.ycommonwidget_weather_min_celsius, celsius);

				/** 天気詳細へのリンク */
				String areaUrl = YCommonWidgetWeatherManager.getNavigateUrl(todayWeatherData);
				aRemoteViews.setOnClickPendingIntent(R.id.ycommonwidget_layout_weather,
						makeBrowseablePendingIntent(areaUrl, API_TYPE_WEATHER));

				// The image is stored separately and may still be missing or null, in which case
				// the default icon is used.
				Bitmap b = (Bitmap)mResponseData.get(API_TYPE_WEATHER_IMAGE);
				if (b != null) {
					aRemoteViews.setImageViewBitmap(R.id.ycommonwidget_weather, b);
				} else {
					aRemoteViews.setImageViewResource(R.id.ycommonwidget_weather, R.drawable.ycommonwidget_icon_weather);
				}

				aRemoteViews.setViewVisibility(R.id.ycommonwidget_weather, View.VISIBLE);
			} else {
				// A stored weather URL with no data means the last request failed; a tap then
				// sends ACTION_WEATHER_BUTTON to retry.
				if (mRequestUrls.containsKey(API_TYPE_WEATHER)) {
					/** 天気設定済みだが、天気データが存在しない場合 */
					aRemoteViews.setImageViewResource(R.id.ycommonwidget_weather,
							R.drawable.ycommonwidget_icon_weather);
					resetWeatherText(aRemoteViews);
					aRemoteViews.setOnClickPendingIntent(R.id.ycommonwidget_layout_weather,
							makeControlPendingIntent(Command.WEATHER));
				} else {
					// With no weather URL, the default icon and "not set" text are drawn only on a
					// reset redraw; a tap opens settings.
					if (aIsReset) {
						aRemoteViews.setImageViewResource(R.id.ycommonwidget_weather,
								R.drawable.ycommonwidget_icon_weather);
						resetWeatherText(aRemoteViews, false);
					}

					/** 天気未設定 */
					aRemoteViews.setOnClickPendingIntent(R.id.ycommonwidget_layout_weather,
							makeControlPendingIntent(Command.SETTING));
				}
			}
			aRemoteViews.setViewVisibility(R.id.ycommonwidget_progressbar_weather, View.INVISIBLE);
			aRemoteViews.setViewVisibility(R.id.ycommonwidget_weather, View.VISIBLE);
		}

		/** ウィジェットの更新 */
		AppWidgetManager appWidgetManager =	AppWidgetManager.getInstance(context);
		// Every redraw also gives checkActiveUu a chance to send its daily request, using mDate
		// set by updateDateTime above.
		appWidgetManager.updateAppWidget(mWidget, aRemoteViews);

		/** activeuuがまだ送信されていない時のみ送信 */
		checkActiveUu();
	}

	/** activeuuがまだ送信されていない時のみ送信 */
	protected void checkActiveUu() {
		// Nothing is sent before the first date is known or while the network is unavailable.
		if (!TextUtils.isEmpty(mDate) && mRequestManager.isNetWorkAvail()) {
			Date d = new Date();
			int h = d.getHours();

			// Sent once per displayed date and only from 3 o'clock on: at 2:59 the request waits,
			// and the first redraw at 3:00 or later sends it.
			if (!mDate.equals(mDateAcitveUu) && h >= 3) {
				/** 日付が変わっている場合のみOK */
				String fr = YFr.getFr(getApplicationContext());
				String ActiveUuUrl = mRdManager.getRdActiveUuUrl(fr);
				mRdManager.doHttpRequest(this, ActiveUuUrl);
				// The date is stored both in memory and in preferences with save set to false, so
				// onCreate can restore it.
				mDateAcitveUu = mDate;
				setPreference(YCommonWidgetPreferenceManager.DATE_ACTIVEUU, mDate, false);
			}
		}
	}

	/**
	 * These four click targets do not depend on any data and are reset on every redraw.
	 */
	protected void setDefaultButton(RemoteViews aRemoteViews) {
		/** logoはYahoo!トップへ誘導する */
		aRemoteViews.setOnClickPendingIntent(R.id.ycommonwidget_logo,
				makeYTopPendingIntent());

		/** 検索Activityを起動させる */
		aRemoteViews.setOnClickPendingIntent(R.id.ycommonwidget_search_box,
				makeControlPendingIntent(Command.SEARCHBOX));

		/** setting Activityが立ち上がる */
		aRemoteViews.setOnClickPendingIntent(R.id.ycommonwidget_setting, makeControlPendingIntent(Command.SETTING));

		/** 日時表示の切替 */
		aRemoteViews.setOnClickPendingIntent(R.id.ycommonwidget_layout_date, makeControlPendingIntent(Command.DATETIME));
	}

	protected void updateDateTime(RemoteViews aRemoteViews) {
		/** 現在時刻を取得 */
		Date d = new Date();
		SimpleDateFormat f;
		// Patterns are applied explicitly so the text does not depend on the locale's default
		// format: "M/d" has no zero padding and "HH:mm" is 24-hour.
		f = (SimpleDateFormat)SimpleDateFormat.getDateInstance();
		f.applyPattern("M/d");
		// mDate is the value compared by checkActiveUu and by the date change check below.
		mDate = f.format(d);
		StringBuffer day = new StringBuffer().append("(").append(getDay()).append(")");
		f = (SimpleDateFormat)SimpleDateFormat.getTimeInstance();
		f.applyPattern("HH:mm");
		String time = f.format(d);

		/** 本日の日付と時刻を反映 */
		String setting = getPreferenceDateTimeSetting();

		// The day of week is wrapped in parentheses before it is laid out.
		updateDateTimeLayout(aRemoteViews,
							setting,
							mDate,
							day.toString(),
							time);

		/** 日付が変わったら、運勢をリクエストする */
		if (!mDate.equals(mPrevDate)) {
			// mPrevDate is null on the first redraw, so that redraw only records the date; later
			// date changes request the fortune again.
			if (mPrevDate != null) {
				requestFortune(aRemoteViews);
			}
			mPrevDate = mDate;
		}
	}

	/**
	* 日時表示の設定に合わせて、日付と時刻のテキストを設定する
	*
	* @param aSetting 日時表示の設定
	* @param aDate 日付
	* @param aDay 曜日表記
	* @param aTime 時刻
	*/
	protected void updateDateTimeLayout(
			RemoteViews aRemoteViews,
			String aSetting,
			String aDate,
			String aDay,
			String aTime) {
		// Date mode shows date, day and time in their own views; time mode shows the time in the
		// date view, clears the day view and puts date and day together in the time view, such as
		// "M/d(day)".
		if (aSetting.equals(PREF_SETTING_DATE)) {
			aRemoteViews.setTextViewText(R.id.ycommonwidget_date, aDate);
			aRemoteViews.setTextViewText(R.id.ycommonwidget_day, aDay);
			aRemoteViews.setTextViewText(R.id.ycommonwidget_time, aTime);
		} else {
			// In time mode the time string takes the large date view.
			aRemoteViews.setTextViewText(R.id.ycommonwidget_date, aTime);
			aRemoteViews.setTextViewText(R.id.ycommonwidget_day, null);
			String smallDate = new StringBuilder()
				.append(aDate)
				.append(aDay)
				.toString();
			aRemoteViews.setTextViewText(R.id.ycommonwidget_time, smallDate);
		}
	}

	/**
	 * Requests the fortune again for the new day and redraws, on the handler thread like the other
	 * updates.
	 */
	protected void onDateChanged() {
		/** 次の日付 */
		mServiceHandler.post(new Runnable() {
			public void run() {
				/** Fortune再リクエストと読み込み */
				RemoteViews rv = createRemoteViews();
				requestFortune(rv);

				/** データの取得 */
				boolean isResetWidget = false;
				if (mIsFirst) {
					isResetWidget = true;
					mIsFirst = false;
				}
				updateAppWidget(rv, isResetWidget);
			}
		});
	}

	/**
	 * Each handler reports whether its setting needs a redraw; one redraw covers any number of
	 * changed keys.
	 */
	protected void refreshWidget(List<String> aPrefKeys) {
		int countResetWidget = 0;
		RemoteViews rv = createRemoteViews();

		for (String key : aPrefKeys) {
			if (YCommonWidgetPreferenceManager.FORTUNE_SETTING.equals(key)) {
				if (onFortuneSettingChanged(rv)) {
					countResetWidget++;
				}
			} else if (YCommonWidgetPreferenceManager.WEATHER_LOCATION.equals(key)) {
				if (onWheaterSettingChanged(rv)) {
					countResetWidget++;
				}
			} else if (YCommonWidgetPreferenceManager.DATETIME_SETTING.equals(key)) {
				// A date/time display change always counts, because it only needs a redraw.
				if (onDateTimeSettingChanged(rv)) {
					countResetWidget++;
				}
			} else if (YCommonWidgetPreferenceManager.COLOR_SETTING.equals(key)) {
				if (onColorSettingChanged(rv)) {
					countResetWidget++;
				}
			}
		}

		/** 1件でも変更があったならばウィジェットを更新する */
		if (0 < countResetWidget) {
			// The first redraw of the service life is a reset redraw here as well.
			boolean isResetWidget = false;
			if (mIsFirst) {
				isResetWidget = true;
				mIsFirst = false;
			}
			updateAppWidget(rv, isResetWidget);
		}
	}

	/**
	 * The old fortune cache is dropped before requesting, so data for the previous constellation
	 * is not reused.
	 */
	protected boolean onFortuneSettingChanged(RemoteViews aRemoteViews) {
		if (updateFortuneRequestUrl(getApplicationContext())) {
			/** リクエストURLが変わったなら、前回の運勢キャッシュを破棄して更新 */
			mRequestManager.deleteCache(API_TYPE_FORTUNE);
			requestFortune(aRemoteViews);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Weather and its image are cached under separate groups, so both are dropped.
	 */
	protected boolean onWheaterSettingChanged(RemoteViews aRemoteViews) {
		if (updateWeatherRequestUrl(getApplicationContext())) {
			/** リクエストURLが変わったなら更新 */
			/** 天気とイメージを個別に棄却 */
			mRequestManager.deleteCache(API_TYPE_WEATHER);
			mRequestManager.deleteCache(API_TYPE_WEATHER_IMAGE);
			requestWeather(aRemoteViews);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Subclasses can override these hooks; this implementation always redraws on a date/time
	 * change and never on a color change.
	 */
	protected boolean onDateTimeSettingChanged(RemoteViews aRemoteViews) {
		return true;
	}

	protected boolean onColorSettingChanged(RemoteViews aRemoteViews) {
		return false;
	}

	/**
	 * Returns true when the stored fortune URL was removed or replaced, and false only when the
	 * new URL equals the stored one; a null URL clears the URL and the constellation info.
	 */
	private boolean updateFortuneRequestUrl(Context context) {
		String fortuneUrl = YCommonWidgetFortuneManager.getRequestUrl(context, mAppId);
		String oldFortuneUrl = mRequestUrls.get(API_TYPE_FORTUNE);
		
		if (fortuneUrl == null) {
			mRequestUrls.remove(API_TYPE_FORTUNE);
			mConstellationsInfo = null;
		} else {
			// An unchanged URL skips the request and the redraw entirely.
			if (fortuneUrl.equals(oldFortuneUrl)) {
				/** リクエストURLに変更がないため、リクエストを無視する */
				return false;
			} else {
				try {
					mRequestUrls.put(API_TYPE_FORTUNE, fortuneUrl);
					// The constellation number comes from the FORTUNE_SETTING preference; a parse
					// or lookup failure clears both the URL and the info, leaving the section
					// unset.
					int constellation = Integer.parseInt(getPreference(YCommonWidgetPreferenceManager.FORTUNE_SETTING));
					mConstellationsInfo = YCommonWidgetConstellationsInfo.getConstellationsInfo(context, constellation);
				} catch (Exception e) {
					e.printStackTrace();
					mRequestUrls.remove(API_TYPE_FORTUNE);
					mConstellationsInfo = null;
				}
			}
		}
		// Also returns true after a failure or removal, so the caller redraws the section in its
		// unset state.
		return true;
	}

	private boolean updateWeatherRequestUrl(Context context) {
		String weatherUrl = YCommonWidgetWeatherManager.getRequestUrl(context, mAppId);
		String oldWeatherUrl = mRequestUrls.get(API_TYPE_WEATHER);

		// Same rule as for the fortune: true when the URL was removed or replaced, false when it
		// is unchanged.
		if (weatherUrl == null) {
			mRequestUrls.remove(API_TYPE_WEATHER);
		} else {
			if (weatherUrl.equals(oldWeatherUrl)) {
				/** リクエストURLに変更がないため、リクエストを無視する */
				return false;
			} else {
				mRequestUrls.put(API_TYPE_WEATHER, weatherUrl);
			}
		}
		return true;
	}

	/**
	 * The one-argument forms draw the "updating" text, used while a request is on its way.
	 */
	protected void resetFortuneText(RemoteViews aRemoteViews) {
		resetFortuneText(aRemoteViews, true);
	}

	/**
	 * The score is hidden in both cases; aIsUpdate picks between "updating" and "not set" text for
	 * the name view.
	 */
	protected void resetFortuneText(RemoteViews aRemoteViews, boolean aIsUpdate) {
		aRemoteViews.setViewVisibility(R.id.ycommonwidget_fortune_score, View.INVISIBLE);
		if (aIsUpdate) {
			/** 更新中 */
			aRemoteViews.setTextViewText(
					R.id.ycommonwidget_fortune_name,
					getString(R.string.ycommonwidget_widget_update));
		} else {
			aRemoteViews.setTextViewText(
					R.id.ycommonwidget_fortune_name,
					getString(R.string.ycommonwidget_widget_no_setting));
		}

	}

	protected void resetWeatherText(RemoteViews aRemoteViews) {
		resetWeatherText(aRemoteViews, true);
	}

	/**
	 * High and low always show the "not set" text with their Celsius suffixes blanked; only the
	 * description depends on aIsUpdate.
	 */
	protected void resetWeatherText(RemoteViews aRemoteViews, boolean aIsUpdate) {
		/** TextViewの更新 */
		aRemoteViews.setTextViewText(R.id.ycommonwidget_weather_max,
				getString(R.string.ycommonwidget_widget_no_setting));
		aRemoteViews.setTextViewText(R.id.ycommonwidget_weather_max_celsius,
				"");
		aRemoteViews.setTextViewText(R.id.ycommonwidget_weather_min,
				getString(R.string.ycommonwidget_widget_no_setting));
		aRemoteViews.setTextViewText(R.id.ycommonwidget_weather_min_celsius,
				"");
		if (aIsUpdate) {
			/** 更新中 */
			aRemoteViews.setTextViewText(R.id.ycommonwidget_weather_detail,
					getString(R.string.ycommonwidget_widget_update));
		} else {
			aRemoteViews.setTextViewText(R.id.ycommonwidget_weather_detail,
					getString(R.string.ycommonwidget_widget_no_setting));
		}
	}

	/**
	 * These flags are read by updateAppWidget to draw a section as loading; a request sets them
	 * and the cache callback clears them.
	 */
	protected void startProgressBar(String apiType) {
		mInProgress.put(apiType, true);
	}

	protected void finishProgressBar(String apiType) {
		mInProgress.put(apiType, false);
	}

	/** 設定, サーチボックス, 各ボタン用のPendingIntentを生成する */
	private PendingIntent makeControlPendingIntent(Command command) {
		Intent intent;
		// Service commands keep the bare offset as request code and are told apart by their
		// action, while Activity intents add their own code.
		int intentNum = mPendingIntentOffset;
		Context context = getApplicationContext();
		switch (command) {
		case SETTING:
			/** 設定用Activityを起動 */
			intent = new Intent(context, getSettingsActivityClass());
			// Both Activity intents ask the Activity to go to the back when paused and carry the
			// widget type.
			intentNum += RESULT_PI_SETTING;
			intent.putExtra(YCommonWidgetBaseActivity.EXTRA_TASK_TO_BACK_WHEN_ONPAUSE, true);
			intent.putExtra(YCommonWidgetBaseActivity.EXTRA_WIDGET_TYPE, mWidgetType);
			break;
		case SEARCHBOX:
			/** 検索用Activityを起動 */
			intent = new Intent(context, getSearchActivityClass());
			intentNum += RESULT_PI_SEARCHBOX;
			intent.putExtra(YCommonWidgetBaseActivity.EXTRA_TASK_TO_BACK_WHEN_ONPAUSE, true);
			intent.putExtra(YCommonWidgetBaseActivity.EXTRA_WIDGET_TYPE, mWidgetType);
			/** 遷移元がウィジェットなのでintentにフラグを持たせる */
			intent.putExtra(AbsSearchActivity.EXTRA_WIDGET, true);
			break;
		case DATETIME:
			/** サービスに日時表示切替を送る */
			intent = new Intent(context, getClass());
			intent.setAction(ACTION_DATETIME_CHANGED);
			// Service PendingIntents deliver the action to onStartCommand, which queues it for
			// mRunnableOnStart.
			return PendingIntent.getService(context, intentNum, intent, 0);
		case TOPICS:
			/** サービスにトピックスのリクエストを送る */
			intent = new Intent(context, getClass());
			intent.setAction(ACTION_TOPICS_BUTTON);
			return PendingIntent.getService(context, intentNum, intent, 0);
		case FORTUNE:
			/** サービスに運勢のリクエストを送る */
			intent = new Intent(context, getClass());
			intent.setAction(ACTION_FORTUNE_BUTTON);
			return PendingIntent.getService(context, intentNum, intent, 0);
		case WEATHER:
			/** サービスに天気のリクエストを送る */
			intent = new Intent(context, getClass());
			intent.setAction(ACTION_WEATHER_BUTTON);
			return PendingIntent.getService(context, intentNum, intent, 0);
		case ALIVE_CHECK:
			/** サービスにAliveチェックを送る */
			intent = new Intent(context, getClass());
			intent.setAction(ACTION_ALIVE_CHECK);
			return PendingIntent.getService(context, intentNum, intent, 0);
		case UNCLICK:
			/** ボタンクリックを無視する */
			intent = new Intent();
			// UNCLICK and the default case fall through to an Activity PendingIntent for an empty
			// Intent with the bare offset as request code.
			break;
		default :
			intent = new Intent();
			break;
		}
		// Only SETTING, SEARCHBOX, UNCLICK and the default case reach this line.
		PendingIntent pi = PendingIntent.getActivity(context, intentNum, intent, 0);
		return pi;
	}

	/** ブラウザ起動系のPendingIntentを生成する */
	protected PendingIntent makeBrowseablePendingIntent(String aUrl) {
		Context context = getApplicationContext();
		// The browser intent is built for the given URL and tied to this widget's package name.
		BrowseableIntent bi = new BrowseableIntent(context, aUrl);
		bi.setPackageName(getWidgetPackageName());
		Intent intent = bi.createIntent();
		// All browser PendingIntents share the request code offset + RESULT_PI_BROWSER.
		PendingIntent pi =
				PendingIntent.getActivity(context, mPendingIntentOffset + RESULT_PI_BROWSER, intent, 0);
		return pi;
	}

	/** ブラウザ起動系PendingIntentを生成する (Rd付きURL) */
	protected PendingIntent makeBrowseablePendingIntent(String aUrl, String aRdFunc) {
		// The Rd manager rewrites the target URL with the given function before the browser intent
		// is made.
		String newUrl = mRdManager.getRdWebUrl(aUrl, aRdFunc);
		return makeBrowseablePendingIntent(newUrl);
	}

	protected PendingIntent makeYTopPendingIntent() {
		// The logo opens the top page URL from resources with the widget logo Rd function.
		String url = getString(R.string.ycommonwidget_ytop_url);
		return makeBrowseablePendingIntent(url, YCommonWidgetRdManager.FUNC_WIDGET_Y);
	}

	protected synchronized void createTimer() {
		if (mClockTimer == null) {
			// A daemon Timer does not keep the process alive; the first tick comes 10 seconds
			// after scheduling and then every 10 seconds.
			mClockTimer = new Timer(true);
			/** 10秒間隔でトピックスを切り替える */
			mClockTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The Timer thread only posts, so the topic rotation itself runs on the
					// handler thread with the other state changes.
					mServiceHandler.post(mRunnableUpdateTopics);
				}
			}, 10 * 1000, 10 * 1000);
		}
	}

	/**
	 * The purge runs after the cancel, and the field is nulled so that createTimer builds a fresh
	 * Timer; a cancelled Timer cannot be scheduled again. Synchronized with createTimer, since
	 * onDestroy calls this on the main thread while the handler thread may be using the timer.
	 */
	protected synchronized void cancelTimer() {
		if (mClockTimer != null) {
			mClockTimer.cancel();
			mClockTimer.purge();
			mClockTimer = null;
		}
	}

	protected void requestFortune(RemoteViews aRemoteViews) {
		String fortuneUrl = mRequestUrls.get(API_TYPE_FORTUNE);
		// Without a fortune URL nothing is set as loading and no request is made.
		if (fortuneUrl != null) {
			startProgressBar(YCommonWidgetService.API_TYPE_FORTUNE);
			if (aRemoteViews != null) {
				resetFortuneText(aRemoteViews);
			}
			mRequestManager.request(fortuneUrl, API_TYPE_FORTUNE,
					0,
					0,
					0);
		}
	}

	protected void requestWeather(RemoteViews aRemoteViews) {
		String weatherUrl = mRequestUrls.get(API_TYPE_WEATHER);
		if (weatherUrl != null) {
			// The weather request passes PERIOD_WEATHER as its third argument, while the fortune
			// request passes zeros.
			startProgressBar(YCommonWidgetService.API_TYPE_WEATHER);
			if (aRemoteViews != null) {
				resetWeatherText(aRemoteViews);
			}
			mRequestManager.request(weatherUrl, API_TYPE_WEATHER,
					PERIOD_WEATHER,
					0,
					0);
		}
	}

	/** Topicsリクエストの作成 */
	protected void requestTopics() {
		// The topic rotation is stopped while new topics load and is restarted by the cache
		// callback on success.
		cancelTimer();
		startProgressBar(API_TYPE_TOPICS);
		String topicsUrl = mRequestUrls.get(API_TYPE_TOPICS);
		mRequestManager.request(topicsUrl, API_TYPE_TOPICS,
				PERIOD_TOPICS,
				0,
				0);
	}

	private String getPreferenceDateTimeSetting() {
		String value = getPreference(YCommonWidgetPreferenceManager.DATETIME_SETTING);
		// An unset preference reads as date mode.
		if (value == null) {
			/** 未設定の時は日付表示 */
			value = PREF_SETTING_DATE;
		}
		return value;
	}

	protected String getPreference(String name) {
		// A new preference manager is made on each call; these helpers only pass name and value
		// through.
		YCommonWidgetPreferenceManager pm = new YCommonWidgetPreferenceManager(getApplicationContext());
		return pm.getPreference(name);
	}

	protected void setPreference(String name, String value) {
		YCommonWidgetPreferenceManager pm = new YCommonWidgetPreferenceManager(getApplicationContext());
		pm.setPreference(name, value);
	}

	/**
	 * The save flag is passed through unchanged; checkActiveUu uses false.
	 */
	protected void setPreference(String name, String value, boolean save) {
		YCommonWidgetPreferenceManager pm = new YCommonWidgetPreferenceManager(getApplicationContext());
		pm.setPreference(name, value, save);
	}

	protected void setPreference(Map<String, String> values) {
		YCommonWidgetPreferenceManager pm = new YCommonWidgetPreferenceManager(getApplicationContext());
		pm.setPreference(values);
	}

	protected void setPreference(Map<String, String> values, boolean save) {
		YCommonWidgetPreferenceManager pm = new YCommonWidgetPreferenceManager(getApplicationContext());
		pm.setPreference(values, save);
	}

	private void recycleWeatherBitmap() {
		// Does nothing when no image is stored.
		Bitmap b = (Bitmap)mResponseData.get(API_TYPE_WEATHER_IMAGE);
		if (b != null) {
			// The entry is removed before recycling, so no later redraw can hand a recycled bitmap
			// to RemoteViews.
			mResponseData.remove(API_TYPE_WEATHER_IMAGE);
			b.recycle();
		}
	}

	private void disposeTopicsList() {
		// The entry is removed before the list is cleared, so the rotation Runnable then sees no
		// data and stops the timer.
		TopicsList tl = (TopicsList)mResponseData.get(API_TYPE_TOPICS);
		if (tl != null) {
			mResponseData.remove(API_TYPE_TOPICS);
			tl.dispose();
		}
	}

	private StringBuffer getDay() {
		StringBuffer str = new StringBuffer();
		// Uses the current day of the week from a new Calendar; the default case leaves the name
		// empty, giving "()" in the date line.
		switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
		case Calendar.MONDAY:
			str.append(getString(R.string.ycommonwidget_day_monday));
			break;
		case Calendar.TUESDAY:
			str.append(getString(R.string.ycommonwidget_day_tuesday));
			break;
		case Calendar.WEDNESDAY:
			str.append(getString(R.string.ycommonwidget_day_wednesday));
			break;
		case Calendar.THURSDAY:
			str.append(getString(R.string.ycommonwidget_day_thursday));
			break;
		case Calendar.FRIDAY:
			str.append(getString(R.string.ycommonwidget_day_friday));
			break;
		case Calendar.SATURDAY:
			str.append(getString(R.string.ycommonwidget_day_saturday));
			break;
		case Calendar.SUNDAY:
			str.append(getString(R.string.ycommonwidget_day_sunday));
			break;
		default :
			break;
		}
		return str;
	}

	/**
	 * These getters set the search Activity, provider, settings Activity and package name used for
	 * intents and the widget component.
	 */
	protected Class<? extends AbsSearchActivity> getSearchActivityClass() {
		return SearchActivity.class;
	}

	protected Class<? extends AppWidgetProvider> getWidgetProviderClass() {
		return YCommonWidgetProvider.class;
	}

	protected Class<? extends YCommonWidgetBaseActivity> getSettingsActivityClass() {
		return YCommonWidgetSettingsActivity.class;
	}

	protected String getWidgetPackageName() {
		return YCommonWidgetService.class.getPackage().getName();
	}

	/** ウィジェットの設定状態とバージョンを保存する */
	protected void checkWidgetVersion() {
		// Marks the widget as added and stores the version code from resources in one batch write.
		int size = 2;
		Map<String, String> prefs = new HashMap<String, String>(size);
		prefs.put(YCommonWidgetPreferenceManager.WIDGET_SETTING, YCommonWidgetPreferenceManager.WIDGET_ADDED);
		String versionCode = getApplicationContext().getString(R.string.ycommonwidget_versionCode);
		prefs.put(YCommonWidgetPreferenceManager.WIDGET_VERSION, versionCode);
		setPreference(prefs);
	}

	/** キャッシュレスポンスを保存する内部クラス */
	protected final class CacheResponse {
		/**
		 * Copies of the cache callback arguments, carried from the callback thread to the handler
		 * thread; only mCacheGroup, mStatus, mUrl and mData are read here.
		 */
		public int mCode;
		public String mUrl;
		public String mCacheGroup;
		public int mFlags;
		public List<byte[]> mData;
		public int mStatus;

		public CacheResponse(int aCode, String aUrl, String aCacheGroup,
				int aFlags, List<byte[]> aData, int aStatus) {
			mCode = aCode;
			mUrl = aUrl;
			mCacheGroup = aCacheGroup;
			mFlags = aFlags;
			mData = aData;
			mStatus = aStatus;
		}

		/**
		 * Empties the byte list after the data has been parsed.
		 */
		public void dispose() {
			mData.clear();
		}
	}

	protected final class TopicsList {
		private List<YCommonWidgetTopicsData> mList;
		/**
		 * Index of the topic shown now; a new TopicsList starts at the first topic.
		 */
		private int mIdx = 0;

		public TopicsList(List<YCommonWidgetTopicsData> aList) {
			mList = aList;
		}

		public void dispose() {
			mList.clear();
		}

		public YCommonWidgetTopicsData get() {
			// Returns the topic at the current index without advancing it.
			return mList.get(mIdx);
		}

		public void next() {
			// Advances cyclically: with three topics the index goes 0, 1, 2 and back to 0.
			mIdx = (mIdx + 1) % mList.size();
		}
	}
}
