/*
 * Drives the suggestion list under an activity's search box, drawing from two sources: web-assist
 * suggestions when USE_ASSIST is on and the query is not empty, otherwise the most recent history
 * rows from SearchHistoryDB. setQueryList starts a background thread running SetQueryListThread,
 * which fetches the list and, if the search box still shows the same text, posts a
 * DisplayQueryListThread to the handler to install a new adapter. The assist choice is stored in
 * default SharedPreferences and mirrored in USE_ASSIST. Start and Stop open and close the assist
 * connection. saveToHistory adds or refreshes a history row and then reloads the list.
 */
package jp.co.weltalin.android.ycommonwidget.search;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import jp.co.weltalin.android.ycommonwidget.R;
import jp.co.weltalin.android.ycommonwidget.search.SearchHistoryDB.Datacolumns;

/**
 * 検索クエリリストの表示やHistoryへの書き込むのヘルパークラスです。
 */
public class SearchQueryList {

    /** 項目を押した時の処理をするためのAdapterのクラス */
    private class QueryListAdapter extends ArrayAdapter<String> {
        /**
         * コンストラクタ
         * 
         * @param  context          Contextインスタンス
         * @param  resource         Layout
         * @param  textViewResource Textview
         * @param  items            検索文字列の配列
         */
        private QueryListAdapter(Context context, int resource, int textViewResource, ArrayList<String> items) {
            // The row layout must contain both the text view and the add-to-search-box icon that
            // getView looks up.
            super(context, resource, textViewResource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass fills the row's text view with the item at this position.
            View v = super.getView(position, convertView, parent);

            // Listeners are set on every bind, so recycled rows always act on their current text.
            v.setOnClickListener(new QueryAdapterClickListener());

            TextView textView = (TextView) v.findViewById(R.id.ycommonwidget_search_query_list_text);
            ImageView addToSearchBox = (ImageView) v.findViewById(R.id.ycommonwidget_search_add_to_searchbox);
            // The row text is captured now, so the icon inserts the text the row showed when it
            // was bound.
            addToSearchBox.setOnClickListener(new AddToSearchBoxClickListener(textView.getText()));

            return v;
        }
    }

    /**
     * 項目を押して画面遷移する時のクリックリスナー
     */
    private class QueryAdapterClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            TextView tv = (TextView) v.findViewById(R.id.ycommonwidget_search_query_list_text);
            // Starts a search on the tapped row's text through the activity.
            searchActivity.browse((String) tv.getText());
        }
    }

    /** 検索文字列の候補項目を検索フォームに入力する仕組み */
    private class AddToSearchBoxClickListener implements View.OnClickListener {

        private CharSequence query;

        private AddToSearchBoxClickListener(CharSequence query) {
            // Adds a trailing space so the user can keep typing, for example "tokyo" becomes
            // "tokyo ".
            this.query = query + " ";
        }

        public void onClick(View view) {
            EditText editText = (EditText) searchActivity.findViewById(R.id.ycommonwidget_search_query);
            editText.setText(query);
            // The cursor is moved to the end only when the box has focus.
            if (editText.isFocused()) {
                editText.setSelection(query.length());
            }
        }
    }

    /** 新たな検索文字列のアダプタセットをするクラス */
    class DisplayQueryListThread implements Runnable {

        ArrayList<String> listQueries;

        DisplayQueryListThread(ArrayList<String> listQueries) {
            this.listQueries = listQueries;
        }

        public void run() {
            // Runs on the handler's thread and replaces the whole adapter with the given list.
            ListView listView = (ListView) searchActivity.findViewById(R.id.ycommonwidget_search_query_list);
            listView.setAdapter(new QueryListAdapter(searchActivity,
                            R.layout.ycommonwidget_search_querylist,
                            R.id.ycommonwidget_search_query_list_text,
                            listQueries));
        }
    }

    /** リストに触れた時にソフトキーボードを隠すリスナー */
    class QueryListTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false lets the list keep handling the touch for scrolling and clicks after
            // the keyboard is hidden.
            searchActivity.hideSoftInput(v);

            return false;
        }

    }

    /** 実際にリストをとってきて表示に渡すためのクラス */
    class SetQueryListThread implements Runnable {

        SetQueryListThread(String query) {
            this.query = query;
        }

        public void run() {

            // Get QueryList
            ArrayList<String> listQueries;
            // An empty query always shows history, even when assist is on. The volatile USE_ASSIST
            // is read here on the background thread.
            if (USE_ASSIST && !query.equals("")) {
                listQueries = searchAssist.getQueries(searchActivity, query);
            } else {
                listQueries = new ArrayList<String>();
                // Null arguments return the newest MAX_VIEW_COUNT history rows, newest first.
                Cursor c = searchHistory.query(null, null, null, null);
                if (c != null) {

                    int queryIndex = c.getColumnIndex(Datacolumns.QUERY);

                    if (c.moveToFirst()) {
                        do {
                            listQueries.add(c.getString(queryIndex));
                        } while (c.moveToNext());
                    }
                    // The cursor is closed once its rows are copied into the list.
                    c.close();
                }
            }

            String realTimeQuery = searchActivity.getQueryFromSearchBox();
            // Drops stale results. If a thread started for "ab" finishes after the box reads
            // "abc", its list is discarded and only the "abc" thread's list is shown.
            if (query.equals(realTimeQuery)) {
                queryListHandler.post(new DisplayQueryListThread(listQueries));
            }
        }

        private String query;
    }

    /** ウェブアシスト使用設定のPreferenceキー */
    private static final String PREF_KEY_USE_ASSIST = "USE_ASSIST";
    /** 延期処理ハンドラ */
    private Handler queryListHandler = new Handler();
    /**
     * The activity that owns both the search box and the list view; every listener and runnable
     * reaches the views through it.
     */
    private AbsSearchActivity searchActivity;

    /** 使用しているSearchHistoryDB */
    private static SearchHistoryDB searchHistory;

    /** 使用しているSearchAssist */
    private static SearchAssist searchAssist;

    /** ウェブアシストを使用するか */
    public volatile boolean USE_ASSIST = true;

    /**
     * コンストラクター
     * 
     * @param activity
     *            クエリのリストも検索ウインドウもあるアクティビティ
     */
    public SearchQueryList(AbsSearchActivity activity) {
        // The assist instance is keyed by the activity's app ID.
        searchAssist = SearchAssist.getInstance(activity.getAssistAppID());
        searchHistory = SearchHistoryDB.getInstance(activity);
        ListView listView = (ListView) activity.findViewById(R.id.ycommonwidget_search_query_list);
        listView.setOnTouchListener(new QueryListTouchListener());
        // Restores the saved preference and overrides the field's default of true.
        USE_ASSIST = getUseAssistSetting(activity);
        searchActivity = activity;
    }

    /**
     * 作動開始時に使用するメソッド
     * 
     * {@link #USE_ASSIST}に従って合致しているメソッドを呼び出す
     */
    public void Start() {

        // The connection opens only if assist is on at start. Turning it on later goes through
        // setIfUseAssist, which opens it.
        if (USE_ASSIST) {
            assistStart();
        }
    }

    /**
     * 停止時に使用するメソッド
     * 
     * {@link #USE_ASSIST}に従って合致しているメソッドを呼び出す。
     */
    public void Stop() {

        // Closes the connection only while assist is on; switching assist off through
        // setIfUseAssist has already closed it.
        if (USE_ASSIST) {
            assistStop();
        }
    }

    /** ウェブアシスト機能起動 */
    private void assistStart() {
        searchAssist.openConnection();
    }

    /** ウェブアシスト機能停止 */
    private void assistStop() {
        searchAssist.closeConnection();
    }

    /**
     * ウェブアシストの機能を使用するか設定
     * 
     * @param use
     *            ウェブアシスト機能を使用するかのための設定
     */
    public void setIfUseAssist(boolean use) {

        // The preference is written first, so the choice survives a restart even though the list
        // refresh below is asynchronous.
        commitUseAssistSetting(searchActivity, use);

        USE_ASSIST = use;

        if (use) {
            assistStart();
        } else {
            assistStop();
        }

        // Reloads the list from the new source using the box's current text.
        setQueryList();
    }

    /**
     * 表示しているクエリリストに対して検索フォームの文字列で新たなクエリのセットを行う
     */
    public void setQueryList() {
        // Reads the search box on the calling thread before the worker starts; the worker later
        // compares this value with the box again.
        new Thread(new SetQueryListThread(searchActivity.getQueryFromSearchBox())).start();
    }

    /**
     * 表示しているクエリリストに対して新たなクエリのセットを行う
     * 
     * @param query
     */
    public void setQueryList(String query) {
        // The given query must match the box text when the fetch finishes, or the result is
        // dropped.
        new Thread(new SetQueryListThread(query)).start();
    }

    /**
     * 表示しているクエリへを新たなArrayListのものに変更
     * 
     * @param listQueries
     */
    public void setQueryList(ArrayList<String> listQueries) {
        // Shows the given list directly, with no fetch and no staleness check.
        queryListHandler.post(new DisplayQueryListThread(listQueries));
    }
    
    /**
     * クエリを、クエリリストの一番上に"timestamp"を新しくして 追加する。
     * 
     * @param query
     *            検索の文字列
     */
    public void saveToHistory(String query) {

        // Trimming makes " news " and "news" the same history entry.
        query = query.trim();

        // The timestamp is in milliseconds since the epoch and decides the history order.
        long timestamp = new Date().getTime();

        ContentValues saveValues = new ContentValues();
        String selection = Datacolumns.QUERY + " = ?";
        String[] selectionArgs = new String[]{query};
        // Query からcheck
        Cursor c = searchHistory.query(null, selection, selectionArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                // update timestamp
                saveValues.put(Datacolumns.TIMESTAMP, timestamp);
                long update_id = c.getLong(c.getColumnIndex(Datacolumns._ID));
                // An existing entry only gets a new timestamp, which moves it to the top of the
                // history.
                searchHistory.update(update_id, saveValues, null, null);
            } else {
                // insert
                saveValues.put(Datacolumns.QUERY, query);
                saveValues.put(Datacolumns.TIMESTAMP, timestamp);
                // A new entry is inserted. SearchHistoryDB.insert throws SQLiteException if the
                // insert fails.
                searchHistory.insert(saveValues);
            }
            c.close();
        }

        // Queryフィールドからデータの数のcheck
        c = searchHistory.query(null, null, null, null);

        if (c != null) {
            // The count covers only the rows this cursor returned, which are capped by the query's
            // LIMIT.
            if (c.getCount() > SearchHistoryDB.MAX_SAVE_COUNT) {
                // MAX_SAVE_COUNTを超える履歴の場合に最後のhistoryを削除
                c.moveToLast();
                // With the default newest-first order, the last row is the oldest one returned.
                long delete_id = c.getLong(c.getColumnIndex(Datacolumns._ID));
                searchHistory.delete(delete_id, null, null);
            }
            c.close();
        }
        // Reloads the visible list in the background after the change.
        setQueryList();
    }
    
    /**
     * 履歴から検索文字を削除
     */
    public void clearHistory() {
        // データベースを消して、fieldの中身をリセット

        searchHistory.dropTable();
        // Recreates an empty table; this must follow the drop or the CREATE fails.
        searchHistory.createTable();

        setQueryList();
    }

    /**
     * 履歴から検索文字を削除
     * 
     * @param context
     */
    public static void clearHistory(Context context) {
        // データベースを消して、fieldの中身をリセット
        SearchHistoryDB mdb = SearchHistoryDB.getInstance(context);
        // The static variant resets the stored history without refreshing any visible list.
        mdb.dropTable();
        mdb.createTable();

    }

    /**
     * ウェブアシストの機能が使用するというPreference(設定)が取得する。
     *
     * @param context
     *            Context
     * @return 設定情報
     */
    public static boolean getUseAssistSetting(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Assist counts as enabled until a value has been saved.
        return pref.getBoolean(PREF_KEY_USE_ASSIST, true);
    }

    /**
     * ウェブアシストの機能を使用するのかしないのかの設定を適用する。
     *
     * @param context
     *            Context
     * @param useAssist
     *            ウェブアシスト機能を使用するのかを判断する
     * @return 実行成否
     */
    public static boolean commitUseAssistSetting(Context context, boolean useAssist) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEdit = pref.edit();
        prefEdit.putBoolean(PREF_KEY_USE_ASSIST, useAssist);

        // commit writes synchronously and returns whether the write succeeded.
        return prefEdit.commit();
    }

}
