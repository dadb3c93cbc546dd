/*
 * Stand-in for the launcher's part of AppWidgetManager under Robolectric: an update addressed to
 * the provider's ComponentName reaches every widget of that provider, as the home screen does.
 * Robolectric's own shadow handles updates by widget id only.
 */
package stubs;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
