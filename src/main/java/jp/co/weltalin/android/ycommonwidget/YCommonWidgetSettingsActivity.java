/*
 * Settings screen that shows and edits the widget's region, fortune constellation and
 * search-assist options, and can set the region from the device position. The position button goes
 * through provider selection and a one-time consent dialog to location updates, with a 15 second
 * handler timeout that falls back to the last known fix. The first fix is sent to YOLPApiManager
 * for reverse geocoding, and the coordinates that come back feed a weather download through
 * YDownloadManagerEx. Only when that weather response parses are the address and Tokyo-datum
 * coordinates saved. localSearchApiProcessing, mLocation and mLocalSearchUrl are shared by these
 * callbacks, and stopLocationUpdates(true) resets them on cancel, error, pause or success.
 */
package jp.co.weltalin.android.ycommonwidget;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.weltalin.android.ycommonwidget.common.YDownloadItem;
import jp.co.weltalin.android.ycommonwidget.common.YDownloadListener;
import jp.co.weltalin.android.ycommonwidget.common.YDownloadManagerEx;
import jp.co.weltalin.android.ycommonwidget.common.YLocation;
import jp.co.weltalin.android.ycommonwidget.common.YOLPApiData;
import jp.co.weltalin.android.ycommonwidget.common.YOLPApiItemData;
import jp.co.weltalin.android.ycommonwidget.common.YOLPApiManager;
import jp.co.weltalin.android.ycommonwidget.common.YOLPApiParser;
import jp.co.weltalin.android.ycommonwidget.search.BrowseableIntent;
import jp.co.weltalin.android.ycommonwidget.search.SearchQueryList;

/**
 * 設定画面UI処理
 */
public class YCommonWidgetSettingsActivity extends YCommonWidgetBaseActivity
        implements View.OnClickListener, LocationListener, YOLPApiManager.YOLPApiListener,
        YDownloadListener, CompoundButton.OnCheckedChangeListener {

    protected static final String PRIVACY_POLICY = "privacy_policy";
    protected static final String TERMS = "terms";
    protected static final String GUIDELINES = "guidelines";

    /** 地域設定メイン画面表示文字列 */
    private TextView mGeoTextView;

    /** 天体設定文字列 */
    private TextView mConstellationsTextView;

    /** 検索アシストのオンオフ文字列 */
    private TextView mSearchAssistTextView;

    /** 検索アシストのチェックボックス */
    private CheckBox mSearchAssistCheckBox;

    /**
     * Stays null until the position button calls enableLocationManager; getGpsLocation and
     * startLocationUpdates show the no-service dialog while it is null.
     */
    private LocationManager mLocationManager = null;
    /**
     * Set once the user accepts the consent dialog and never cleared, so later position requests
     * in the same activity instance skip the dialog.
     */
    private boolean mConfirm = false;

    /** 位置情報取得中ダイアログ */
    private ProgressDialog mProgressDialog = null;

    /**
     * Exposed to subclasses; created in createLayout, so it is null before that runs.
     */
    protected YCommonWidgetPreferenceManager pm;

    /** ローカルサーチAPI処理中判定フラグ（リクエスト前に判定し、リクエスト後に立てる） */
    private boolean localSearchApiProcessing = false;

    private ArrayList<YCommonWidgetConstellationsInfo> mConstellationList = null;

    /** 逆ジオコーディングAPI通信用URL */
    private String mLocalSearchUrl = null;

    /** 天気API 用住所保存 */
    private YLocation mLocation = null;
    /**
     * Address from the reverse-geocoding response, held until onFinished stores it with the
     * weather coordinates; cleared on every new API result and after success or weather failure.
     */
    private String mAddress = null;

    protected CloseSystemDialogsReceiver mReceiver = null;

    private YDownloadManagerEx mDownloadManager = null;
    private YOLPApiManager mYOLPManager = null;

    /** 他のActivity起動 */
    private boolean mStartedOtherActivity = false;

    /** タイトルバーによる終了動作タイプ */
    private boolean mTaskToBack = false;

    /** CLOSE_SYSTEM_DIALOGS受信判定 */
    private boolean mCloseSystemDialog = false;

    /**
     * Listens for ACTION_CLOSE_SYSTEM_DIALOGS (for example Home or recent apps) so onPause can
     * tell that kind of leave from a normal one.
     */
    private class CloseSystemDialogsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // Finishes at once only when the launch intent asked for task-to-back and another
                // activity was started from here, because onPause skips its own finish while
                // mStartedOtherActivity is set.
                if (mTaskToBack && mStartedOtherActivity && !isFinishing()) {
                    finish();
                }
                // Read and cleared by the next onPause.
                mCloseSystemDialog = true;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // All setup is in createLayout, which takes the layout id, so the same setup can run with
        // another layout.
        createLayout(savedInstanceState, R.layout.ycommonwidget_settings_activity);
    }

    protected void createLayout(Bundle savedInstanceState, int layout_id) {
        // createLayout calls super.onCreate itself, so it must run once from onCreate and not
        // alongside another super.onCreate call; every view id looked up below must exist in the
        // given layout.
        super.onCreate(savedInstanceState);
        setContentView(layout_id);

        setTitleBar(getString(R.string.ycommonwidget_title_settings), 0, 0);

        Context context = getApplicationContext();

        mDownloadManager = new YDownloadManagerEx();

        // 位置情報管理モジュール読み込み
        mYOLPManager = new YOLPApiManager(mAppId);

        // 天体情報
        mConstellationList = YCommonWidgetConstellationsInfo.getConstellationsList(context);

        // 設定管理モジュール読み込み
        pm = new YCommonWidgetPreferenceManager(context);

        mGeoTextView = (TextView) findViewById(R.id.ycommonwidget_textSettingGeo);
        mConstellationsTextView = (TextView) findViewById(R.id.ycommonwidget_textSettingConstellations);
        mSearchAssistCheckBox = (CheckBox) findViewById(R.id.ycommonwidget_checkSettingSearchAssist);
        mSearchAssistTextView = (TextView) findViewById(R.id.ycommonwidget_textSettingSearchAssistEnabled);

        findViewById(R.id.ycommonwidget_buttonSettingGeo).setOnClickListener(this);
        findViewById(R.id.ycommonwidget_buttonSettingGps).setOnClickListener(this);
        findViewById(R.id.ycommonwidget_buttonSettingConstellations).setOnClickListener(this);
        findViewById(R.id.ycommonwidget_buttonSettingClearSearchHistory).setOnClickListener(this);
        findViewById(R.id.ycommonwidget_buttonTerms).setOnClickListener(this);
        findViewById(R.id.ycommonwidget_buttonPrivacyPolicy).setOnClickListener(this);
        findViewById(R.id.ycommonwidget_buttonGuidelines).setOnClickListener(this);
        findViewById(R.id.ycommonwidget_buttonHelp).setOnClickListener(this);

        mSearchAssistCheckBox.setOnCheckedChangeListener(this);

        // CLOSE_SYSTEM_DIALOGSを受け取る
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mReceiver = new CloseSystemDialogsReceiver();
        // Registered for the whole activity lifetime and unregistered in onDestroy.
        registerReceiver(mReceiver, filter);

        // タイトルバーによる終了動作を判定する
        mTaskToBack = getIntent().getBooleanExtra(EXTRA_TASK_TO_BACK_WHEN_ONPAUSE, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // 2回目以降の起動に対応する
        super.onNewIntent(intent);

        // A new launch starts without a pending close-system-dialogs signal and takes the
        // task-to-back mode from the new intent.
        mCloseSystemDialog = false;

        mTaskToBack = intent.getBooleanExtra(EXTRA_TASK_TO_BACK_WHEN_ONPAUSE, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // 地域情報をUIに反映させる。
        updateLocationText();

        // 星座があれば星座の名前を表示する。
        if (pm.isExistPreference(YCommonWidgetPreferenceManager.FORTUNE_SETTING)) {
            // The stored value is a list index written by the constellation dialog as
            // String.valueOf(which); for example "3" shows the name of the fourth entry in
            // mConstellationList.
            int constellation = Integer.parseInt(pm.getPreference(YCommonWidgetPreferenceManager.FORTUNE_SETTING));
            mConstellationsTextView.setText(mConstellationList.get(constellation).getName());
        } else {
            mConstellationsTextView.setText(getString(R.string.ycommonwidget_list_no_setting));
        }

        // 検索アシストの設定をUIに反映させる
        boolean useAssist = SearchQueryList.getUseAssistSetting(this);
        // If the checked state changes, setChecked also fires onCheckedChanged, which writes the
        // same value back and sets the same label.
        mSearchAssistCheckBox.setChecked(useAssist);
        if (useAssist) {
            mSearchAssistTextView.setText(R.string.ycommonwidget_search_assist_enabled);
        } else {
            mSearchAssistTextView.setText(R.string.ycommonwidget_search_assist_disabled);
        }

        // Set again by the startActivity override; clearing it here means only activities started
        // since this resume count in onPause and the receiver.
        mStartedOtherActivity = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // 位置情報の取得を中止する
        stopLocationUpdates(true);

        // タイトルバーによる終了動作
        boolean toback = false;
        boolean finish = false;
        // Cases: another activity was started here, so neither finish nor move back; close-dialogs
        // seen and this is the task root, so finish only; close-dialogs seen, not root but
        // task-to-back requested, so move back and finish; no close-dialogs but task-to-back
        // requested, so move back and finish; otherwise stay.
        if (!mStartedOtherActivity) {
            if (mCloseSystemDialog) {
                if (isTaskRoot()) {
                    finish = true;
                } else if (mTaskToBack) {
                    toback = true;
                    finish = true;
                }
            } else if (mTaskToBack) {
                toback = true;
                finish = true;
            }
        }
        // Each close-dialogs signal affects only the pause that follows it.
        mCloseSystemDialog = false;

        // ホームアプリケーションでなければ、YCommonWidgetSettingsActivityがあるTaskをbackへ移動
        if (toback && !YCommonWidgetUtils.isHomeApp(getApplicationContext())) {
            moveTaskToBack(true);
        }

        // 自身を破棄する
        if (finish && !isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver and cancels outstanding reverse-geocoding and weather requests
        // so their callbacks do not run against a destroyed activity.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if (mYOLPManager != null) {
            mYOLPManager.cancelAll();
        }
        if (mDownloadManager != null) {
            mDownloadManager.cancelDownloadAll();
        }
        super.onDestroy();
    }

    @Override
    public void startActivity(Intent intent) {
        // Every start from this screen passes through here, including the settings, geo screen and
        // browser intents, so onPause and the receiver know the user left for another activity.
        mStartedOtherActivity = true;

        super.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.ycommonwidget_buttonSettingGeo) {
            // The app id is passed on so the geo screen can make its own API requests.
            Intent intent = new Intent(getApplicationContext(), YCommonWidgetSettingsGeoActivity.class);
            intent.putExtra(EXTRA_APP_ID, mAppId);
            intent.setAction(Intent.ACTION_VIEW);
            startActivity(intent);
        } else if (viewId == R.id.ycommonwidget_buttonSettingGps) {
            // The location service is looked up on each press, then the provider check and consent
            // flow start.
            enableLocationManager();
            getGpsLocation();
        } else if (viewId == R.id.ycommonwidget_buttonSettingConstellations) {
            YCommonWidgetConstellationsAdapter adapter = new YCommonWidgetConstellationsAdapter(this,
                    R.layout.ycommonwidget_constellations_adapter, mConstellationList);
            AlertDialog.Builder setConstellations = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.ycommonwidget_title_constellations))
                    .setIcon(R.drawable.ycommonwidget_icon_fortune)
                    .setNegativeButton(getString(R.string.ycommonwidget_button_close),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setAdapter(adapter, new DialogInterface.OnClickListener() {
                // which is the tapped row, saved as the constellation index that onResume reads
                // back.
                public void onClick(DialogInterface dialog, int which) {
                    pm.setPreference(YCommonWidgetPreferenceManager.FORTUNE_SETTING, String.valueOf(which));
                    mConstellationsTextView.setText(mConstellationList.get(which).getName());
                    dialog.dismiss();
                }
            });
            AlertDialog constellationsDialog = setConstellations.create();
            constellationsDialog.show();
        } else if (viewId == R.id.ycommonwidget_buttonSettingClearSearchHistory) {
            final AlertDialog.Builder clearHistoryDialog = new AlertDialog.Builder(this);
            clearHistoryDialog.setMessage(R.string.ycommonwidget_msg_clear_search_history);
            clearHistoryDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing history runs on a separate thread so the dialog click does not wait
                    // for it; no result is reported back.
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            SearchQueryList.clearHistory(YCommonWidgetSettingsActivity.this);
                        }
                    });
                    thread.setPriority(Thread.MAX_PRIORITY);
                    thread.start();
                }
            });
            clearHistoryDialog.setNegativeButton(getString(R.string.ycommonwidget_button_cancel), null);
            clearHistoryDialog.create();
            clearHistoryDialog.show();
        } else if (viewId == R.id.ycommonwidget_buttonTerms) {
            browseUrlResource(R.string.ycommonwidget_terms_url);
        } else if (viewId == R.id.ycommonwidget_buttonPrivacyPolicy) {
            browseUrlResource(R.string.ycommonwidget_privacy_policy_url);
        } else if (viewId == R.id.ycommonwidget_buttonGuidelines) {
            browseUrlResource(R.string.ycommonwidget_guidelines_url);
        } else if (viewId == R.id.ycommonwidget_buttonHelp) {
            browseUrlResource(R.string.ycommonwidget_help_url);
        }
    }

    /**
     * The URL comes from a string resource; BrowseableIntent builds the intent with the
     * application context and widget package name, and the launch goes through the startActivity
     * override.
     */
    protected void browseUrlResource(int url_id) {
        BrowseableIntent bi = new BrowseableIntent(getString(url_id));
        bi.setContext(getApplicationContext());
        bi.setPackageName(mWidgetPackageName);
        startActivity(bi.createIntent());
    }

    /**
     * 位置情報が更新されるとコールされる
     *
     * @param location 更新された位置情報
     */
    @Override
    public void onLocationChanged(Location location) {
        // API処理中でなければ逆ジオコーディングを要求する
        if (!localSearchApiProcessing) {
            // Further updates stop but the progress dialog stays; the pending 15 second timeout
            // then does nothing because requestLocalSearchApi sets localSearchApiProcessing.
            stopLocationUpdates(false);
            requestLocalSearchApi(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // A provider going out of service or temporarily unavailable aborts the request the same
        // way as cancel; AVAILABLE changes nothing.
        switch (status) {
        case LocationProvider.OUT_OF_SERVICE:
            stopLocationUpdates(true);
            break;
        case LocationProvider.TEMPORARILY_UNAVAILABLE:
            stopLocationUpdates(true);
            break;
        case LocationProvider.AVAILABLE:
            break;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        stopLocationUpdates(true);
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    protected void enableLocationManager() {
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    protected void getGpsLocation() {
        if (mLocationManager == null) {
            popupGpsNoBuild();
        } else {
            Criteria locationCriteria = new Criteria();
            locationCriteria.setBearingRequired(false);
            locationCriteria.setSpeedRequired(false);
            locationCriteria.setAltitudeRequired(false);
            // With enabledOnly true, a null result means no enabled provider meets the criteria,
            // so the user is sent toward location settings.
            String bestProvider = mLocationManager.getBestProvider(locationCriteria, true);
            if (bestProvider == null) {
                popupGpsSettings();
            } else {
                // The first request in this activity asks for consent; once accepted, requests
                // start directly.
                if (!mConfirm) {
                    popupGpsConfirm(bestProvider);
                } else {
                    startLocationUpdates(bestProvider);
                }
            }
        }
    }

    private void startLocationUpdates(String bestProvider) {
        if (bestProvider == null) {
            popupGpsSettings();
        } else {
            if (mLocationManager == null) {
                popupGpsNoBuild();
            } else {
                setProcessingImage(bestProvider);
                // Minimum interval 60000 ms and distance 0 m; only the first fix matters, because
                // onLocationChanged removes the updates right away.
                mLocationManager.requestLocationUpdates(
                        bestProvider,
                        60000,
                        0,
                        this);
            }
        }
    }

    /**
     * hideProgress false only removes location updates, for when a fix has been handed to the API;
     * true also cancels reverse geocoding and weather, allows a new request and closes the
     * progress dialog and timeout.
     */
    private void stopLocationUpdates(boolean hideProgress) {
        if (mLocationManager != null) {
            // 位置情報の更新を解除
            mLocationManager.removeUpdates(this);
        }
        if (hideProgress) {
            // 逆ジオコーディングAPIリクエストがあればキャンセル
            if (mLocalSearchUrl != null) {
                // The URL is the key that YOLPApiManager cancels by; it is null when
                // getReverseGeoCoderUrl failed, and then no cancel is sent.
                mYOLPManager.cancel(mLocalSearchUrl);
                mLocalSearchUrl = null;
            }

            // 天気情報のリクエストがあればキャンセル
            if (mLocation != null) {
                // The weather URL is rebuilt from mLocation to cancel the download; this matches
                // because onYOLPApiComplete builds the request URL right after setting mLocation.
                String url = YCommonWidgetWeatherManager.getRequestUrl(mLocation, mAppId);
                mDownloadManager.cancelDownload(url);
                mLocation = null;
            }

            // ローカルサーチのリクエスト許容
            localSearchApiProcessing = false;

            // UIのフィードバック解除
            unsetProcessingImage();
        }
    }

    public void popupGpsNoBuild() {
        AlertDialog.Builder nogpsMsg = new AlertDialog.Builder(this);
        nogpsMsg.setTitle(R.string.ycommonwidget_title_location_service);
        nogpsMsg.setMessage(R.string.ycommonwidget_msg_no_location_service);
        nogpsMsg.setPositiveButton("OK", null);
        nogpsMsg.create();
        nogpsMsg.show();
    }

    public void popupGpsError() {
        AlertDialog.Builder errorMsg = new AlertDialog.Builder(this);
        errorMsg.setTitle(R.string.ycommonwidget_title_location_service);
        errorMsg.setMessage(R.string.ycommonwidget_msg_location_error);
        errorMsg.setPositiveButton("OK", null);
        errorMsg.create();
        errorMsg.show();
    }

    public void popupWeatherError() {
        AlertDialog.Builder errorMsg = new AlertDialog.Builder(this);
        errorMsg.setTitle(R.string.ycommonwidget_title_location_service);
        errorMsg.setMessage(R.string.ycommonwidget_msg_weather_location_error);
        errorMsg.setPositiveButton("OK", null);
        errorMsg.create();
        errorMsg.show();
    }

    public void popupGpsSettings() {
        AlertDialog.Builder setting = new AlertDialog.Builder(this);
        setting.setTitle(R.string.ycommonwidget_title_location_service);
        setting.setMessage(R.string.ycommonwidget_msg_enable_location_service);
        setting.setPositiveButton(getString(R.string.ycommonwidget_button_cancel), null);
        // The settings launch is under the negative button; a missing settings activity is
        // ignored, leaving only the dialog closed.
        setting.setNegativeButton(getString(R.string.ycommonwidget_button_setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                } catch (ActivityNotFoundException e) {
                }
            }
        });
        setting.create();
        setting.show();
    }

    public void popupGpsConfirm(String provider) {
        final String providerName = provider;
        AlertDialog.Builder confirm = new AlertDialog.Builder(this);
        confirm.setTitle(R.string.ycommonwidget_title_location_service);
        confirm.setMessage(R.string.ycommonwidget_msg_use_location_service);
        confirm.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The provider chosen when the dialog was built is used, without a second
                // getBestProvider lookup.
                mConfirm = true;
                startLocationUpdates(providerName);
            }
        });
        confirm.setNegativeButton(getString(R.string.ycommonwidget_button_deagree), null);
        confirm.create();
        confirm.show();
    }

    /**
     * 位置情報の取得結果を表示する
     *
     * @param location 位置情報
     */
    public void popupGotLocation(String location) {
        String msg = getString(R.string.ycommonwidget_msg_got_location);
        AlertDialog.Builder resultMsg = new AlertDialog.Builder(this);
        resultMsg.setTitle(R.string.ycommonwidget_title_location_result);
        // The resource text carries a {LOCATION} placeholder that is replaced with the stored
        // address.
        resultMsg.setMessage(msg.replace("{LOCATION}", location));
        resultMsg.setPositiveButton("OK", null);
        resultMsg.create();
        resultMsg.show();
    }

    public void updateLocationText() {
        // Shows the saved address, or the no-setting text when none has been stored.
        if (pm.isExistPreference(YCommonWidgetPreferenceManager.WEATHER_LOCATION)) {
            String location = pm.getPreference(YCommonWidgetPreferenceManager.WEATHER_LOCATION);
            mGeoTextView.setText(location);
        } else {
            mGeoTextView.setText(getString(R.string.ycommonwidget_list_no_setting));
        }
    }

    public void requestLocalSearchApi(Location aLocation) {
        // 逆ジオコーディングの結果を受け取る
        mYOLPManager.setListener(this);

        mYOLPManager.setLocation(aLocation);

        // リクエスト形式の設定&リクエスト
        // 逆ジオコード1件(必要な情報は住所の1番めの項目だけのため)
        mYOLPManager.setResultPageAndNum(1, 1);

        // 天気用に位置情報を取得・保持
        mLocation = new YLocation(aLocation);
        try {
            // If the request cannot be made, the flag was never set, so the reset and error dialog
            // leave the screen ready to retry.
            mYOLPManager.requestReverseGeoCoder();
        } catch (Exception e) {
            stopLocationUpdates(true);
            popupGpsError();
            return;
        }

        try {
            // Kept only so stopLocationUpdates can cancel this request.
            mLocalSearchUrl = mYOLPManager.getReverseGeoCoderUrl();
        } catch (Exception e) {
            e.printStackTrace();
            mLocalSearchUrl = null;
        }

        // API処理中にする
        localSearchApiProcessing = true;
    }

    @Override
    public void onYOLPApiCancelled(int aCode, String aUrl) {
    }

    @Override
    public void onYOLPApiComplete(int aCode, String aUrl, byte[] aResponse) {
        // Stale address from an earlier result is dropped before parsing.
        mAddress = null;

        YOLPApiData lsData = null;
        try {
            // 解析部分
            lsData = YOLPApiParser.parse(aResponse);
        } catch (Exception e) {
            // 解析中例外など
            stopLocationUpdates(true);
            popupGpsError();
            return;
        }

        // A null parse result, an empty list and a null first item all end in the location error
        // and a full reset.
        if (lsData != null && lsData.size() > 0) {
            YOLPApiItemData item = lsData.get(0);
            if (item == null) {
                stopLocationUpdates(true);
                popupGpsError();
            } else {
                // 逆ジオコーディングのレスポンスから位置情報取得 WGS84をTokyoに変換して利用する
                if (item.mLon != null && item.mLat != null) {
                    double lat_wgs = Double.parseDouble(item.mLat);
                    double lon_wgs = Double.parseDouble(item.mLon);
                    mLocation = new YLocation(lat_wgs, lon_wgs, YLocation.DATUM_WGS84);
                }
                // mLocation still holds the fix from requestLocalSearchApi unless a reset cleared
                // it in the meantime.
                if (mLocation == null) {
                    // 想定する値はとれなかった
                    stopLocationUpdates(true);
                    popupGpsError();
                } else {
                    mAddress = item.mAddress;

                    // 天気情報を取得する
                    String url = YCommonWidgetWeatherManager.getRequestUrl(mLocation, mAppId);
                    // The empty YCommonWidgetWeatherData goes along as the optional object, filled
                    // by onFinishedInBackground and read by onFinished.
                    mDownloadManager.requestDownload(url, this, new YCommonWidgetWeatherData());
                }
            }
        } else {
            // 表示する項目なし
            stopLocationUpdates(true);
            popupGpsError();
        }
    }

    public void setProcessingImage(String aProviderName) {
        // 処理開始による待ち時間の表示
        unsetProcessingImage();

        mProgressDialog = getProgressDialog();

        // obtainMessage() leaves what at 0, so removeMessages(0) here and in unsetProcessingImage
        // removes exactly these timeout messages.
        mHandler.removeMessages(0);
        Message msg = mHandler.obtainMessage();
        msg.obj = aProviderName;
        // タイムアウト時は最後に取得された位置情報を使う
        mHandler.sendMessageDelayed(msg, 15000);
    }

    public void unsetProcessingImage() {
        // Removing the timeout here keeps a late fallback from starting a request after a cancel
        // or finish.
        mHandler.removeMessages(0);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private ProgressDialog getProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        //バックキーを押下可能にする
        dialog.setCancelable(true);
        dialog.setMessage(getString(R.string.ycommonwidget_msg_requesting_location));

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.ycommonwidget_button_cancel),
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // リクエストを中止する
                stopLocationUpdates(true);
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // リクエストを中止する
                stopLocationUpdates(true);
            }
        });

        dialog.show();

        return dialog;
    }

    /**
     * Handles only the timeout posted by setProcessingImage; msg.obj holds the provider name.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // API通信中ではない場合
            if (!localSearchApiProcessing) {
                Location loc = null;
                try {
                    // An exception here (for example a null manager or missing permission) is
                    // treated as a failed fix.
                    loc = mLocationManager.getLastKnownLocation((String) msg.obj);
                } catch (Exception e) {
                    // 位置情報の取得に失敗
                    stopLocationUpdates(true);
                    popupGpsError();
                    return;
                }
                if (loc == null) {
                    // 位置情報が見つからない
                    stopLocationUpdates(true);
                    popupGpsError();
                } else {
                    // 位置情報の取得中止
                    stopLocationUpdates(false);
                    requestLocalSearchApi(loc);
                }
            }
        }
    };

    @Override
    public void onStarted(YDownloadItem item) {
    }

    @Override
    public void onCancelled(YDownloadItem item) {
    }

    @Override
    public boolean onFinishedInBackground(YDownloadItem item) {
        // Any parse exception is logged and swallowed, so mWeather stays null and onFinished
        // reports the weather error; the method returns true in all cases.
        try {
            YCommonWidgetWeatherData resData = YCommonWidgetWeatherManager.parseWeatherData(item
                    .getInputStream());
            // Only mWeather is copied into the object passed with the request, since that object
            // is what onFinished receives.
            YCommonWidgetWeatherData weatherData = (YCommonWidgetWeatherData)item.getOptionalObj();
            weatherData.mWeather = resData.mWeather;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onFinished(YDownloadItem item) {
        // A null mWeather means parsing failed or returned no weather, and nothing is saved.
        YCommonWidgetWeatherData weatherData = (YCommonWidgetWeatherData) item.getOptionalObj();

        // 解析に失敗していたらエラー処理
        if (weatherData.mWeather == null) {
            stopLocationUpdates(true);
            popupWeatherError();
            mAddress = null;
            return;
        }

        // URLリクエストはTokyoに変換した座標を利用しているので、その座標を保存する
        String latitude = String.valueOf(mLocation.mTkyLat);
        String longitude = String.valueOf(mLocation.mTkyLon);

        // 位置情報を保存する
        HashMap<String, String> values = new HashMap<String, String>();
        values.put(YCommonWidgetPreferenceManager.WEATHER_LOCATION,
                mAddress);
        values.put(YCommonWidgetPreferenceManager.WEATHER_LATITUDE,
                latitude);
        values.put(YCommonWidgetPreferenceManager.WEATHER_LONGITUDE,
                longitude);
        // Address and both coordinates are written in one call.
        pm.setPreference(values);

        // The label and popup use the address held before the reset; stopLocationUpdates(true)
        // clears mLocation and the flag but not mAddress.
        updateLocationText();
        stopLocationUpdates(true);
        popupGotLocation(mAddress);
        mAddress = null;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int viewId = buttonView.getId();
        if (viewId == R.id.ycommonwidget_checkSettingSearchAssist) {
            // The change is saved at once, with no confirm step.
            SearchQueryList.commitUseAssistSetting(this, isChecked);
            if (isChecked) {
                mSearchAssistTextView.setText(R.string.ycommonwidget_search_assist_enabled);
            } else {
                mSearchAssistTextView.setText(R.string.ycommonwidget_search_assist_disabled);
            }
        }
    }
}
