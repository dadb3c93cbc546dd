/*
 * Drives the home-screen widget end to end: placeWidget starts the service, and each test reads
 * the widget's rendered view, taps its parts, and checks the opened intents and saved preferences.
 * Network data comes from WebApiStub, whose failing mode exercises reload and retry states; after
 * every test the @After hook turns failing mode off and calls endServices. Taps that start service
 * intents reach the running service through deliverStartedServices, while system broadcasts sent
 * through the application context test redraws, stops and restarts. Rd paths recorded by the stub
 * are counted to check the daily and removal pings.
 */
package jp.co.weltalin.android.ycommonwidget;

import static jp.co.weltalin.android.ycommonwidget.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import jp.co.weltalin.android.ycommonwidget.search.SearchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.WebApiStub;

/** The widget, through the provider and the service as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    static final String RD = "http://rd.weltalin.co.jp/smartphone/app/android/ycomwidget/";

    @After
    public void endProcess() {
        // Failing mode is turned off here as well, so a test that stops midway cannot leave the
        // stub failing for the next test.
        WebApiStub.setFailing(false);
        endServices();
    }

    static boolean visible(int id) {
        // Reads visibility from the widget's current view, so callers see the latest redraw.
        return widgetView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps a view of the widget and returns the activity that the tap opened. */
    static Intent tapOpens(int id) {
        // Clicks the view and takes the next started activity, failing with a message if the tap
        // started none.
        widgetView().findViewById(id).performClick();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertNotNull("the tap opened nothing", opened);
        return opened;
    }

    @Test
    public void placedWidgetShowsDateDayAndTime() throws Exception {
        placeWidget();
        // The clock is drawn after the service starts, so the date text is awaited before it is
        // checked.
        await(() -> text(widgetView(), R.id.ycommonwidget_date).length() > 0);
        View w = widgetView();
        assertEquals(new SimpleDateFormat("M/d").format(new Date()), text(w, R.id.ycommonwidget_date));
        // The day must be one weekday character in parentheses, and the time two digits, a colon
        // and two digits.
        assertTrue(text(w, R.id.ycommonwidget_day).matches("\\([日月火水木金土]\\)"));
        assertTrue(text(w, R.id.ycommonwidget_time).matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void topicsShowRotateAndOpenThroughRd() throws Exception {
        YCommonWidgetService service = placeWidget().get();
        await(() -> visible(R.id.ycommonwidget_layout_topics));
        assertEquals("全国的に晴れ 行楽日和に", text(widgetView(), R.id.ycommonwidget_text_topics));
        // The clock timer must exist once topics are shown.
        assertNotNull(service.mClockTimer);
        // Posting the topics runnable rotates to the next topic, whose tap must open its article
        // through the Rd prefix.
        service.mServiceHandler.post(service.mRunnableUpdateTopics);
        await(() -> "新駅の開業日が決定".equals(text(widgetView(), R.id.ycommonwidget_text_topics)));
        assertEquals(RD + "topics/brw/*http://dailynews.weltalin.co.jp/topics/1002",
                tapOpens(R.id.ycommonwidget_layout_topics).getDataString());
    }

    @Test
    public void failedTopicsShowReloadAndReloadFetchesAgain() throws Exception {
        // The stub fails from the start, so the first topics fetch ends with the reload view
        // shown.
        WebApiStub.setFailing(true);
        YCommonWidgetService service = placeWidget().get();
        await(() -> visible(R.id.ycommonwidget_layout_reload_topics));
        WebApiStub.setFailing(false);
        widgetView().findViewById(R.id.ycommonwidget_layout_reload_topics).performClick();
        // The reload tap only starts a service intent; it takes effect once the intent is
        // delivered to the running service.
        deliverStartedServices(service);
        await(() -> visible(R.id.ycommonwidget_layout_topics));
    }

    @Test
    public void savedSignShowsScoreAndOpensFortunePage() throws Exception {
        // Sign index 4 is expected to show as しし座, with icon m05 and a fortune page numbered 5, so
        // both are the index plus one.
        new YCommonWidgetPreferenceManager(app()).setPreference("fortune_setting", "4");
        placeWidget();
        await(() -> visible(R.id.ycommonwidget_fortune_score));
        View w = widgetView();
        assertEquals("しし座", text(w, R.id.ycommonwidget_fortune_name));
        assertTrue(text(w, R.id.ycommonwidget_fortune_score_text).matches("\\d+点"));
        ImageView icon = (ImageView) w.findViewById(R.id.ycommonwidget_fortune);
        assertEquals(R.drawable.ycommonwidget_icon_m05, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The fortune link carries today's date in yyyy-MM-dd form.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(RD + "fortune/brw/*http://fortune.yahooapis.jp/astro/5/" + today + ".html",
                tapOpens(R.id.ycommonwidget_layout_fortune).getDataString());
    }

    @Test
    public void unsetSignShowsNotSetAndOpensSettings() throws Exception {
        placeWidget();
        // Once the fortune area has a click listener it has been drawn; with no sign saved it must
        // open the settings screen.
        await(() -> widgetView().findViewById(R.id.ycommonwidget_layout_fortune).hasOnClickListeners());
        assertEquals("未設定", text(widgetView(), R.id.ycommonwidget_fortune_name));
        assertEquals(YCommonWidgetSettingsActivity.class.getName(),
                tapOpens(R.id.ycommonwidget_layout_fortune).getComponent().getClassName());
    }

    @Test
    public void failedFortuneAndWeatherRetryOnTap() throws Exception {
        YCommonWidgetPreferenceManager pm = new YCommonWidgetPreferenceManager(app());
        // Both a sign and a location are saved so that fortune and weather are fetched, and with
        // the stub failing both end in their retry states, the weather showing 更新中.
        pm.setPreference("fortune_setting", "0");
        pm.setPreference("weather_latitude", "34.69");
        pm.setPreference("weather_longitude", "135.50");
        WebApiStub.setFailing(true);
        YCommonWidgetService service = placeWidget().get();
        await(() -> visible(R.id.ycommonwidget_layout_reload_topics) && visible(R.id.ycommonwidget_weather)
                && visible(R.id.ycommonwidget_fortune) && "更新中".equals(text(widgetView(), R.id.ycommonwidget_weather_detail)));
        WebApiStub.setFailing(false);
        // Both taps are queued first and delivered together, after which the score and the weather
        // text 晴れ must appear.
        widgetView().findViewById(R.id.ycommonwidget_layout_fortune).performClick();
        widgetView().findViewById(R.id.ycommonwidget_layout_weather).performClick();
        deliverStartedServices(service);
        await(() -> visible(R.id.ycommonwidget_fortune_score) && "晴れ".equals(text(widgetView(), R.id.ycommonwidget_weather_detail)));
    }

    @Test
    public void savedLocationShowsWeatherIconAndOpensAreaPage() throws Exception {
        YCommonWidgetPreferenceManager pm = new YCommonWidgetPreferenceManager(app());
        // The saved latitude and longitude are used for the weather fetch; the stub's answer gives
        // 雪 with a high of 2 and a low of -5.
        pm.setPreference("weather_latitude", "43.06");
        pm.setPreference("weather_longitude", "141.34");
        placeWidget();
        // The wait covers both the text and the icon bitmap, since the icon is set apart from the
        // text.
        await(() -> "雪".equals(text(widgetView(), R.id.ycommonwidget_weather_detail))
                && ((BitmapDrawable) ((ImageView) widgetView().findViewById(R.id.ycommonwidget_weather)).getDrawable()).getBitmap().getWidth() == 16);
        View w = widgetView();
        // Each temperature and its degree mark are separate views, so they are joined before
        // comparing.
        assertEquals("2℃", text(w, R.id.ycommonwidget_weather_max) + text(w, R.id.ycommonwidget_weather_max_celsius));
        assertEquals("-5℃", text(w, R.id.ycommonwidget_weather_min) + text(w, R.id.ycommonwidget_weather_min_celsius));
        assertEquals(RD + "weather/brw/*http://ups.yahooapis.jp/Weather/V1/area/1400.html",
                tapOpens(R.id.ycommonwidget_layout_weather).getDataString());
    }

    @Test
    public void tappingTheDateSwapsDateAndTime() throws Exception {
        YCommonWidgetService service = placeWidget().get();
        // The date view starts with the date, which contains a slash.
        await(() -> text(widgetView(), R.id.ycommonwidget_date).contains("/"));
        // Tapping the date swaps the two views, so the date view now holds the time and the time
        // view the date, and datetime_setting is saved as time.
        widgetView().findViewById(R.id.ycommonwidget_layout_date).performClick();
        deliverStartedServices(service);
        await(() -> text(widgetView(), R.id.ycommonwidget_date).contains(":"));
        assertEquals("time", new YCommonWidgetPreferenceManager(app()).getPreference("datetime_setting"));
        assertTrue(text(widgetView(), R.id.ycommonwidget_time).contains("/"));
    }

    @Test
    public void logoSearchBoxAndSettingsOpenTheirScreens() throws Exception {
        placeWidget();
        await(() -> text(widgetView(), R.id.ycommonwidget_date).length() > 0);
        assertEquals(RD + "ytop1/brw/*http://www.weltalin.co.jp/", tapOpens(R.id.ycommonwidget_logo).getDataString());
        Intent search = tapOpens(R.id.ycommonwidget_search_box);
        // The search box opens SearchActivity with the widget extra set to true.
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertTrue(search.getBooleanExtra("widget", false));
        assertEquals(YCommonWidgetSettingsActivity.class.getName(),
                tapOpens(R.id.ycommonwidget_setting).getComponent().getClassName());
    }

    @Test
    public void savedSettingReachesTheServiceThroughTheProvider() throws Exception {
        YCommonWidgetService service = placeWidget().get();
        await(() -> visible(R.id.ycommonwidget_layout_topics));
        // Saving a sign through the preference manager makes the provider start the service; the
        // test waits for that start, delivers it, and expects sign 11 to show as うお座 with a score.
        new YCommonWidgetPreferenceManager(app()).setPreference("fortune_setting", "11");
        await(() -> shadowOf(app()).peekNextStartedService() != null);
        deliverStartedServices(service);
        await(() -> "うお座".equals(text(widgetView(), R.id.ycommonwidget_fortune_name)) && visible(R.id.ycommonwidget_fortune_score));
    }

    @Test
    public void screenEventsRedrawStopAndRestartTheService() throws Exception {
        YCommonWidgetService service = placeWidget().get();
        await(() -> visible(R.id.ycommonwidget_layout_topics));

        // After switching to landscape, the configuration-change broadcast must redraw the widget
        // with the landscape layout, where the topics area's grandparent is the weather area's
        // parent.
        RuntimeEnvironment.setQualifiers("+land");
        app().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        await(() -> widgetView().findViewById(R.id.ycommonwidget_layout_topics).getParent().getParent()
                == widgetView().findViewById(R.id.ycommonwidget_layout_weather).getParent());

        // The sign is written straight to the shared preferences, so the change shows only after
        // the media-mounted broadcast makes the widget redraw.
        app().getSharedPreferences(YCommonWidgetPreferenceManager.PREF_NAME, 0).edit().putString("fortune_setting", "1").commit();
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        await(() -> "おうし座".equals(text(widgetView(), R.id.ycommonwidget_fortune_name)));

        // Screen off must make the service stop itself, and user present must start it again with
        // the restart action.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        await(() -> shadowOf(service).isStoppedBySelf());

        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        await(() -> shadowOf(app()).peekNextStartedService() != null);
        assertEquals("jp.co.weltalin.android.ycommonwidget.ACTION_RESTART", shadowOf(app()).getNextStartedService().getAction());
    }

    @Test
    public void timeTickRedrawsTheClock() throws Exception {
        placeWidget();
        await(() -> visible(R.id.ycommonwidget_layout_topics));
        ((android.widget.TextView) widgetView().findViewById(R.id.ycommonwidget_date)).setText("");
        app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        await(() -> text(widgetView(), R.id.ycommonwidget_date).length() > 0);
    }

    /** Active-user pings received since the given count; the path ends in the Rd image URL. */
    static long dailyPings(int before) {
        // Counts only paths recorded after index before that start with the daily-count prefix, so
        // pings from earlier tests are ignored.
        java.util.List<String> paths = WebApiStub.rdPaths();
        return paths.subList(before, paths.size()).stream()
                .filter(p -> p.startsWith("/smartphone/app/android/ycomwidget/count/daily/yjwgt-bcolle-02/*")).count();
    }

    @Test
    public void dailyPingOnceAndDeletePingWhenTheLastWidgetGoes() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The time zone is set so local time is near noon, keeping the daily ping and the M/d date
        // on the same day during the test; for example, at 22 UTC the offset is 12 - 22 = -10,
        // giving GMT-10 and local 12 o'clock.
        int utcHour = (int) ((System.currentTimeMillis() / 3600000) % 24);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", Math.max(-12, Math.min(14, 12 - utcHour)))));
        try {
            int before = WebApiStub.rdPaths().size();
            placeWidget();
            await(() -> dailyPings(before) == 1);
            // The date of the last daily ping is saved in M/d form as date_activeuu.
            assertEquals(new SimpleDateFormat("M/d").format(new Date()),
                    new YCommonWidgetPreferenceManager(app()).getPreference("date_activeuu"));
            app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            // A time tick followed by a short wait and a looper run gives the widget the chance to
            // ping again; the count must stay at one on the same day.
            Thread.sleep(300);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(1, dailyPings(before));

            // Disabling the last widget must stop the service and send the removal ping.
            new YCommonWidgetProvider().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
            assertEquals(YCommonWidgetService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
            await(() -> WebApiStub.rdPaths().stream().anyMatch(p -> p.startsWith("/smartphone/app/android/ycomwidget/count/del/common/*")));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Rotates to the second topic, asks for the topics again, and waits for a fresh list (first topic). */
    static void reloadTopics(YCommonWidgetService service) {
        // Rotating first makes the second topic show, so the later return to the first topic
        // proves the list was drawn again.
        service.mServiceHandler.post(service.mRunnableUpdateTopics);
        await(() -> "新駅の開業日が決定".equals(text(widgetView(), R.id.ycommonwidget_text_topics)));
        // The topics-button action is passed straight to onStartCommand to ask for the topics
        // again.
        service.onStartCommand(new Intent(YCommonWidgetService.ACTION_TOPICS_BUTTON), 0, 2);
        await(() -> visible(R.id.ycommonwidget_layout_topics)
                && "全国的に晴れ 行楽日和に".equals(text(widgetView(), R.id.ycommonwidget_text_topics)));
    }

    @Test
    public void responsesComeFromTheCacheWithinThePeriodAndOffline() throws Exception {
        YCommonWidgetService service = placeWidget().get();
        await(() -> visible(R.id.ycommonwidget_layout_topics));
        // With the stub failing, the reload still succeeds because the response is taken from the
        // cache within its period.
        WebApiStub.setFailing(true);
        reloadTopics(service);

        String topicsUrl = YCommonWidgetTopicsManager.getRequestUrl(jp.co.weltalin.android.ycommonwidget.fr.YFr.getAppId());
        // The cache file is named by the MD5 of the request URL under cache/topics; dating it two
        // topic periods back makes it expired.
        new java.io.File(app().getCacheDir(), "topics/" + jp.co.weltalin.android.ycommonwidget.common.MD5.crypt(topicsUrl))
                .setLastModified(System.currentTimeMillis() - YCommonWidgetService.PERIOD_TOPICS * 2L);
        // With no active network, the expired cache must still be used, so the reload shows topics
        // again.
        shadowOf((ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        reloadTopics(service);
    }

    @Test
    public void configureActivityReturnsTheWidgetIdOrRefusesWhenDisabled() {
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app(), YCommonWidgetConfigerActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42);
        Activity ok = Robolectric.buildActivity(YCommonWidgetConfigerActivity.class, configure).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
        assertEquals(42, shadowOf(ok).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(ok.isFinishing());

        // Once the provider component is disabled, the same request shows a dialog and keeps the
        // activity open until its positive button is pressed, after which it finishes with
        // RESULT_CANCELED.
        app().getPackageManager().setComponentEnabledSetting(new ComponentName(app(), YCommonWidgetProvider.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        Activity refused = Robolectric.buildActivity(YCommonWidgetConfigerActivity.class, configure).create().get();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app().getString(R.string.ycommonwidget_widget_disabled), shadowOf(dialog).getMessage().toString());
        assertFalse(refused.isFinishing());
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(refused.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
    }
}
