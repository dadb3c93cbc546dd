/*
 * A base screen that wraps every subclass's content in a shared layout holding a title bar and a
 * soft-key keypad bar. onCreate reads the scaled density, requests the custom title feature,
 * resolves the app id and widget package name, and then creates the RdManager. The widget type
 * comes from the intent in onStart and onNewIntent. onResume and onConfigurationChanged show or
 * hide the keypad bar. While that bar is shown, dispatchKeyEvent turns soft left and right key
 * presses into calls to the overridable onClickLeftSoftKey and onClickRightSoftKey.
 */
package jp.co.weltalin.android.ycommonwidget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.weltalin.android.ycommonwidget.fr.YFr;

/**
 * Activityの基礎となる画面
 *
 */
public class YCommonWidgetBaseActivity extends Activity {
	/**
	 * 同梱しているAndroid_Libraryのパッケージ名
	 */
	protected static final String YCOMMONWIDGET_PACKAGE_NAME = "jp.co.weltalin.android.ycommonwidget";

	/**
	 * インテントに渡すWidgetタイプ.
	 */
	public static final String EXTRA_WIDGET_TYPE = "jp.co.weltalin.android.ycommonwidget.EXTRA_WIDGET_TYPE";
	
	/**
	 * activit表示時にタスクを戻す指定
	 */
	public static final String EXTRA_TASK_TO_BACK_WHEN_ONPAUSE = "jp.co.weltalin.android.ycommonwidget.EXTRA_TASK_TO_BACK_WHEN_ONPAUSE";
	
	/**
	 * インテントに渡すAPPID
	 */
	public static final String EXTRA_APP_ID = "jp.co.weltalin.android.ycommonwidget.EXTRA_APP_ID";

	/**
	 * 天気グループ
	 */
	protected static final String GROUP_WEATHER = "weatherGroup";
	/**
	 * 運勢グループ
	 */
	protected static final String GROUP_FORTUNE = "fortuneGroup";
	/**
	 * 画像グループ
	 */
	protected static final String GROUP_IMAGE = "imageGroup";
	
	/**
	 * AppId
	 */
	protected String mAppId;
	
	/**
	 * 画面の密度(scaledDensity)
	 */
	protected float mDensity = 1;
	
	/**
	 * テンキーレイアウトを使用するかどうか
	 */
	protected boolean mUseKeypad = true;
	
	/**
	 * 使用するWidgetのパッケージ名
	 */
	protected String mWidgetPackageName;
	
	/**
	 * テーマ用
	 */
	protected String mWidgetType = "common";
	
	/**
	 * RDManager
	 */
	protected YCommonWidgetRdManager mRdManager = null;
	
	/**
	 * The steps run in a fixed order. The title feature request inside initTitleBarSetting must
	 * come before any setContentView, so a subclass should call super.onCreate before setting its
	 * content.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// DensityのInit
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// scaledDensity includes the user's font scale. Before onCreate runs, mDensity keeps its
		// default of 1.
		mDensity = metrics.scaledDensity;

		// initTitleBarを呼ぶ
		initTitleBarSetting();

		// 使用するappIdの取得
		initAppId();
		
		// 使用するWdigetのパッケージ取得
		initWidgetPackageName();
		
		// The RdManager is built last, after mAppId and mWidgetPackageName already hold their
		// values.
		mRdManager = new YCommonWidgetRdManager(this);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// If the extra is absent, mWidgetType keeps its previous value, which starts as "common".
		String widgetType = getIntent().getStringExtra(YCommonWidgetBaseActivity.EXTRA_WIDGET_TYPE);
		if(widgetType != null) {
			this.mWidgetType = widgetType;
		}
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only the widget type is refreshed here. mAppId is read once in onCreate and is not
		// updated by a new intent.
		String widgetType = intent.getStringExtra(YCommonWidgetBaseActivity.EXTRA_WIDGET_TYPE);
		if(widgetType != null) {
			this.mWidgetType = widgetType;
		}
		// The next onStart reads this intent, not the one that first started the screen.
		setIntent(intent);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers a screen that was destroyed before any setContentView call had
		// placed the base layout.
		FrameLayout contentLayout = (FrameLayout) findViewById(R.id.ycommonwidget_baseLayout);
		if (contentLayout != null) {
			contentLayout.removeAllViews();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setContentView(int layoutResID) {
		// Every overload replaces the window content with the base layout and then places the
		// caller's content inside its frame, so the title and keypad views always surround it.
		// Calling an overload again re-inflates the base layout and drops the earlier content.
		super.setContentView(R.layout.ycommonwidget_base_activity);
		FrameLayout baseLayout = (FrameLayout) findViewById(R.id.ycommonwidget_baseLayout);
		LayoutInflater inflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// Inflating with a null root drops the layout params of the inflated root. FrameLayout
		// then gives the child its default params, which are match_parent in both directions.
		baseLayout.addView(inflater.inflate(layoutResID, null));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setContentView(View view) {
		super.setContentView(R.layout.ycommonwidget_base_activity);
		FrameLayout baseLayout = (FrameLayout) findViewById(R.id.ycommonwidget_baseLayout);
		baseLayout.addView(view);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(R.layout.ycommonwidget_base_activity);
		FrameLayout baseLayout = (FrameLayout) findViewById(R.id.ycommonwidget_baseLayout);
		baseLayout.addView(view, params);
	}
	
	/**
	 * デフォルトのタイトルバー設定をおこなう<br>
	 * 独自のタイトルバーを設定したい場合はOverrideして設定する
	 */
	public void initTitleBarSetting(){
		// Subclasses that override this hook are still called from onCreate, before any content is
		// set. setTitleBar depends on this feature request.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}
	
	/**
	 * appIdを下記の優先順位で設定する.<br>
	 * 1.インテントから取得したAppId<br>
	 * 2.YFrから取得したAppId<br>
	 */
	protected void initAppId(){
		// The intent extra takes priority, and YFr is asked only when the extra is missing.
		mAppId = getIntent().getStringExtra(YCommonWidgetBaseActivity.EXTRA_APP_ID);
		
		if(mAppId == null){
			mAppId = YFr.getAppId();
		}
	}
	
	/**
	 * 使用するWidgetのパッケージ名を設定する<br>
	 * BaseActivityでは同梱ライブラリのパッケージ名を設定する<br>
	 */
	protected void initWidgetPackageName(){
		// Subclasses override this hook to point at their own package.
		mWidgetPackageName = YCOMMONWIDGET_PACKAGE_NAME;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// キーパッドの表示を切り替える
		Configuration config = getResources().getConfiguration();
		// The check is repeated on every resume, so the keypad bar matches the configuration even
		// if it changed while the screen was in the background. This relies on setContentView
		// having already placed the base layout.
		changeKeypadLayout(config);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// キーパッドの表示を切り替える
		changeKeypadLayout(newConfig);
	}
	
	/**
	 * テンキー端末かどうかを簡易判定する
	 */
	protected boolean isTenKeyMode(Configuration config) {
		// All three conditions must hold: a 12-key keyboard, hardware keys exposed, and portrait
		// orientation. For example, a 12-key device turned to landscape returns false, and so does
		// a null config.
		if(config != null && config.keyboard == Configuration.KEYBOARD_12KEY
			&& config.hardKeyboardHidden ==  Configuration.HARDKEYBOARDHIDDEN_NO
			&& config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * キーパッドの表示を切り替える
	 */
	protected void changeKeypadLayout(Configuration config) {
		// These views come from the base layout. The listeners are set again on every call and
		// cleared when the bar is hidden, so taps on a hidden bar do nothing.
		final Button softLeftButton = (Button)findViewById(R.id.ycommonwidget_baseSoftLeftButton);
		final Button softRightButton = (Button)findViewById(R.id.ycommonwidget_baseSoftRightButton);
		RelativeLayout keypadLayout = (RelativeLayout)findViewById(R.id.ycommonwidget_baseKeypadLayout);
	
		// テンキーモード且つkeypadを使用する場合のみ
		if(config != null && mUseKeypad && isTenKeyMode(config)) {
			keypadLayout.setVisibility(View.VISIBLE);
			softLeftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickLeftSoftKey();
				}
			});
			softRightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickRightSoftKey();
				}
			});
		}
		// 表示したくないので、消す
		else {
			keypadLayout.setVisibility(View.GONE);
			softLeftButton.setOnClickListener(null);
			softRightButton.setOnClickListener(null);
		}
	}
	
		
	/**
	 * SoftLeftキーの文字列をセットする<br>
	 * 
	 * @param text 設定する文字列
	 */
	protected void setSoftLeftButtonText(String text) {
		// The button is enabled only when text is non-null. For example, null disables the button
		// and makes it INVISIBLE, which keeps its space in the layout, unlike GONE.
		setSoftLeftButtonText(text, text != null);
	}
	
	/**
	 * SoftLeftキーの文字列をセットする<br>
	 * 
	 * @param text 設定する文字列
	 * @param enable 有効化
	 */
	protected void setSoftLeftButtonText(String text, boolean enable) {
		Button softLeftButton = (Button)findViewById(R.id.ycommonwidget_baseSoftLeftButton);
		// The enabled flag also decides whether dispatchKeyEvent maps the hardware soft key to
		// this button.
		softLeftButton.setEnabled(enable);
		// nullの場合は非表示にする
		softLeftButton.setVisibility(text != null ? View.VISIBLE : View.INVISIBLE);
		softLeftButton.setText(text);
	}

	/**
	 * SoftRightキーの文字列をセットする<br>
	 * 
	 * @param text 設定する文字列
	 */
	protected void setSoftRightButtonText(String text) {
		// This mirrors the left-key version: a null text gives a disabled, invisible button.
		setSoftRightButtonText(text, text != null);
	}
	
	
	/**
	 * SoftRightキーの文字列をセットする<br>
	 * 
	 * @param text 設定する文字列
	 * @param enable 有効化
	 */
	protected void setSoftRightButtonText(String text, boolean enable) {
		Button softRightButton = (Button)findViewById(R.id.ycommonwidget_baseSoftRightButton);
		softRightButton.setEnabled(enable);
		// nullの場合は非表示にする
		softRightButton.setVisibility(text != null ? View.VISIBLE : View.INVISIBLE);
		softRightButton.setText(text);
	}

	
	/**
	 * タイトルバーを設定する<br>
	 * 
	 * @param title タイトルバーに表示する文字列
	 * @param titlebarLayout タイトルバーのレイアウトファイル
	 * @param titlebarTextView タイトルバーのテキストビューID
	 */
	protected void setTitleBar(String title, int titlebarLayout, int titlebarTextView){
		// 初期化
		if(titlebarLayout == 0){
			// A value of 0 selects the default title layout, since 0 is never a valid resource ID.
			titlebarLayout = R.layout.ycommonwidget_normal_titlebar;
		}
		
		Window window = getWindow();
		// This applies the layout as the window's custom title area. It works together with the
		// FEATURE_CUSTOM_TITLE request from initTitleBarSetting, and by the usual Android pattern
		// it is called after the content has been set.
		window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, titlebarLayout);
		
		if(titlebarTextView == 0){
			titlebarTextView = R.id.ycommonwidget_TextViewTitlebar;
		}
		
		// タイトルバーを埋める
		TextView textViewTitlebar = (TextView)findViewById(titlebarTextView);
		// If the ID is not found in the chosen layout, the title text is silently skipped.
		if(textViewTitlebar != null){
			textViewTitlebar.setText(title);
		}
	}
	
	/**
	 * タイトルバーのテキストを変更する<br>
	 * 
	 * @param title タイトルバーに表示する文字列
	 * @param titlebarTextView タイトルバーのテキストビューID
	 */
	protected void changeTitleBarText(String title, int titlebarTextView){
		// 初期化
		if(titlebarTextView == 0){
			// This method only changes the text and does not set the title layout, so it assumes
			// setTitleBar has already run.
			titlebarTextView = R.id.ycommonwidget_TextViewTitlebar;
		}
		
		// タイトルバーを埋める
		TextView textViewTitlebar = (TextView)findViewById(titlebarTextView);
		if(textViewTitlebar != null){
			textViewTitlebar.setText(title);
		}
	}
	
	
	/**
	 * ソフトウェアキーをフックする<br>
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// The hook runs only while the keypad bar is visible. A key press shows the pressed state
		// on ACTION_DOWN, and the release clears it and fires the handler. Disabled buttons ignore
		// their key.
		RelativeLayout keypadLayout = (RelativeLayout)findViewById(R.id.ycommonwidget_baseKeypadLayout);
		Button softLeftButton = (Button)findViewById(R.id.ycommonwidget_baseSoftLeftButton);
		Button softRightButton = (Button)findViewById(R.id.ycommonwidget_baseSoftRightButton);
		// テンキーレイアウトが表示されているときのみ
		if(keypadLayout.getVisibility() == View.VISIBLE) {		
			
			// キー押下を検知する
			if(event.getAction() == KeyEvent.ACTION_DOWN) {
				if(event.getKeyCode() == KeyEvent.KEYCODE_SOFT_LEFT) {
					if(softLeftButton.isEnabled()){
						softLeftButton.setPressed(true);
					}
				}
				else if(event.getKeyCode() == KeyEvent.KEYCODE_SOFT_RIGHT) {
					if(softRightButton.isEnabled()){
						softRightButton.setPressed(true);
					}
				}
			}
			// キー押下から放した時を検知する
			else if(event.getAction() == KeyEvent.ACTION_UP) {
				if(event.getKeyCode() == KeyEvent.KEYCODE_SOFT_LEFT) {
					if(softLeftButton.isEnabled()){
						softLeftButton.setPressed(false);
						// The handler fires on ACTION_UP, so one press and release gives exactly
						// one call, while repeated ACTION_DOWN events only set the pressed state.
						onClickLeftSoftKey();
					}
				}
				else if(event.getKeyCode() == KeyEvent.KEYCODE_SOFT_RIGHT) {
					if(softRightButton.isEnabled()){
						softRightButton.setPressed(false);
						onClickRightSoftKey();
					}
				}
			}
		}
		
		// The event is passed on in every case, so the normal key handling still runs after the
		// soft-key mapping.
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * 左側ソフトキークリックイベントに対する実装<br>
	 * 
	 */
	protected void onClickLeftSoftKey() { }
	
	/**
	 * 右側ソフトキークリックイベントに対する実装<br>
	 * 
	 */
	protected void onClickRightSoftKey() { }
}
