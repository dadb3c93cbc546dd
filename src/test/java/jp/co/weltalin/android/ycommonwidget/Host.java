package jp.co.weltalin.android.ycommonwidget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import stubs.WebApiStub;

/** What the tests need of the host: the launcher's steps, and waiting for the app's threads. */
final class Host {
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while the app's own threads work. */
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    /** Places the widget and starts the service that the provider asks for, as Android would. */
    static ServiceController<YCommonWidgetService> placeWidget() throws Exception {
        WebApiStub.start();
        widgets().createWidget(YCommonWidgetProvider.class, R.layout.ycommonwidget_widget);
        return startAskedService();
    }

    private static final List<ServiceController<YCommonWidgetService>> RUNNING = new ArrayList<>();

    /** Starts the service that the app last asked for, with that intent. */
    static ServiceController<YCommonWidgetService> startAskedService() {
        Intent asked = shadowOf(app()).getNextStartedService();
        ServiceController<YCommonWidgetService> service = Robolectric.buildService(YCommonWidgetService.class, asked).create().startCommand(0, 1);
        RUNNING.add(service);
        return service;
    }

    /** Ends the services that a test started, as the end of the process would. */
    static void endServices() {
        List<ServiceController<YCommonWidgetService>> running = new ArrayList<>(RUNNING);
        RUNNING.clear();
        for (ServiceController<YCommonWidgetService> service : running) {
            service.destroy();
        }
    }

    static View widgetView() {
        int[] ids = AppWidgetManager.getInstance(app()).getAppWidgetIds(
                new ComponentName(app(), YCommonWidgetProvider.class));
        return widgets().getViewFor(ids[0]);
    }

    static String text(View root, int id) {
        CharSequence text = ((TextView) root.findViewById(id)).getText();
        return text == null ? null : text.toString();
    }

    /** A new process: the app's process-wide singletons start empty again. */
    static void freshProcess() {
        try {
            java.lang.reflect.Field db = Class.forName("jp.co.weltalin.android.ycommonwidget.search.SearchHistoryDB")
                    .getDeclaredField("mSearchHistoryDB");
            db.setAccessible(true);
            db.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the service every start that the app asked for since, as Android would. */
    static void deliverStartedServices(YCommonWidgetService service) {
        Intent asked;
        int startId = 100;
        while ((asked = shadowOf(app()).getNextStartedService()) != null) {
            if (asked.getComponent().getClassName().equals(service.getClass().getName())) {
                service.onStartCommand(asked, 0, startId++);
            }
        }
    }
}
