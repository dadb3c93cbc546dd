/*
 * Exercises the widget's settings screens under Robolectric: the main settings activity, the
 * region search activity, and the dialogs and broadcasts they produce. Tests click views and
 * dialog buttons, then check saved preferences, shown labels, started intents and the
 * search-history database. Helpers open a screen, fetch the latest dialog, run a GPS lookup or a
 * place search against WebApiStub, and read list rows and the footer. Results that arrive later
 * are awaited on a condition, and every test that switches WebApiStub to failing switches it back
 * in a finally block so later tests get normal responses.
 */
package jp.co.weltalin.android.ycommonwidget;

import static jp.co.weltalin.android.ycommonwidget.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import jp.co.weltalin.android.ycommonwidget.search.SearchQueryList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.WebApiStub;

/** The settings screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Builds the settings activity through the full create/start/resume cycle with an explicit
     * intent, so each call gives a fresh screen that reads the preferences as they are at that
     * moment.
     */
    static YCommonWidgetSettingsActivity openSettings() {
        return Robolectric.buildActivity(YCommonWidgetSettingsActivity.class,
                new Intent(app(), YCommonWidgetSettingsActivity.class)).setup().get();
    }

    @Test
    public void settingsScreenShowsSavedValues() {
        // With nothing saved yet, both the region and sign rows show the not-set label.
        YCommonWidgetSettingsActivity blank = openSettings();
        assertEquals(app().getString(R.string.ycommonwidget_title_settings), text(blank.getWindow().getDecorView(), R.id.ycommonwidget_TextViewTitlebar));
        assertEquals("未設定", text(blank.getWindow().getDecorView(), R.id.ycommonwidget_textSettingGeo));
        assertEquals("未設定", text(blank.getWindow().getDecorView(), R.id.ycommonwidget_textSettingConstellations));

        // Values are saved before a second screen is opened, because a screen only shows what was
        // stored when it was set up.
        YCommonWidgetPreferenceManager pm = new YCommonWidgetPreferenceManager(app());
        pm.setPreference("weather_location", "東京都港区");
        // Sign index 4 is expected to show as しし座; the picker test below maps index 2 to ふたご座, so
        // the stored value is an index into the twelve signs.
        pm.setPreference("fortune_setting", "4");
        SearchQueryList.commitUseAssistSetting(app(), false);
        YCommonWidgetSettingsActivity s = openSettings();
        View root = s.getWindow().getDecorView();
        assertEquals("東京都港区", text(root, R.id.ycommonwidget_textSettingGeo));
        assertEquals("しし座", text(root, R.id.ycommonwidget_textSettingConstellations));
        // Turning the assist setting off must show as an unchecked box together with the off
        // label.
        assertFalse(((CheckBox) root.findViewById(R.id.ycommonwidget_checkSettingSearchAssist)).isChecked());
        assertEquals("オフ", text(root, R.id.ycommonwidget_textSettingSearchAssistEnabled));
    }

    @Test
    public void geoScreenOpensEmpty() {
        YCommonWidgetSettingsGeoActivity geo = Robolectric.buildActivity(YCommonWidgetSettingsGeoActivity.class,
                new Intent(app(), YCommonWidgetSettingsGeoActivity.class)).setup().get();
        ListView list = (ListView) geo.findViewById(R.id.ycommonwidget_ListViewGeo);
        // The footer views are counted by the adapter, so subtracting them leaves the data rows,
        // and zero means no places are listed before a search.
        assertEquals(0, list.getAdapter().getCount() - list.getFooterViewsCount());
        // The footer, which later carries the no-result and error messages, stays hidden until a
        // search is made.
        assertEquals(View.GONE, geo.findViewById(R.id.ycommonwidget_RelativeLayoutItemFooter).getVisibility());
        assertEquals("地域の設定", text(geo.getWindow().getDecorView(), R.id.ycommonwidget_TextViewTitlebar));
    }

    static AlertDialog latestDialog() {
        // Returns the dialog shown most recently, so each call must come after the click that
        // opens the expected dialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        // String.valueOf turns a missing message into the text null rather than throwing, so a
        // comparison fails as a plain mismatch.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void constellationPickerSavesTheSignAndTellsTheWidget() {
        YCommonWidgetSettingsActivity s = openSettings();
        // Tapping the sign button opens a list dialog with exactly twelve entries.
        s.findViewById(R.id.ycommonwidget_buttonSettingConstellations).performClick();
        AlertDialog picker = latestDialog();
        ListView signs = picker.getListView();
        assertEquals(12, signs.getAdapter().getCount());
        // Choosing row 2 must save the index as the string 2, update the label on the still-open
        // screen, and send one broadcast whose extra lists the changed key.
        shadowOf(signs).performItemClick(2);
        assertEquals("2", new YCommonWidgetPreferenceManager(app()).getPreference("fortune_setting"));
        assertEquals("ふたご座", text(s.getWindow().getDecorView(), R.id.ycommonwidget_textSettingConstellations));
        Intent sent = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals(java.util.List.of("fortune_setting"), sent.getStringArrayListExtra(YCommonWidgetPreferenceManager.ACTION_PREFERENCE_CHANGED));
    }

    @Test
    public void assistCheckboxIsSavedAndLabelled() {
        YCommonWidgetSettingsActivity s = openSettings();
        CheckBox assist = (CheckBox) s.findViewById(R.id.ycommonwidget_checkSettingSearchAssist);
        // The assist setting starts checked, so one click is enough to turn it off, and the new
        // value is read back from SearchQueryList.
        assertTrue(assist.isChecked());
        assist.performClick();
        assertFalse(SearchQueryList.getUseAssistSetting(app()));
        assertEquals("オフ", text(s.getWindow().getDecorView(), R.id.ycommonwidget_textSettingSearchAssistEnabled));
    }

    @Test
    public void clearHistoryAfterConfirmEmptiesIt() {
        // A fresh process is set up first so that the one history row counted below comes from
        // this test's own search.
        freshProcess();
        // A search started from a plain activity launches the invisible search activity; that
        // started intent is then run so the query is written to the history database.
        YCommonWidgetSearchManager.startSearch(Robolectric.buildActivity(android.app.Activity.class).setup().get(), "天気");
        Robolectric.buildActivity(YCommonWidgetSearchInvisibleActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup();
        assertEquals(1, historyRows());

        YCommonWidgetSettingsActivity s = openSettings();
        s.findViewById(R.id.ycommonwidget_buttonSettingClearSearchHistory).performClick();
        AlertDialog confirm = latestDialog();
        assertEquals("検索履歴をすべて消去しますか？", message(confirm));
        // The positive button clears the history; the count is awaited because it does not reach
        // zero at once.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> historyRows() == 0);
    }

    static long historyRows() {
        // Opens the history database read-only and counts the rows of its searchhistory table.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("SearchHistory").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return android.database.DatabaseUtils.queryNumEntries(db, "searchhistory");
        } catch (RuntimeException e) {
            // A failed query returns -1, which never equals the 0 or 1 that callers wait for, so a
            // missing table cannot pass as an emptied history.
            return -1;
        } finally {
            db.close();
        }
    }

    @Test
    public void linkButtonsOpenTheirPages() {
        YCommonWidgetSettingsActivity s = openSettings();
        // The buttons and URL strings are parallel arrays: index i pairs a button with the page it
        // must open as an ACTION_VIEW intent.
        int[] buttons = {R.id.ycommonwidget_buttonTerms, R.id.ycommonwidget_buttonPrivacyPolicy,
                R.id.ycommonwidget_buttonGuidelines, R.id.ycommonwidget_buttonHelp};
        int[] urls = {R.string.ycommonwidget_terms_url, R.string.ycommonwidget_privacy_policy_url,
                R.string.ycommonwidget_guidelines_url, R.string.ycommonwidget_help_url};
        for (int i = 0; i < buttons.length; i++) {
            s.findViewById(buttons[i]).performClick();
            Intent browser = shadowOf(s).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(app().getString(urls[i]), browser.getDataString());
        }
    }

    /** Taps the GPS button, agrees, and lets the location manager give this fix. */
    static YCommonWidgetSettingsActivity gpsLookup(double lat, double lon) throws Exception {
        // Taps the GPS button, accepts the location-service prompt, runs the main looper so the
        // location request is in place, then feeds the given fix as a GPS location stamped with
        // the current time; the place lookup runs against WebApiStub.
        WebApiStub.start();
        YCommonWidgetSettingsActivity s = openSettings();
        s.findViewById(R.id.ycommonwidget_buttonSettingGps).performClick();
        AlertDialog confirm = latestDialog();
        assertEquals(app().getString(R.string.ycommonwidget_msg_use_location_service), message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Without running the queued main-thread work, the location request may not be registered
        // yet when the fix below is simulated.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        return s;
    }

    @Test
    public void gpsButtonFindsThePlaceChecksWeatherAndSavesIt() throws Exception {
        // The fix is a point in Tokyo; the stub is expected to resolve it to 東京都港区.
        YCommonWidgetSettingsActivity s = gpsLookup(35.6586, 139.7454);
        // The progress dialog stays up while the place and weather are fetched; once another
        // dialog replaces it, the lookup has ended.
        await(() -> !(latestDialog() instanceof android.app.ProgressDialog));
        assertEquals("天気の地域を「東京都港区」に設定しました。", message(latestDialog()));
        YCommonWidgetPreferenceManager pm = new YCommonWidgetPreferenceManager(app());
        assertEquals("東京都港区", pm.getPreference("weather_location"));
        assertEquals("東京都港区", text(s.getWindow().getDecorView(), R.id.ycommonwidget_textSettingGeo));
        // A weather request URL must now be available, showing that the saved place is also used
        // for the weather.
        assertNotNull(YCommonWidgetWeatherManager.getRequestUrl(app(), "id"));
    }

    @Test
    public void gpsLookupFailureShowsTheErrorDialog() throws Exception {
        // With the stub failing, the lookup ends in the location error dialog and no region may be
        // saved.
        WebApiStub.setFailing(true);
        try {
            gpsLookup(34.70, 135.50);
            await(() -> message(latestDialog()).equals(app().getString(R.string.ycommonwidget_msg_location_error)));
            assertFalse(new YCommonWidgetPreferenceManager(app()).isExistPreference("weather_location"));
        } finally {
            WebApiStub.setFailing(false);
        }
    }

    @Test
    public void gpsWithNoProviderOffersLocationSettings() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // With both the GPS and passive providers disabled, the GPS button asks the user to turn
        // on location instead of starting a lookup.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        YCommonWidgetSettingsActivity s = openSettings();
        s.findViewById(R.id.ycommonwidget_buttonSettingGps).performClick();
        AlertDialog settings = latestDialog();
        assertEquals(app().getString(R.string.ycommonwidget_msg_enable_location_service), message(settings));
        // The negative button of this dialog is the one expected to open the system location
        // source settings.
        settings.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());
    }

    static YCommonWidgetSettingsGeoActivity searchPlaces(String query) throws Exception {
        // Opens the region screen, types the query and presses Enter (down then up) to start the
        // search against WebApiStub.
        WebApiStub.start();
        YCommonWidgetSettingsGeoActivity geo = Robolectric.buildActivity(YCommonWidgetSettingsGeoActivity.class,
                new Intent(app(), YCommonWidgetSettingsGeoActivity.class)).setup().get();
        EditText box = (EditText) geo.findViewById(R.id.ycommonwidget_EditTextGeo);
        box.setText(query);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        return geo;
    }

    static int rows(YCommonWidgetSettingsGeoActivity geo) {
        // Reads the activity's own adapter, which holds only result rows, unlike the list adapter
        // that also counts the footer.
        return geo.mAdapter.getCount();
    }

    static String footer(YCommonWidgetSettingsGeoActivity geo) {
        // Returns the footer text only while the footer is visible, and null while it is hidden.
        return geo.findViewById(R.id.ycommonwidget_RelativeLayoutItemFooter).getVisibility() == View.VISIBLE
                ? text(geo.getWindow().getDecorView(), R.id.ycommonwidget_TextViewFooter) : null;
    }

    @Test
    public void geoSearchPagesThroughResultsAndSavesTheChosenPlace() throws Exception {
        YCommonWidgetSettingsGeoActivity geo = searchPlaces("東京都");
        // The first page of the 東京都 search has ten places.
        await(() -> rows(geo) == 10);
        ListView list = (ListView) geo.findViewById(R.id.ycommonwidget_ListViewGeo);
        // Asking the adapter for the view of the last row (index 9) triggers loading the next
        // page; asking twice still leaves the page counter at 1, so the repeated request does not
        // load another page.
        list.getAdapter().getView(9, null, list);
        list.getAdapter().getView(9, null, list);
        assertEquals(1, geo.mLoaedPageNum);
        // The second page adds two more rows, 10 + 2 = 12, and the footer hides because nothing is
        // left to load.
        await(() -> rows(geo) == 12);
        await(() -> footer(geo) == null);

        // Choosing the last row, index 11, saves its name together with its latitude and longitude
        // and closes the screen.
        shadowOf(list).performItemClick(11);
        await(geo::isFinishing);
        YCommonWidgetPreferenceManager pm = new YCommonWidgetPreferenceManager(app());
        assertEquals("東京都世田谷区", pm.getPreference("weather_location"));
        assertTrue(pm.isExistPreference("weather_latitude") && pm.isExistPreference("weather_longitude"));
    }

    @Test
    public void geoSearchFootersTellNoResultAndDownloadError() throws Exception {
        YCommonWidgetSettingsGeoActivity none = searchPlaces("どこにもない");
        // A search with no matches shows the no-result text in the footer, while a failed download
        // shows the communication-failure text instead.
        await(() -> "該当する地域がありません".equals(footer(none)));

        WebApiStub.setFailing(true);
        try {
            YCommonWidgetSettingsGeoActivity failed = searchPlaces("東京都");
            await(() -> "通信に失敗しました".equals(footer(failed)));
        } finally {
            WebApiStub.setFailing(false);
        }
    }

    @Test
    public void geoWeatherFailureShowsErrorAndKeepsTheScreen() throws Exception {
        // The 大阪 search gives a single row; the stub is made to fail only after it arrives, so
        // that only the weather check for the chosen place fails.
        YCommonWidgetSettingsGeoActivity geo = searchPlaces("大阪");
        await(() -> rows(geo) == 1);
        WebApiStub.setFailing(true);
        try {
            shadowOf((ListView) geo.findViewById(R.id.ycommonwidget_ListViewGeo)).performItemClick(0);
            await(() -> latestDialog() != null && message(latestDialog()).equals(app().getString(R.string.ycommonwidget_msg_weather_location_error)));
        } finally {
            WebApiStub.setFailing(false);
        }
        // After a failed weather check the screen stays open and no region is saved.
        assertFalse(geo.isFinishing());
        assertFalse(new YCommonWidgetPreferenceManager(app()).isExistPreference("weather_location"));
    }

    @Test
    public void baseScreenTakesTheWidgetTypeOfARelaunch() {
        Intent first = new Intent(app(), YCommonWidgetSettingsActivity.class).putExtra(YCommonWidgetBaseActivity.EXTRA_WIDGET_TYPE, "first");
        ActivityController<YCommonWidgetSettingsActivity> screen = Robolectric.buildActivity(YCommonWidgetSettingsActivity.class, first).setup();
        // The activity is paused and stopped, then given a new intent and restarted, the path a
        // relaunch takes.
        screen.pause().stop();
        screen.newIntent(new Intent(first).putExtra(YCommonWidgetBaseActivity.EXTRA_WIDGET_TYPE, "second"));
        screen.restart();
        // The widget type from the newer intent must replace the one from the first launch.
        assertEquals("second", screen.get().mWidgetType);
    }

    @Test
    @Config(qualifiers = "port-keysexposed-12key")
    public void twelveKeyPortraitShowsTheKeypadAndSoftRightCloses() {
        YCommonWidgetSettingsGeoActivity geo = Robolectric.buildActivity(YCommonWidgetSettingsGeoActivity.class,
                new Intent(app(), YCommonWidgetSettingsGeoActivity.class)).setup().get();
        // The hard keyboard is marked as exposed after setup, so the keypad only reacts once focus
        // moves.
        geo.getResources().getConfiguration().hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        // The keypad is hidden until a view takes focus; giving the list focus shows it along with
        // a soft-right button labelled 戻る.
        assertEquals(View.GONE, geo.findViewById(R.id.ycommonwidget_baseKeypadLayout).getVisibility());
        assertTrue(geo.findViewById(R.id.ycommonwidget_ListViewGeo).requestFocus());
        assertEquals(View.VISIBLE, geo.findViewById(R.id.ycommonwidget_baseKeypadLayout).getVisibility());
        assertEquals("戻る", text(geo.getWindow().getDecorView(), R.id.ycommonwidget_baseSoftRightButton));
        // Pressing the soft-right key (down then up) must finish the region screen.
        geo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_RIGHT));
        geo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SOFT_RIGHT));
        assertTrue(geo.isFinishing());
    }
}
