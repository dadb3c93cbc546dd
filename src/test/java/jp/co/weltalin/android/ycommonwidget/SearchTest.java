/*
 * Drives the search screen and the search entry points under Robolectric against WebApiStub. It
 * covers tabs, assist suggestions, history order and limit, searching by button, Enter key and
 * row, the row arrow and clear icon, the logo link, the options menu, the invisible search
 * activity and the shortcut offer. Before each test, Host.freshProcess resets the search history
 * database singleton and the stub server is started. History and suggestions arrive through the
 * app's own threads, so list contents are polled with Host.await rather than read once.
 */
package jp.co.weltalin.android.ycommonwidget;

import static jp.co.weltalin.android.ycommonwidget.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ycommonwidget.search.SearchActivity;
import jp.co.weltalin.android.ycommonwidget.search.SearchQueryList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.WebApiStub;

/** The search screen and the search calls. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Every expected search URL built by searchUrl carries this fr value.
     */
    static final String FR = "yjwgt-bcolle-02";

    @Before
    public void newProcess() throws Exception {
        freshProcess();
        WebApiStub.start();
    }

    static SearchActivity open() {
        // Opens the screen with the ACTION_VIEW intent that startSearchActivity also uses, then
        // idles the main looper so work posted during startup runs.
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class,
                new Intent(Intent.ACTION_VIEW).setClass(app(), SearchActivity.class)).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return s;
    }

    static List<String> rows(Activity s) {
        // A null adapter yields no rows, which lets a test clear the adapter and then wait for a
        // fresh load to set a new one.
        ListAdapter adapter = ((ListView) s.findViewById(R.id.ycommonwidget_search_query_list)).getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(String.valueOf(adapter.getItem(i)));
        }
        return rows;
    }

    static EditText box(Activity s) {
        return (EditText) s.findViewById(R.id.ycommonwidget_search_query);
    }

    static String searchUrl(String host, String encodedQuery) {
        // The query passed in must already be URL-encoded; only the host varies between tabs.
        return "http://" + host + "/search?fr=" + FR + "&ei=UTF-8&p=" + encodedQuery;
    }

    @Test
    public void opensWithSixTabsTheSavedTabAndHistory() {
        // The saved tab is stored by host name, and the screen restores it as the checked radio
        // button.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("SELECTED_SEARCH_TAB", "news.search.weltalin.co.jp").commit();
        // startSearch only asks for the invisible activity, which is run here by hand so that it
        // saves 天気 to history.
        YCommonWidgetSearchManager.startSearch(Robolectric.buildActivity(Activity.class).setup().get(), "天気");
        Robolectric.buildActivity(YCommonWidgetSearchInvisibleActivity.class, shadowOf(app()).getNextStartedActivity()).setup();

        SearchActivity s = open();
        android.widget.RadioGroup tabs = (android.widget.RadioGroup) s.findViewById(R.id.ycommonwidget_search_search_tab);
        assertEquals(6, tabs.getChildCount());
        assertEquals(R.id.ycommonwidget_search_search_tab_news, tabs.getCheckedRadioButtonId());
        await(() -> rows(s).equals(List.of("天気")));
    }

    @Test
    public void typingShowsSuggestionsWithAssistAndHistoryWithout() {
        SearchActivity s = open();
        ListView list = (ListView) s.findViewById(R.id.ycommonwidget_search_query_list);
        // With the stub failing, each typed letter still ends with an adapter being set, so a
        // failed suggestion call does not leave the list without one.
        WebApiStub.setFailing(true);
        try {
            for (String failed : new String[] {"a", "b", "c"}) {
                list.setAdapter(null);
                box(s).setText(failed);
                await(() -> list.getAdapter() != null);
            }
        } finally {
            WebApiStub.setFailing(false);
        }
        // With assist on, the typed word comes first, followed by the stub's suggestions.
        box(s).setText("天気");
        await(() -> rows(s).equals(List.of("天気", "天気予報", "天気 東京", "天気 大阪", "天気図")));

        // Searching saves 天気 in history, and turning assist off makes the next screen list history
        // only.
        s.findViewById(R.id.ycommonwidget_search_search_button).performClick();
        SearchQueryList.commitUseAssistSetting(app(), false);
        SearchActivity plain = open();
        await(() -> rows(plain).equals(List.of("天気")));
        ((ListView) plain.findViewById(R.id.ycommonwidget_search_query_list)).setAdapter(null);
        // With assist off, typing a new word fetches nothing and the rows stay the saved history.
        box(plain).setText("占い");
        await(() -> rows(plain).equals(List.of("天気")));
    }

    @Test
    public void searchByButtonEnterAndRowOpensTheTabHostAndSavesHistoryAndTab() throws Exception {
        SearchActivity s = open();
        ((RadioButton) s.findViewById(R.id.ycommonwidget_search_search_tab_news)).performClick();
        // The query is trimmed and URL-encoded as UTF-8, and the browser intent goes to the
        // checked tab's host.
        box(s).setText(" ニュース ");
        s.findViewById(R.id.ycommonwidget_search_search_button).performClick();
        assertEquals(searchUrl("news.search.weltalin.co.jp", "%E3%83%8B%E3%83%A5%E3%83%BC%E3%82%B9"),
                shadowOf(s).getNextStartedActivity().getDataString());
        // The tab used for the search is saved as the selected tab.
        assertEquals("news.search.weltalin.co.jp",
                PreferenceManager.getDefaultSharedPreferences(app()).getString("SELECTED_SEARCH_TAB", null));

        ((RadioButton) s.findViewById(R.id.ycommonwidget_search_search_tab_web)).performClick();
        box(s).setText("a b");
        // Enter searches as well, and the space inside the query is encoded as +.
        box(s).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(searchUrl("search.weltalin.co.jp", "a+b"), shadowOf(s).getNextStartedActivity().getDataString());

        SearchQueryList.commitUseAssistSetting(app(), false);
        SearchActivity again = open();
        // History lists the newest search first.
        await(() -> rows(again).equals(List.of("a b", "ニュース")));
        ListView list = (ListView) again.findViewById(R.id.ycommonwidget_search_query_list);
        // Tapping a row searches its text on the checked web tab and moves that entry to the top
        // of history.
        View row = list.getAdapter().getView(1, null, list);
        row.performClick();
        assertEquals(searchUrl("search.weltalin.co.jp", "%E3%83%8B%E3%83%A5%E3%83%BC%E3%82%B9"),
                shadowOf(again).getNextStartedActivity().getDataString());
        await(() -> rows(again).equals(List.of("ニュース", "a b")));

        // Ten more searches with short sleeps between them; once the box is cleared, history holds
        // exactly ten entries, q9 first and q0 last, so the older two are gone.
        for (int i = 0; i < 10; i++) {
            box(again).setText("q" + i);
            again.findViewById(R.id.ycommonwidget_search_search_button).performClick();
            Thread.sleep(2);
        }
        box(again).setText("");
        await(() -> rows(again).size() == 10 && rows(again).get(0).equals("q9") && rows(again).get(9).equals("q0"));
    }

    @Test
    public void rowArrowFillsTheBoxAndClearIconEmptiesIt() {
        SearchQueryList.commitUseAssistSetting(app(), false);
        YCommonWidgetSearchManager.startSearch(Robolectric.buildActivity(Activity.class).setup().get(), "占い");
        Robolectric.buildActivity(YCommonWidgetSearchInvisibleActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        SearchActivity s = open();
        await(() -> rows(s).equals(List.of("占い")));
        ListView list = (ListView) s.findViewById(R.id.ycommonwidget_search_query_list);
        // The arrow on a row copies its text into the box followed by a space, ready for another
        // word.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ycommonwidget_search_add_to_searchbox).performClick();
        assertEquals("占い ", box(s).getText().toString());

        EditText box = box(s);
        // The box is laid out 300 px wide so that x = 295 is at its right edge; a MOVE there
        // leaves the text, and only ACTION_DOWN empties the box.
        box.layout(0, 0, 300, 48);
        long now = SystemClock.uptimeMillis();
        box.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 295, 20, 0));
        assertEquals("占い ", box.getText().toString());
        box.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 295, 20, 0));
        assertEquals("", box.getText().toString());
    }

    @Test
    public void logoOpensTheTopPageThroughRdWhenConnected() {
        SearchActivity s = open();
        // While a network is active, the logo opens the top page through the rd redirect URL.
        s.findViewById(R.id.ycommonwidget_search_appli_logo).performClick();
        assertEquals("http://rd.weltalin.co.jp/smartphone/app/android/ycomwidget/ytop2/brw/*http://www.weltalin.co.jp/",
                shadowOf(s).getNextStartedActivity().getDataString());
        // With no active network, the same click opens the top page directly.
        shadowOf((ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        s.findViewById(R.id.ycommonwidget_search_appli_logo).performClick();
        assertEquals("http://www.weltalin.co.jp/", shadowOf(s).getNextStartedActivity().getDataString());
    }

    @Test
    public void optionsMenuOpensInfoClearsHistoryAndTogglesAssist() {
        SearchActivity s = open();
        box(s).setText("x");
        s.findViewById(R.id.ycommonwidget_search_search_button).performClick();
        // Discards the browser intent from the search so that the next read returns the menu's
        // intent.
        shadowOf(s).getNextStartedActivity();
        box(s).setText("");
        Menu menu = new RoboMenu(s);
        s.onCreateOptionsMenu(menu);
        s.onPrepareOptionsMenu(menu);
        // Three items, whose ids are FIRST for the settings screen, FIRST + 10 for the assist
        // toggle and FIRST + 100 for clearing history; the toggle's title names the action it will
        // take.
        assertEquals(3, menu.size());
        assertEquals("アシストをオフ", menu.findItem(Menu.FIRST + 10).getTitle().toString());

        s.onOptionsItemSelected(menu.findItem(Menu.FIRST));
        assertEquals(YCommonWidgetSettingsActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        await(() -> rows(s).equals(List.of("x")));
        ((ListView) s.findViewById(R.id.ycommonwidget_search_query_list)).setAdapter(null);
        // Turning assist off saves the setting, flips the title and reloads the list, which with
        // an empty box shows the history again.
        s.onOptionsItemSelected(menu.findItem(Menu.FIRST + 10));
        assertFalse(SearchQueryList.getUseAssistSetting(app()));
        s.onPrepareOptionsMenu(menu);
        assertEquals("アシストをオン", menu.findItem(Menu.FIRST + 10).getTitle().toString());
        await(() -> rows(s).equals(List.of("x")));

        // Clearing history leaves the list with no rows.
        s.onOptionsItemSelected(menu.findItem(Menu.FIRST + 100));
        await(() -> rows(s).isEmpty());
    }

    @Test
    public void invisibleSearchBrowsesSavesAndFinishesAndEmptyOnlyFinishes() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The invisible activity trims the query, opens the web tab's search URL and finishes at
        // once.
        YCommonWidgetSearchManager.startSearch(caller, "  東京 天気 ");
        Intent asked = shadowOf(caller).getNextStartedActivity();
        assertEquals(YCommonWidgetSearchInvisibleActivity.class.getName(), asked.getComponent().getClassName());
        Activity invisible = Robolectric.buildActivity(YCommonWidgetSearchInvisibleActivity.class, asked).setup().get();
        assertEquals(searchUrl("search.weltalin.co.jp", "%E6%9D%B1%E4%BA%AC+%E5%A4%A9%E6%B0%97"),
                shadowOf(invisible).getNextStartedActivity().getDataString());
        assertTrue(invisible.isFinishing());

        // An empty query opens nothing but still finishes the activity.
        YCommonWidgetSearchManager.startSearch(caller, "");
        Activity empty = Robolectric.buildActivity(YCommonWidgetSearchInvisibleActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        assertNull(shadowOf(empty).getNextStartedActivity());
        assertTrue(empty.isFinishing());

        // The earlier search was saved to history in its trimmed form.
        SearchQueryList.commitUseAssistSetting(app(), false);
        SearchActivity s = open();
        await(() -> rows(s).equals(List.of("東京 天気")));
    }

    @Test
    public void startSearchActivityWithAndWithoutFlags() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        YCommonWidgetSearchManager.startSearchActivity(caller);
        Intent plain = shadowOf(caller).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), plain.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, plain.getAction());
        // Without the flag argument the intent carries no flags at all.
        assertEquals(0, plain.getFlags());
        YCommonWidgetSearchManager.startSearchActivity(caller, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, shadowOf(caller).getNextStartedActivity().getFlags());
    }

    @Test
    public void shortcutIsOfferedOnceAndYesInstallsIt() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        YCommonWidgetSearchManager.createSearchShortcut(caller);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Choosing yes broadcasts the launcher's install-shortcut action with a name, a bitmap
        // icon and an ACTION_VIEW intent for the search screen.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent install = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("検索", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertTrue(install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) instanceof Bitmap);
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(SearchActivity.class.getName(), shortcut.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, shortcut.getAction());

        // A second call shows no new dialog, so the latest dialog is still the first one.
        YCommonWidgetSearchManager.createSearchShortcut(caller);
        assertSame(ask, ShadowAlertDialog.getLatestDialog());
    }
}
