/*
 * Base search screen that builds the search box, tab and logo, turns a query into a search URL on
 * the host chosen by the tab, and opens it through BrowseableIntent. Subclasses supply the FR
 * value, the logo redirect URL and the assist id. Static flags set in onUserLeaveHint and
 * onWindowFocusChanged detect a Home press, so requestAd runs again when focus returns. Together
 * with the close-system-dialogs receiver they let onPause decide whether to finish the activity or
 * move its task back.
 */
package jp.co.weltalin.android.ycommonwidget.search;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.weltalin.android.ycommonwidget.R;
import jp.co.weltalin.android.ycommonwidget.YCommonWidgetBaseActivity;
import jp.co.weltalin.android.ycommonwidget.YCommonWidgetRdManager;
import jp.co.weltalin.android.ycommonwidget.YCommonWidgetSettingsActivity;
import jp.co.weltalin.android.ycommonwidget.YCommonWidgetUtils;

abstract public class AbsSearchActivity extends Activity {

    /**
     * Boolean extra copied into frFlagWidget on creation; a missing extra gives false.
     */
    public final static String EXTRA_WIDGET = "widget";
    /**
     * Each menu id is also passed as the order argument in onCreateOptionsMenu, so info (FIRST)
     * sorts before the assist switch (+10) and history clear (+100).
     */
    private static final int MENU_ID_INFO = Menu.FIRST;
    private final static int MENU_ID_SWITCH_ASSIST_USE = Menu.FIRST+10;
    private final static int MENU_ID_SEARCHHISTORY_CLEAR = Menu.FIRST+100;
    
    /**
     * Static, so the value is shared by every instance of every subclass; onCreate and onDestroy
     * reset it.
     */
    private static boolean sUserLeaveHintFlg = false;
    private static boolean sHomeButtonClicked = false;
    
    /** ウェジェットから開いたらtrue */
    protected static boolean frFlagWidget = false;
    
    protected SearchQueryList searchQueryList;
    protected YCommonWidgetRdManager mRdManager = null;
    protected CloseSystemDialogsReceiver mReceiver = null;
    /**
     * Set by the receiver and cleared at the end of each onPause, so it only reports a broadcast
     * received since the previous pause.
     */
    private boolean mCloseSystemDialog = false;
    /**
     * Read from EXTRA_TASK_TO_BACK_WHEN_ONPAUSE in onCreate and again in onNewIntent.
     */
    private boolean mTaskToBack = false;

    /**
     * While null, BrowseableIntent keeps its own default package name for the browser extra.
     */
    protected String mWidgetPackageName = null;
    // ウィジェット種別
    public String mWidgetType = "common";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent intent = getIntent();
        // An ad is requested only for an ACTION_MAIN launch; requestAd is an empty hook for
        // subclasses.
        if(Intent.ACTION_MAIN.equals(intent.getAction())){
            requestAd();
        }
        frFlagWidget = intent.getBooleanExtra(EXTRA_WIDGET, false);
        
        // Resets the static Home tracking so flags left by an earlier instance cannot trigger
        // requestAd.
        sUserLeaveHintFlg = false;
        sHomeButtonClicked = false;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.ycommonwidget_search_main);
        
        // Yahoo! JAPANロゴ
        final View mParent = findViewById(R.id.ycommonwidget_search_frame);
        // Posted so it runs after layout; before that, getHitRect would return an empty rectangle.
        mParent.post(new Runnable() {
            @Override
            public void run() {
                //ロゴイメージ設定
                Rect Bounds = new Rect();
                ImageButton LogoButton = (ImageButton)findViewById(R.id.ycommonwidget_search_appli_logo);
                LogoButton.setEnabled(true);
                LogoButton.setOnClickListener(new LogoClickListener());
                LogoButton.getHitRect(Bounds);
                // Enlarges the tap area up to the parent's top edge and 10 pixels further down,
                // leaving the sides as they are; a hit rect of (40,12,100,52) becomes
                // (40,0,100,62).
                Bounds.top = 0;
                Bounds.bottom += 10;
                Bounds.left += 0;
                TouchDelegate mTouchDelegate = new TouchDelegate(Bounds, LogoButton);
                // A TouchDelegate must be set on the parent, and getParent may return a ViewParent
                // that is not a View.
                if(View.class.isInstance(LogoButton.getParent())){
                    ((View)LogoButton.getParent()).setTouchDelegate(mTouchDelegate);
                }
            }
        });

        // 検索ボックス
        EditText editText =(EditText) findViewById(R.id.ycommonwidget_search_query);
        editText.setOnFocusChangeListener( new SearchBoxFocusChangeListener() );
        editText.setOnKeyListener( new SearchBoxKeyListener() );

        // 検索タブ
        SearchTab mSearchTab = (SearchTab)findViewById(R.id.ycommonwidget_search_search_tab);
        // The listener is created as an inner instance bound to this particular tab.
        mSearchTab.setOnCheckedChangeListener( mSearchTab.new SearchTabCheckedChangeListener() );
        mSearchTab.reverseShadow();

        // クエリリスト
        searchQueryList = new SearchQueryList(this);
        // Started here and stopped in onDestroy.
        searchQueryList.Start();

        mRdManager = new YCommonWidgetRdManager(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mReceiver = new CloseSystemDialogsReceiver();
        // Registered here and unregistered in onDestroy; it feeds mCloseSystemDialog, which
        // onPause reads.
        registerReceiver(mReceiver, filter);

        mTaskToBack = getIntent().getBooleanExtra(YCommonWidgetBaseActivity.EXTRA_TASK_TO_BACK_WHEN_ONPAUSE, false);
        // ウィジェットタイプ取得
        String	wtype = getIntent().getStringExtra(YCommonWidgetBaseActivity.EXTRA_WIDGET_TYPE);
        // A missing extra keeps the "common" default, or the value set earlier.
        if(wtype!=null)	mWidgetType = wtype;  //ウィジットタイプがnull値以外だったときだけ上書きしたい
        
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A missing extra resets mTaskToBack to false, while mWidgetType keeps its previous value.
        mTaskToBack = intent.getBooleanExtra(YCommonWidgetBaseActivity.EXTRA_TASK_TO_BACK_WHEN_ONPAUSE, false);
        // ウィジェットタイプ取得
        String	wtype = intent.getStringExtra(YCommonWidgetBaseActivity.EXTRA_WIDGET_TYPE);
        if(wtype!=null)	mWidgetType = wtype; //ウィジットタイプがnull値以外だったときだけ上書きしたい

    }


    @Override
    protected void onResume() {
        super.onResume();
        // UserLeaveHintの設定を解除
        if(!sUserLeaveHintFlg || !sHomeButtonClicked){
            sUserLeaveHintFlg = false;
            sHomeButtonClicked = false;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // アプリ起動中にホームボタンが押された場合
        sUserLeaveHintFlg = true;
        super.onUserLeaveHint();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        // アプリ起動中にホームボタンが押された場合
        if(sUserLeaveHintFlg && !hasFocus){
            sHomeButtonClicked = true;
        }

        // ホームボタン押下後にフォーカスが戻った場合
        if(sHomeButtonClicked && hasFocus){
            requestAd();
            sHomeButtonClicked = false;
            sUserLeaveHintFlg = false;
        }

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onDestroy() {
        // Stops the query list and unregisters the receiver before super.onDestroy.
        searchQueryList.Stop();
        sUserLeaveHintFlg = false;
        sHomeButtonClicked = false;
        if(mReceiver!=null){
            unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    // 検索文字列の取得
    String getQueryFromSearchBox(){
        EditText edittext = (EditText)findViewById(R.id.ycommonwidget_search_query);
        SpannableStringBuilder sb = (SpannableStringBuilder)edittext.getText();
        return sb.toString();
    }

    // 検索ボックスの内容を検索する。
    void browse(){
        browse(getQueryFromSearchBox());
    }

    // 引数の文字列で検索する。
    void browse(String queryStr){
        EditText searchbox = (EditText)findViewById(R.id.ycommonwidget_search_query);
        // Hides the keyboard before another activity takes over the screen.
        hideSoftInput(searchbox);

        SearchTab mSearchTab = (SearchTab)findViewById(R.id.ycommonwidget_search_search_tab);
        //前後の空白を削除
        queryStr = queryStr.trim();

        String message = "";	//エンコード後の検索文字列(URLに設定する文字)
        try {
            // Form encoding, so "a b" becomes "a+b"; if encoding ever failed, message would stay
            // "".
            message = URLEncoder.encode(queryStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {}

		String fr = getFr();

        // Builds the /search path on the tab's host with fr, ei and p parameters, in that order.
        String	URLstring = "http://" + mSearchTab.getHost() + "/search?fr=" + fr + "&ei=UTF-8&p=" + message;
		String extraParam = getBrowseExtraParameter();
		// Subclasses add parameters by overriding getBrowseExtraParameter; it must not return
		// null, or this equals call throws.
		if(!extraParam.equals(""))
		{
			URLstring += "&" + extraParam;
		}

        BrowseableIntent bi = new BrowseableIntent(this,URLstring);
        if(mWidgetPackageName!=null){
            bi.setPackageName(mWidgetPackageName);
        }
        startActivity(bi.createIntent());

        // An empty query still opens the search page but is not recorded in history.
        if(!queryStr.equals("")){
            searchQueryList.saveToHistory(queryStr);
        }
        // Stores the current tab choice after every search.
        mSearchTab.save();
    }
    
    /**
     * 追加パラメータを返す
     * @return
     */
    protected String getBrowseExtraParameter()
    {
    	return "";
    }

    // ソフトキーボードの再表示
    boolean showSoftInput(View view) {
    	InputMethodManager manager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    	return manager.showSoftInput(view, 0);
    }
    // ソフトキーボードの消去
    boolean hideSoftInput(View view) {
        InputMethodManager manager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		return manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The title starts empty; onPrepareOptionsMenu sets it each time the menu is shown.
		menu.add(Menu.NONE,MENU_ID_SWITCH_ASSIST_USE,MENU_ID_SWITCH_ASSIST_USE,"");
		menu.add(Menu.NONE,MENU_ID_SEARCHHISTORY_CLEAR,MENU_ID_SEARCHHISTORY_CLEAR,R.string.ycommonwidget_menu_text_clear_searchhistory);
		menu.add(Menu.NONE,MENU_ID_INFO,MENU_ID_INFO,R.string.ycommonwidget_menu_text_info);


		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem	menuasst = menu.findItem(MENU_ID_SWITCH_ASSIST_USE);
		// The title names the action to take, so the "off" text is shown while assist is on.
		if(searchQueryList.USE_ASSIST)
		{
			menuasst.setTitle(getString(R.string.ycommonwidget_menu_text_assist_off));
		}else
		{
			menuasst.setTitle(getString(R.string.ycommonwidget_menu_text_assist_on));
		}

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_ID_INFO:
			Intent i = new Intent(getApplicationContext(), YCommonWidgetSettingsActivity.class);
			i.setAction(Intent.ACTION_VIEW);
			// Opens settings with the task-to-back flag and the current widget type, which that
			// screen reads.
			i.putExtra(YCommonWidgetBaseActivity.EXTRA_TASK_TO_BACK_WHEN_ONPAUSE, true);
			i.putExtra(YCommonWidgetBaseActivity.EXTRA_WIDGET_TYPE, mWidgetType);
			startActivity(i);
            return true;
        case MENU_ID_SEARCHHISTORY_CLEAR:
        	searchQueryList.clearHistory();
        	return true;
        case MENU_ID_SWITCH_ASSIST_USE:
        	// Chooses from the current title rather than USE_ASSIST, so it depends on
        	// onPrepareOptionsMenu having set the title first.
        	if(getString(R.string.ycommonwidget_menu_text_assist_off).equals(item.getTitle()))
        	{
        		searchQueryList.setIfUseAssist(false);
        	}else
        	{
        		searchQueryList.setIfUseAssist(true);
        	}
        	return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //------------------------------------------------------------------------------------------------
    // redirect URLの作成
    abstract protected String getYTopRedirectURL();

    // Yahoo!広告制御
    protected void requestAd(){
    }

    // クエリリストの設定
    public class SearchBoxTextWatcher implements TextWatcher {
        /**
         * Holds the last text passed to setQueryList, so repeated notifications with the same text
         * are skipped.
         */
        protected String lastQuery = "";

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                int before, int count) {
            String query = s.toString();
            if(!query.equals(lastQuery)){
                searchQueryList.setQueryList(query);
                lastQuery = query;
            }
        }
    }

    // 検索ボタンクリック
    public class SearchButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            browse();
        }
    }

    // 検索ボックスエンターキー
    protected class SearchBoxKeyListener implements View.OnKeyListener{
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean ret_value = false;

            // Reacts only to key-down, so one Enter press searches once; returning true consumes
            // the key.
            if(event.getAction() == KeyEvent.ACTION_DOWN){
                if(keyCode == KeyEvent.KEYCODE_ENTER){
                    browse();
                    ret_value = true;
                }
            }
            return ret_value;
        }
    }

    // 検索ボックスフォーカス
    protected class SearchBoxFocusChangeListener implements View.OnFocusChangeListener{
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus){
                showSoftInput(v);
            }else{
                hideSoftInput(v);
            }
        }
    }
    // Ｙahoo!ロゴクリック
    private class LogoClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            String targetUrl;

            hideSoftInput(v);

            // When offline, the plain top URL resource is opened instead of the redirect URL from
            // the subclass.
            Boolean isCon = BrowseableIntent.isConnected(AbsSearchActivity.this);
            if(isCon){
                targetUrl = getYTopRedirectURL();
            }else{
                targetUrl = getString(R.string.ycommonwidget_ytop_url);
            }

            BrowseableIntent bi = new BrowseableIntent(AbsSearchActivity.this,targetUrl);
            if(mWidgetPackageName!=null){
                bi.setPackageName(mWidgetPackageName);
            }
            startActivity(bi.createIntent());
       }
    }

	@Override
    protected void onPause() {
		super.onPause();
        boolean finish = false;
		boolean toback = false;
		// After a leave hint, the activity finishes only if a close-system-dialogs broadcast
		// arrived since the last pause. Otherwise, when it is not the task root and task-to-back
		// was requested, the task moves back unless this app is the home app.
		if(sUserLeaveHintFlg){
			if(mCloseSystemDialog){
				finish = true;
			}
		}else{
			if(!isTaskRoot() && mTaskToBack){
				toback = true;
			}
		}
        // Cleared so that the next pause needs a fresh broadcast.
        mCloseSystemDialog = false;
        if(toback && !YCommonWidgetUtils.isHomeApp(getApplicationContext())){
        	moveTaskToBack(true);
        }

        // The isFinishing check avoids a second finish if the receiver has already called it.
        if(finish && !isFinishing()){
        	finish();
        }
    }


	
//システムダイアログを閉じるブロードキャストの受信 （ホーム/ロングプレス等の検出に使用）
    private class CloseSystemDialogsReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            	// Finishes right away when task-to-back was requested and a leave hint came, and
            	// still sets mCloseSystemDialog for the onPause logic.
            	if(mTaskToBack && sUserLeaveHintFlg && !isFinishing()){
            		finish();
            	}
            	mCloseSystemDialog = true;
            }
            
        }
    }

    /**
     * Used as the fr parameter of every search URL built in browse.
     */
    protected abstract String getFr();
    
    protected abstract String getAssistAppID();

    protected abstract void showInfoDialog(boolean calledOnChangeQuery);
    
}
