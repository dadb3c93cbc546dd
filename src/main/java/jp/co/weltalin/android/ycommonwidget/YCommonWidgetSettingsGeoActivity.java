/*
 * Lets the user search place names and pick one, whose weather is then fetched and whose
 * coordinates are saved as the widget's weather location. Pressing Enter in the text field resets
 * paging and starts a geocoder search through YOLPApiManager. Each page of results arrives in
 * onYOLPApiComplete and is appended to the adapter, whose drawing of the last row calls
 * onShowBottomList to ask for the next page. The list footer shows loading, no-result or error
 * state. Tapping a row starts a weather download, and onFinished saves name, latitude and
 * longitude and closes the screen only when a forecast was parsed; otherwise it shows an error
 * dialog.
 */
package jp.co.weltalin.android.ycommonwidget;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import jp.co.weltalin.android.ycommonwidget.common.YDownloadItem;
import jp.co.weltalin.android.ycommonwidget.common.YDownloadListener;
import jp.co.weltalin.android.ycommonwidget.common.YDownloadManagerEx;
import jp.co.weltalin.android.ycommonwidget.common.YLocation;
import jp.co.weltalin.android.ycommonwidget.common.YOLPApiData;
import jp.co.weltalin.android.ycommonwidget.common.YOLPApiItemData;
import jp.co.weltalin.android.ycommonwidget.common.YOLPApiManager;
import jp.co.weltalin.android.ycommonwidget.common.YOLPApiParser;

/**
 * 天気情報の位置設定画面
 *
 */
public class YCommonWidgetSettingsGeoActivity
	extends YCommonWidgetBaseActivity
	implements AdapterView.OnItemClickListener, YOLPApiManager.YOLPApiListener, YCommonWidgetGeoListListener, YDownloadListener
{
	/**
	 * Rows per search page, used both for the request and for the check in onYOLPApiComplete that
	 * decides whether more pages exist.
	 */
	protected static final int RESULT_NUM = 10;
	/**
	 * Zero-based index of the last page requested; the request asks for page mLoaedPageNum + 1, so
	 * 0 fetches page 1. requestInitialize resets it and onShowBottomList advances it.
	 */
	protected int mLoaedPageNum = 0;
	/**
	 * URL of the search in flight, or null when none; requestLocalSearch starts a new search only
	 * while it is null, and both the cancel and the complete callback clear it.
	 */
	protected String mLastUrl = null;
	/**
	 * Set after every completed search and cleared when the next page is asked for.
	 * onShowBottomList loads the next page only while this is true.
	 */
	protected boolean mNeedMoreList = false;

	/**
	 * States for setFooter: NONE hides the footer, MORE_LIST shows the loading text with a
	 * spinner, and the other two show a message without the spinner.
	 */
	protected static final int FOOTER_NONE = 0;
	protected static final int FOOTER_MORE_LIST = 1;
	protected static final int FOOTER_NO_RESULT = 2;
	protected static final int FOOTER_DOWNLOAD_ERORR = 3;

	YCommonWidgetSettingsGeoListAdapter mAdapter = null;

	/**
	 * Spinner shown from a row tap until the weather download ends; onCancelled and onFinished
	 * dismiss and clear it.
	 */
	private ProgressDialog mWaitDialog;

	/**
	 * Place name and coordinates of the tapped row, held until the weather download ends so
	 * onFinished can save them.
	 */
	private String mSelectedName = null;
	private YLocation mSelectedLocation = null;

	/* ダウンロードマネージャ */
	private YDownloadManagerEx mDownloadManager = null;

	/* ローカルサーチマネージャ */
	private YOLPApiManager mYOLPManager = null;

	/**
	 * Created on the main thread, so messages sent to it run on the UI thread after the current
	 * callback returns.
	 */
	private final Handler mHandler = new Handler() {
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ycommonwidget_settings_geo);

		/* タイトルとタイトルアイコンを設定する */
		setTitleBar(getString(R.string.ycommonwidget_title_geo),R.layout.ycommonwidget_normal_titlebar, 0);

		setSoftRightButtonText(getString(R.string.ycommonwidget_button_back));

		mDownloadManager = new YDownloadManagerEx();

		mYOLPManager = new YOLPApiManager(mAppId);

		/* フッダのXMLファイルを読み込む */
		LayoutInflater lInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = lInflater.inflate(R.layout.ycommonwidget_settings_geo_adapter_footer, null);

		/* フッダを選択不可の項目として追加する */
		ListView aListVw = (ListView) findViewById(R.id.ycommonwidget_ListViewGeo);
		// Added before setListView sets the adapter, as older platform versions require. Not
		// selectable, so tapping the footer does not reach onItemClick.
		aListVw.addFooterView(view, null, false);

		/* ローカルサーチAPIリストの設定 */
		setListView();

		// The footer's views now belong to the list, so setFooter can find them through
		// findViewById.
		setFooter(FOOTER_NONE);   //フッタ非表示

		EditText editText = (EditText)this.findViewById(R.id.ycommonwidget_EditTextGeo);

		editText.setOnKeyListener(new View.OnKeyListener() {
			// Only key-up of Enter or D-pad center counts, so one press starts one search.
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				//エンターキーの場合は、場所サーチ
				if(event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER))
				{
					SpannableStringBuilder sb = (SpannableStringBuilder)editText.getText();
					try {
						// Searches only when the field is non-empty; any character encodes to at
						// least one character, so text of spaces alone still searches.
						if (!URLEncoder.encode(sb.toString(), "utf-8").equals(""))
						{
							// A new query clears old rows and resets paging before the first page
							// is requested.
							mAdapter.clearList();           //リストをクリア
							requestInitialize();            //初期化
							requestLocalSearch();           //サーチ実行

							// Only Enter hides the keyboard and consumes the key; D-pad center
							// returns false and lets the event go on.
							if (keyCode == KeyEvent.KEYCODE_ENTER)
							{
								InputMethodManager imManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
								imManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
								return true;
							}
						}

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				return false;
			}
		});

		//入力欄にフォーカスを当てる
		editText.requestFocus();

		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{

				InputMethodManager imManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

				// changeKeypadLayout gets null while the keyboard is shown and the current
				// configuration once it is closed.
				if (hasFocus)	//フォーカスを取得したので表示
				{
					//ソフトキーボードを表示したとき、カーソルキーの調整をします
					changeKeypadLayout(null);

					imManager.showSoftInput(v, 0);
				}
				else			//フォーカスを失ったので非表示
				{
					//ソフトキーボードを閉じるときコールバックを受け取ります
					boolean isHide = imManager.hideSoftInputFromWindow(v.getWindowToken(), 0, new ResultReceiver(null)
					{
						@Override
						protected void onReceiveResult(int resultCode, Bundle resultData) {
							// キーボードを閉じたときに呼ばれます
							changeKeypadLayout(getResources().getConfiguration());
						}
					});

					// A false return means nothing was hidden, so the layout is restored here
					// directly.
					if (isHide == false)
					{
						changeKeypadLayout(getResources().getConfiguration());
					}
				}
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		EditText editText = (EditText)this.findViewById(R.id.ycommonwidget_EditTextGeo);

		// Acts only when the text field holds focus; showing the keyboard is posted through
		// mHandler to run after this callback returns.
		if (hasFocus && editText == getCurrentFocus())
		{
			//入力欄にフォーカスがある場合は、ソフトキーボードを表示する
			Message m = Message.obtain(mHandler, new Runnable() {
				  public void run() {
					  InputMethodManager manager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					  manager.showSoftInput(editText, 0);

					  //ソフトキーボードを表示したとき、カーソルキーの調整をします
					  changeKeypadLayout(null);
				  }});

				mHandler.sendMessage(m);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		EditText editText = (EditText)this.findViewById(R.id.ycommonwidget_EditTextGeo);

		// Same check as in onConfigurationChanged: the layout is adjusted for the keyboard only
		// while the text field has focus.
		if (editText.hasFocus())
		{
			//ソフトキーボードを表示したとき、カーソルキーの調整をします
			changeKeypadLayout(null);
		}
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		EditText editText = (EditText)this.findViewById(R.id.ycommonwidget_EditTextGeo);

		if (editText.hasFocus())
		{
			//ソフトキーボードを表示したとき、カーソルキーの調整をします
			changeKeypadLayout(null);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		List<YOLPApiItemData> aGeoList = this.mAdapter.getGeoList();
		int listSize = aGeoList.size();

		// Ignores positions past the loaded rows.
		if (listSize > position)
		{
			YOLPApiItemData data = aGeoList.get(position);

			mSelectedName = data.mAddress;
			// The item's latitude and longitude strings are parsed as WGS84 coordinates; a
			// non-numeric string throws here.
			mSelectedLocation = new YLocation(Double.parseDouble(data.mLat), Double.parseDouble(data.mLon), YLocation.DATUM_WGS84);

			// 天気情報を取得する
			mWaitDialog = new ProgressDialog(this);
			// ダイアログの設定
			mWaitDialog.setMessage(getString(R.string.ycommonwidget_msg_requesting_weather));
			mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			// ダイアログ表示
			mWaitDialog.show();

			// The fresh weather object travels with the download and is filled in by
			// onFinishedInBackground.
			String weatherUrl = YCommonWidgetWeatherManager.getRequestUrl(mSelectedLocation, mAppId);
			mDownloadManager.requestDownload(weatherUrl, this, new YCommonWidgetWeatherData());
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Leaving the screen, for example with the Home key, closes it.
		super.onUserLeaveHint();

		// ホームキーが押されたら設定画面を閉じる
		this.finish();
	}

	public void onDestroy()
	{
		super.onDestroy();

		// Cancels pending searches and weather downloads when the screen goes away.
		if(mYOLPManager != null)
		{
			mYOLPManager.cancelAll();
		}

		mAdapter = null;

		if (mDownloadManager !=  null)
		{
			// ダウンロードを全てキャンセルする
			mDownloadManager.cancelDownloadAll();
		}
	}

	/**
	 * Wires the adapter's bottom-of-list callback and row taps back to this activity.
	 */
	protected void setListView()
	{
		mAdapter = new YCommonWidgetSettingsGeoListAdapter(this);
		mAdapter.setListener(this);

		ListView aListVw = (ListView) this.findViewById(R.id.ycommonwidget_ListViewGeo);
		aListVw.setAdapter(mAdapter);
		aListVw.setOnItemClickListener(this);
	}

	public void requestInitialize()
	{
		mLoaedPageNum = 0;
	}

	/*
	 * ローカルサーチを実行する関数
	 */
	public void requestLocalSearch()
	{
		// Three cases: a search still downloading is cancelled, and onYOLPApiCancelled calls back
		// here to start over with the current text and page. With no search in flight a new one
		// starts. Otherwise nothing happens.
		if (mLastUrl != null && mYOLPManager.isDownloading(mLastUrl))
		{
			mYOLPManager.cancel(mLastUrl);	//ダウンロードをキャンセルして再開させる
		}
		else if (mLastUrl == null)
		{
			EditText editText = (EditText)findViewById(R.id.ycommonwidget_EditTextGeo);
			if (editText != null)
			{
				SpannableStringBuilder sb = (SpannableStringBuilder)editText.getText();
				try
				{
					mYOLPManager.setListener(this);

					// Example: after two bottom-of-list loads mLoaedPageNum is 2, so page 3 is
					// asked for, holding results 21 to 30.
					int resultPage = mLoaedPageNum + 1;

					/* ジオコーダAPIの設定 */
					mYOLPManager.setQuery(sb.toString());
					mYOLPManager.setResultPageAndNum(resultPage, RESULT_NUM);

					// Kept so a later call can cancel and restart this request.
					mLastUrl = mYOLPManager.getGeoCoderUrl();	//URLを保持して、停止/再開を可能にする
					startRequest(mYOLPManager);	//リクエスト開始
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public void startRequest(YOLPApiManager aApi)
	{
		//リクエストをクエリ
		try
		{
			// The footer shows the loading state before the request goes out.
			setFooter(FOOTER_MORE_LIST);	//フッタを表示
			aApi.requestGeoCoder();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void onYOLPApiCancelled(int aCode, String aUrl)
	{
		// Clearing the URL first makes the following requestLocalSearch start a fresh request
		// instead of cancelling again.
		setFooter(FOOTER_NONE);	//フッタを非表示にする
		this.mLastUrl = null;

		requestLocalSearch();
	}

	public void onYOLPApiComplete(int aCode, String aUrl, byte[] aResponse)
	{
		this.mLastUrl = null;
		boolean needMoreList = false;

		if (aCode == HttpURLConnection.HTTP_OK)	//通信成功
		{
			YOLPApiData lsData = null;
			try
			{
				lsData = YOLPApiParser.parse(aResponse);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (lsData != null && lsData.size() != 0)	//データが取り出せた場合
			{
				// Equals (mLoaedPageNum + 1) * RESULT_NUM, the row count after this page. Page
				// index 1 gives 20, so with a total of 25 the footer stays and more can load; page
				// index 2 gives 30, and loading stops.
				int displayLastIndex = mLoaedPageNum * RESULT_NUM + 1 + (RESULT_NUM - 1);

				if (displayLastIndex < lsData.total)
				{
					setFooter(FOOTER_MORE_LIST);
					needMoreList = true;
				}
				else
				{
					setFooter(FOOTER_NONE);
				}

				if (this.mAdapter != null)
				{
					this.mAdapter.appendList(lsData);
				}
			}
			//データが取り出せなかった場合
			else
			{
				// An empty first page means no match; an empty later page only ends the list.
				if (mLoaedPageNum == 0)	//検索結果が0の時の表示
				{
					setFooter(FOOTER_NO_RESULT);
				}
				else
				{
					setFooter(FOOTER_NONE);
				}
			}
		}
		else 			//通信失敗
		{
			setFooter(FOOTER_DOWNLOAD_ERORR);
		}

		// Failures and empty pages leave it false, so reaching the bottom then requests nothing.
		this.mNeedMoreList = needMoreList;
		if (this.mAdapter != null)
		{
			// Needed because appendList adds rows without notifying the list.
			this.mAdapter.notifyDataSetChanged();
		}
	}

	//一番下まで来たときにコールされます
	public void onShowBottomList()
	{
		if (this.mNeedMoreList)
		{
			// Cleared until that page completes, so showing the bottom again asks for no more.
			this.mNeedMoreList = false;
			mLoaedPageNum++;
			requestLocalSearch();
		}
	}

	/*
	 * フッタを指定タイプから表示する関数
	 */
	protected void setFooter(int aFooterType)
	{
		//フッタのRelativeLayoutを取得
		View rLayout = findViewById(R.id.ycommonwidget_RelativeLayoutItemFooter);

		// Each footer view is looked up and skipped if missing. The message text is left unchanged
		// for FOOTER_NONE, since the layout is hidden then.
		if(rLayout != null)
		{
			if (aFooterType == FOOTER_NONE)	//非表示
			{
				rLayout.setVisibility(View.GONE);
			}
			else	//表示
			{
				rLayout.setVisibility(View.VISIBLE);
			}
		}

		//フッタのTextViewを取得
		TextView text = (TextView) findViewById(R.id.ycommonwidget_TextViewFooter);

		if (text != null)
		{
			if (aFooterType == FOOTER_MORE_LIST)	//読み込み中...表示
			{
				text.setText(R.string.ycommonwidget_text_geo_downloading);
			}
			else if (aFooterType == FOOTER_NO_RESULT)	//データがない場合の表示
			{
				text.setText(R.string.ycommonwidget_text_geo_no_result);
			}
			else if (aFooterType == FOOTER_DOWNLOAD_ERORR)	//通信に失敗した場合の表示
			{
				text.setText(R.string.ycommonwidget_text_geo_download_error);
			}
		}

		//フッタのProgressBarを取得
		ProgressBar progress = (ProgressBar) findViewById(R.id.ycommonwidget_ProgressBarMore);

		// The spinner shows only while loading.
		if (progress != null)
		{
			if (aFooterType == FOOTER_MORE_LIST)	//表示
			{
				progress.setVisibility(View.VISIBLE);
			}
			else	//非表示
			{
				progress.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onClickRightSoftKey() {
		this.finish();
	}

	@Override
	public void onStarted(YDownloadItem item) {
	}

	@Override
	public void onCancelled(YDownloadItem item)
	{
		// ダイアログを非表示
		mWaitDialog.dismiss();
		// A cancelled download drops the selection and leaves the screen open.
		mWaitDialog = null;
		mSelectedName = null;
		mSelectedLocation = null;
	}

	@Override
	public boolean onFinishedInBackground(YDownloadItem item)
	{
		// データ内容のパース
		try
		{
			// Copies only the weather text into the object passed with the request. A parse
			// failure leaves mWeather null, which onFinished treats as an error.
			YCommonWidgetWeatherData resData = YCommonWidgetWeatherManager.parseWeatherData(item.getInputStream());
			YCommonWidgetWeatherData weatherData= (YCommonWidgetWeatherData)item.getOptionalObj();

			weatherData.mWeather = resData.mWeather;
		}
		// エラーが起きた場合何もしない
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return true;
	}

	@Override
	public void onFinished(YDownloadItem item)
	{
		// A null weather text means no forecast was obtained; the selection is dropped, an error
		// is shown and the screen stays open.
		YCommonWidgetWeatherData weatherData = (YCommonWidgetWeatherData)item.getOptionalObj();

		// 天気を取得できなかった場合
		if (weatherData.mWeather == null)
		{
			// ダイアログを非表示
			mWaitDialog.dismiss();
			mWaitDialog = null;
			mSelectedName = null;
			mSelectedLocation = null;

			// エラーを表示する
			popupWeatherError();
		}
		// 取得できた場合は、位置情報を保存する
		else
		{
			// 全てのデータを取り出す
			String aRequestCityName = mSelectedName;
			// Saved as strings from the same fields used for the request URL.
			// YCommonWidgetWeatherManager.getRequestUrl(Context, String) parses them back to
			// doubles for later requests.
			String aRequestLatitude = String.valueOf(mSelectedLocation.mTkyLat);
			String aRequestLongitude = String.valueOf(mSelectedLocation.mTkyLon);

			YCommonWidgetPreferenceManager preferenceMng = new YCommonWidgetPreferenceManager(this);
			HashMap<String, String> values = new HashMap<String, String>();
			values.put(YCommonWidgetPreferenceManager.WEATHER_LOCATION, aRequestCityName);
			values.put(YCommonWidgetPreferenceManager.WEATHER_LATITUDE, aRequestLatitude);
			values.put(YCommonWidgetPreferenceManager.WEATHER_LONGITUDE, aRequestLongitude);
			preferenceMng.setPreference(values);

			mSelectedName = null;
			mSelectedLocation = null;

			// ダイアログを非表示
			mWaitDialog.dismiss();
			mWaitDialog = null;

			// 設定画面を閉じる
			this.finish();
		}
	}

	/**
	 * 天気情報エンドポイントからの取得に失敗した場合
	 */
	public void popupWeatherError()
	{
		// Single OK button with no handler; the dialog only informs.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.ycommonwidget_title_location_service);
		dialog.setMessage(R.string.ycommonwidget_msg_weather_location_error);
		dialog.setPositiveButton("OK", null);
		dialog.create();
		dialog.show();
    }
}
