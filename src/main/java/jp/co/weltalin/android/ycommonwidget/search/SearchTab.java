/*
 * A RadioGroup of six search tabs. Each tab ID is paired by array index with a search host. The
 * constructor restores the saved host from default SharedPreferences, checks the matching tab and
 * falls back to the first tab for unknown values. The nested listener keeps host and selectedTabId
 * in step with the checked tab and refreshes the tab shadows once it is registered on this group.
 * onLayout scrolls the parent HorizontalScrollView so the checked tab sits in the middle of the
 * screen. save() persists the current host under the same key the constructor reads.
 */
package jp.co.weltalin.android.ycommonwidget.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.co.weltalin.android.ycommonwidget.R;

/**
 * 検索タブバーViewのヘルパークラスです。
 */
public class SearchTab extends RadioGroup {
    /** タブのIDリスト */
    private final int[] TabList = { R.id.ycommonwidget_search_search_tab_web, R.id.ycommonwidget_search_search_tab_realtime,
                    R.id.ycommonwidget_search_search_tab_image, R.id.ycommonwidget_search_search_tab_chiebukuro,
                    R.id.ycommonwidget_search_search_tab_news, R.id.ycommonwidget_search_search_tab_app };
    /** タブに対応するホストのリスト */
    private final String[] HostList = { "search.weltalin.co.jp", "realtime.search.weltalin.co.jp", "image.search.weltalin.co.jp",
                    "chiebukuro.search.weltalin.co.jp", "news.search.weltalin.co.jp", "app.search.weltalin.co.jp" };
    /**
     * Default shared preferences, used both to restore the tab at construction and to persist it
     * in save().
     */
    private SharedPreferences pref;
    private String host;
    /** 選択されたタブのID */
    private int selectedTabId;

    /**
     * コンストラクタ
     * @param context  Contextインスタンス
     * @param attrs    AttributeSet
     */
    public SearchTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored host not in HostList falls back to the first tab and its host.
        host = pref.getString("SELECTED_SEARCH_TAB", HostList[0]);
        // Round-tripping host to ID and back keeps host, selectedTabId and the checked tab
        // consistent.
        int checkTabId = getTabIdByHost(host);
        host = getHostByTabId(checkTabId);
        selectedTabId = checkTabId;
        // Checking the tab here makes it the checked button that onLayout centers.
        check(checkTabId);
    }

    /** 選択中のタブに対応するホストを返す */
    public String getHost() {
        return host;
    }

    /**
     * タブ状態をSharedPreferenceに保存します。
     */
    public void save() {
        SharedPreferences.Editor prefEdit = pref.edit();
        // Stores the host rather than the tab ID, and the constructor maps it back to a tab.
        prefEdit.putString("SELECTED_SEARCH_TAB", host);
        prefEdit.commit();
    }

    /**
     * Linear search over the parallel arrays; an ID that is not in TabList gives the first host.
     */
    private String getHostByTabId(int tabId) {
        String host;
        for (int i = 0; i < TabList.length; i++) {
            if (TabList[i] == tabId) {
                host = HostList[i];
                return host;
            }
        }
        host = HostList[0];
        return host;
    }

    /**
     * Reverse lookup; an unknown or null host gives the first tab ID.
     */
    private int getTabIdByHost(String host) {
        int tabId;
        for (int index = 0; index < HostList.length; index++) {
            if (HostList[index].equals(host)) {
                tabId = TabList[index];
                return tabId;
            }
        }
        tabId = TabList[0];
        return tabId;
    }

    /**
     * 選択中のタブの影を反転させます。
     */
    public void reverseShadow() {
        // The selected tab gets a black shadow shifted 2 px up and every other tab a white shadow
        // shifted 2 px down, making the selected one look inset.
        for (int i = 0; i < TabList.length; i++) {
            RadioButton rb = (RadioButton) findViewById(TabList[i]);
            if (TabList[i] == selectedTabId) {
                rb.setShadowLayer(1, 0, -2, Color.BLACK);
            } else {
                rb.setShadowLayer(1, 0, 2, Color.WHITE);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs after the group lays out its children, so the checked button's position and width
        // are final.
        RadioButton checkedTab = (RadioButton) findViewById(getCheckedRadioButtonId());
        int checkedTabX = checkedTab.getLeft();
        int checkedTabWidth = checkedTab.getWidth();
        // Example: a tab at left 400 with width 100 on a 480-px display has its center at 450, so
        // the parent scrolls to 450 - 240 = 210.
        int displayWidth = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        ((HorizontalScrollView) getParent()).scrollTo((checkedTabWidth / 2 + checkedTabX) - displayWidth / 2, 0);
    }

    /**
     * Updates the tab state only once the embedding code registers it with
     * setOnCheckedChangeListener.
     */
    public class SearchTabCheckedChangeListener implements OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup searchTab, int checked) {
            // A tab ID outside TabList resolves to the first host.
            host = getHostByTabId(checked);
            selectedTabId = checked;
            // The shadows are redrawn so the newly checked tab shows the inset style.
            reverseShadow();
        }
    }

}
