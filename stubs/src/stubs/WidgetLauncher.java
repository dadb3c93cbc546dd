/*
 * Stand-in for the home screen: the start command's launcher. It does the launcher's part and no
 * more: places the widget, starts the service that the provider asks for as Android would, prints
 * what the widget shows as the topics arrive, then opens the search screen and prints it.
 * Run it with: mvn -B -q test -Dtest=WidgetLauncher
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ycommonwidget.R;
import jp.co.weltalin.android.ycommonwidget.YCommonWidgetProvider;
import jp.co.weltalin.android.ycommonwidget.search.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetLauncher {

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        WebApiStub.start();
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));

        int widgetId = home.createWidget(YCommonWidgetProvider.class, R.layout.ycommonwidget_widget);
        System.out.println("widget placed: " + new ComponentName(app, YCommonWidgetProvider.class).flattenToShortString());

        Intent asked = shadowOf(app).getNextStartedService();
        Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(asked.getComponent().getClassName());
        Robolectric.buildService(serviceClass, asked).create().startCommand(0, 1);
        System.out.println("service started: " + serviceClass.getSimpleName());

        String shown = "";
        for (int i = 0; i < 400 && !shown.contains("topics: ") ; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = describeWidget(home.getViewFor(widgetId));
            if (!now.equals(shown)) {
                System.out.println("widget shows: " + now);
                shown = now;
            }
            Thread.sleep(25);
        }

        Intent search = new Intent(Intent.ACTION_VIEW).setClass(app, SearchActivity.class);
        Activity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("search screen shows: " + describeSearch(activity));
    }

    private static String describeWidget(View w) {
        List<String> parts = new ArrayList<String>();
        parts.add(text(w, R.id.ycommonwidget_date) + " " + text(w, R.id.ycommonwidget_day) + " " + text(w, R.id.ycommonwidget_time));
        parts.add("fortune: " + text(w, R.id.ycommonwidget_fortune_name));
        parts.add("weather: " + text(w, R.id.ycommonwidget_weather_detail));
        if (w.findViewById(R.id.ycommonwidget_layout_topics).getVisibility() == View.VISIBLE) {
            parts.add("topics: " + text(w, R.id.ycommonwidget_text_topics));
        } else if (w.findViewById(R.id.ycommonwidget_layout_reload_topics).getVisibility() == View.VISIBLE) {
            parts.add("topics: (reload)");
        } else {
            parts.add("(topics loading)");
        }
        return String.join(" | ", parts);
    }

    private static String describeSearch(Activity a) {
        TextView box = (TextView) a.findViewById(R.id.ycommonwidget_search_query);
        List<String> tabs = new ArrayList<String>();
        ViewGroup tabBar = (ViewGroup) a.findViewById(R.id.ycommonwidget_search_search_tab);
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            RadioButton tab = (RadioButton) tabBar.getChildAt(i);
            tabs.add((tab.isChecked() ? "[" + tab.getText() + "]" : tab.getText().toString()));
        }
        ListView list = (ListView) a.findViewById(R.id.ycommonwidget_search_query_list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return "box \"" + box.getText() + "\" (hint " + box.getHint() + ") | tabs " + tabs + " | list " + rows;
    }

    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }
}
