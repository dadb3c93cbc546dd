/*
 * Exercises the library's public helpers under Robolectric: the URL file cache, the download
 * manager and the threads its callbacks run on, the broadcast receiver, fr recording, preference
 * storage with its change broadcast and mirror file, the duplicate-provider check, unique download
 * file names, the geocoder URL, the XML and JSON parsers, redirect URLs and the home-app check.
 * Tests that touch the network start WebApiStub first. Work done on the app's own threads is
 * awaited with Host.await, which idles the main looper in 10 ms steps between 25 ms sleeps and
 * gives up after 400 rounds.
 */
package jp.co.weltalin.android.ycommonwidget;

import static jp.co.weltalin.android.ycommonwidget.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ycommonwidget.common.YDownloadFileUtils;
import jp.co.weltalin.android.ycommonwidget.common.YDownloadItem;
import jp.co.weltalin.android.ycommonwidget.common.YDownloadListener;
import jp.co.weltalin.android.ycommonwidget.common.YDownloadManagerEx;
import jp.co.weltalin.android.ycommonwidget.common.YJsonParser;
import jp.co.weltalin.android.ycommonwidget.common.YOLPApiManager;
import jp.co.weltalin.android.ycommonwidget.common.YStreamUtil;
import jp.co.weltalin.android.ycommonwidget.common.YUrlFileCache;
import jp.co.weltalin.android.ycommonwidget.common.YXmlParser;
import jp.co.weltalin.android.ycommonwidget.fr.YFr;
import jp.co.weltalin.android.ycommonwidget.fr.YFrDistribution;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.WebApiStub;

/** The library calls that a calling app makes, and the download layer. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void urlCacheKeysFilesByMd5AndExpiresThem() {
        YUrlFileCache cache = new YUrlFileCache(app());
        // A second cache built with the flag true is only checked to construct without throwing;
        // no reference to it is kept.
        new YUrlFileCache(app(), true);
        byte[] data = "body".getBytes(StandardCharsets.UTF_8);
        // The file is named by the MD5 of the key, in a folder named by the group, under the app's
        // files directory.
        cache.writeCache("abc", "grp", data);
        // MD5("abc") = 900150983cd24fb0d6963f7d28e17f72
        File file = new File(app().getFilesDir(), "grp/900150983cd24fb0d6963f7d28e17f72");
        assertTrue(file.exists());
        assertArrayEquals(data, cache.readCache("abc", "grp"));
        assertFalse(cache.isCacheOverTime("abc", "grp", 60 * 1000));
        // Backdating the file by two minutes makes it older than the 60 000 ms limit, which shows
        // that expiry follows the file's modified time.
        file.setLastModified(System.currentTimeMillis() - 2 * 60 * 1000);
        assertTrue(cache.isCacheOverTime("abc", "grp", 60 * 1000));
        // deleteCache takes only the group and removes everything in it.
        assertTrue(cache.deleteCache("grp"));
        assertFalse(cache.isExistsCache("abc", "grp"));
    }

    /** Records what a download manager tells its listener, and on which thread. */
    static class Recorder implements YDownloadListener {
        final List<String> events = new ArrayList<String>();
        String body;
        /**
         * Recorded here and asserted later by the test, since an assertion that failed on the
         * download thread would not fail the test.
         */
        boolean backgroundOffMain;

        public void onStarted(YDownloadItem item) {
            events.add("started");
        }

        public boolean onFinishedInBackground(YDownloadItem item) {
            backgroundOffMain = Looper.myLooper() != Looper.getMainLooper();
            // The body must be read inside this callback, because the manager disconnects right
            // after it returns.
            byte[] bytes = YStreamUtil.inputStreamToByte(item.getInputStream());
            body = bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
            return true;
        }

        public void onFinished(YDownloadItem item) {
            // The main looper runs on the test thread while Host.await idles it, so a failure here
            // does fail the test.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            events.add("finished " + item.getStatusCode() + " " + item.getOptionalObj());
        }

        public void onCancelled(YDownloadItem item) {
            events.add("cancelled");
        }
    }

    @Test
    public void downloadManagerHandsBodyCodeAndObjectToListener() throws Exception {
        WebApiStub.start();
        YDownloadManagerEx manager = new YDownloadManagerEx();
        String feed = "http://rss.dailynews.weltalin.co.jp/fc/rss.xml";
        Recorder ok = new Recorder();
        manager.requestDownload(feed, ok, "opt");
        // True at once, because the item is added to the list before the download thread starts.
        assertTrue(manager.isReadyUrl(feed));
        // Two events, started and finished, mean the download is complete, and idling the main
        // looper inside await lets the posted onFinished run.
        await(() -> ok.events.size() == 2);
        assertEquals("finished 200 opt", ok.events.get(1));
        assertTrue(ok.backgroundOffMain);
        assertTrue(ok.body.contains("<rss"));
        assertFalse(manager.isReadyUrl(feed));

        // The stub answers 404 for an unknown feed, and port 1 on the loopback address is expected
        // to refuse the connection, which gives -1 with a null optional object.
        for (String[] failing : new String[][] {{"http://rss.dailynews.weltalin.co.jp/none.xml", "404"}, {"http://127.0.0.1:1/", "-1"}}) {
            Recorder rec = new Recorder();
            manager.requestDownload(failing[0], rec, null);
            await(() -> rec.events.size() == 2);
            assertEquals("finished " + failing[1] + " null", rec.events.get(1));
        }
    }

    @Test
    public void cancelledDownloadNeverFinishes() throws Exception {
        WebApiStub.start();
        YDownloadManagerEx manager = new YDownloadManagerEx();
        String feed = "http://rss.dailynews.weltalin.co.jp/fc/rss.xml";
        Recorder rec = new Recorder();
        manager.requestDownload(feed, rec, null);
        // Cancelling right after the request removes the item before the thread can, so
        // onCancelled fires at once, whatever the download then does.
        manager.cancelDownload(feed);
        assertFalse(manager.isReadyUrl(feed));
        // The sleep lets the download thread end, and idling the main looper would run any posted
        // onFinished, which must not appear in the events.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("started", "cancelled"), rec.events);
    }

    @Test
    public void receiverTurnsBroadcastsIntoListenerCalls() {
        List<String> calls = new ArrayList<String>();
        YCommonWidgetReceiverListener listener = new YCommonWidgetReceiverListener() {
            public void onMediaChanged() { calls.add("media"); }
            public void onTimeTick() { calls.add("tick"); }
            public void onConfigurationChanged() { calls.add("config"); }
            public void onScreenOff() { calls.add("off"); }
        };
        YCommonWidgetReceiver receiver = new YCommonWidgetReceiver();
        receiver.registerReceiver(app(), listener);
        app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // A media intent needs a file data URI, or it would not match the filter that was
        // registered with the file scheme.
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        // Idling the main looper delivers the broadcasts in the order they were sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("tick", "off", "config", "media"), calls);

        // After unregistering, a tick reaches no listener, so the count stays at four.
        receiver.unregisterReceiver(app());
        app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, calls.size());
    }

    @Test
    public void distributionFrIsRecordedOnceAndKept() {
        // Without a name, setFr records the distribution's own FR_NAME.
        YFr.setFr(app());
        assertEquals(YFrDistribution.FR_NAME, YFr.getFr(app()));
        assertEquals("YOUR_APP_ID", YFr.getAppId());

        // Clearing the default preferences forgets the recorded fr, so the next setFr with a name
        // takes effect.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
        YFr.setFr(app(), "bundled-fr");
        // A later setFr without a name keeps the recorded value instead of going back to FR_NAME.
        YFr.setFr(app());
        assertEquals("bundled-fr", YFr.getFr(app()));
    }

    @Test
    public void preferencesAreSavedMirroredAndBroadcast() {
        YCommonWidgetPreferenceManager pm = new YCommonWidgetPreferenceManager(app());
        pm.setPreference("fortune_setting", "3");
        assertEquals("3", pm.getPreference("fortune_setting"));
        // Changing fortune_setting sends one broadcast, whose string-list extra, keyed by the
        // action itself, names the changed keys.
        Intent sent = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals(YCommonWidgetPreferenceManager.ACTION_PREFERENCE_CHANGED, sent.getAction());
        assertEquals(List.of("fortune_setting"), sent.getStringArrayListExtra(sent.getAction()));

        shadowOf(app()).clearBroadcastIntents();
        // widget_setting is saved without any broadcast.
        pm.setPreference("widget_setting", "1");
        assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());

        // With external storage mounted, the value is also mirrored to a text file under the app's
        // external files directory, not under the root of shared external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pm.setPreference("weather_location", "東京");
        File mirror = new File(app().getExternalFilesDir(null), "data/jp.co.weltalin.android.ycommonwidget/ycommonwidget.txt");
        assertTrue(mirror.exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "data/jp.co.weltalin.android.ycommonwidget").exists());
        // After the private preferences are wiped, the value still reads back, so reading falls
        // back to the mirror file.
        app().getSharedPreferences(YCommonWidgetPreferenceManager.PREF_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals("東京", pm.getPreference("weather_location"));
        assertTrue(pm.isExistPreference("weather_location"));
    }

    @Test
    public void duplicateManagerEnablesOrDisablesTheProvider() {
        PackageManager pm = app().getPackageManager();
        ComponentName mine = new ComponentName(app(), YCommonWidgetProvider.class);
        // With no other installed provider of the same class name, the check leaves this app's
        // provider enabled; the state is polled with await.
        YCommonWidgetDuplicateManager.checkDuplicateWidget(app());
        await(() -> pm.getComponentEnabledSetting(mine) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

        // Another package's provider with the same class name, installed and enabled, makes the
        // check disable this app's provider.
        ComponentName other = new ComponentName("jp.co.other.app", YCommonWidgetProvider.class.getName());
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = other;
        widgets().addInstalledProvider(info);
        pm.setComponentEnabledSetting(other, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        YCommonWidgetDuplicateManager.checkDuplicateWidget(app());
        await(() -> pm.getComponentEnabledSetting(mine) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    @Test
    public void downloadFilesGetUniqueNamesAndAreReadAndDeleted() {
        YDownloadFileUtils files = new YDownloadFileUtils(app());
        // Deleting the directory first gives an empty start, whatever earlier tests left behind.
        assertTrue(files.deleteDir(true));
        byte[] data = {1, 2, 3};
        // A URL maps to its last path segment when no file of that name exists yet.
        assertEquals("a.png", files.getUniqNameByUrl("http://host/dir/a.png", true));
        assertTrue(files.writeFile("a.png", true, data));
        // A name that is taken gets -1 before the extension, and -2 once a-1.png exists as well.
        assertEquals("a-1.png", files.getUniqNameByFile("a.png", true));
        assertTrue(files.writeFile("a-1.png", true, data));
        assertEquals("a-2.png", files.getUniqNameByUrl("http://host/dir/a.png", true));
        assertArrayEquals(data, files.readFile("a-1.png", true));
        assertTrue(files.deleteFile("a.png", true));
        // A second delete of the same file reports false.
        assertFalse(files.deleteFile("a.png", true));
        // With a.png gone that name is free again, even though a-1.png remains.
        assertEquals("a.png", files.getUniqNameByFile("a.png", true));
        assertTrue(files.deleteDir(true));
        // After deleteDir, readFile returns null for a missing file instead of throwing.
        assertNull(files.readFile("a-1.png", true));
    }

    @Test
    public void geocoderUrlCarriesTheSearchRadius() throws Exception {
        YOLPApiManager yolp = new YOLPApiManager("app");
        yolp.setQuery("東京");
        // The search radius that is set appears in the geocoder URL as a dist parameter.
        yolp.setDistance(1000);
        assertTrue(yolp.getGeoCoderUrl().contains("&dist=1000"));
    }

    @Test
    public void parsersFollowEveryStepOfThePath() throws Exception {
        YXmlParser xml = new YXmlParser("<YDF><ResultInfo><Name>info</Name></ResultInfo><Feature><Name>渋谷</Name></Feature></YDF>");
        // A path must match every step from the root, so the Name under ResultInfo is not
        // returned.
        assertEquals("渋谷", xml.get("/YDF/Feature/Name").getValue(0));
        YJsonParser json = new YJsonParser("{\"Result\":{\"result\":[\"a\",\"b\"]}}");
        // The JSON path is an array of keys walked in order, here ending at a two-element array.
        assertEquals(2, json.getArrayObject(new String[] {"Result", "result"}).length());
    }

    @Test
    public void rdUrlsAndHomeAppCheck() {
        YCommonWidgetRdManager rd = new YCommonWidgetRdManager(app());
        String base = "http://rd.weltalin.co.jp/smartphone/app/android/ycomwidget/";
        // Each redirect URL is the base, then a path built from the arguments, then * and the
        // target; the action, app and daily counts use a fixed image URL as their target.
        assertEquals(base + "ytop1/brw/*http://www.weltalin.co.jp/", rd.getRdWebUrl("http://www.weltalin.co.jp/", "ytop1"));
        assertEquals(base + "count/del/common/*http://i.yimg.jp/i/space.gif", rd.getRdActionUrl("del", "common"));
        assertEquals(base + "count/app/4_2/jp.pkg/*http://i.yimg.jp/i/space.gif", rd.getRdAppUrl("4_2", "jp.pkg"));
        assertEquals(base + "count/market/app/*market://details", rd.getRdMarketUrl("market://details", "app"));
        assertEquals(base + "count/daily/fr1/*http://i.yimg.jp/i/space.gif", rd.getRdActiveUuUrl("fr1"));

        // No activity of this package answers MAIN with the HOME category yet, so this is false;
        // adding one with MAIN, HOME and DEFAULT makes it true.
        assertFalse(YCommonWidgetUtils.isHomeApp(app()));
        ComponentName home = new ComponentName(app(), "jp.peldeto.bcolle.Home");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(home, filter);
        assertTrue(YCommonWidgetUtils.isHomeApp(app()));
    }
}
