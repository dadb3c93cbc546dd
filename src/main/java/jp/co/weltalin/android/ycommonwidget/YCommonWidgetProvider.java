/*
 * Widget provider that keeps a background service running while any of its widgets exist. Widget
 * updates and the device unlock start the service (the unlock path sends a restart action).
 * Preference-change broadcasts are forwarded to the service with their string list. When the last
 * widget is removed, the provider stops the service and fires a removal count request. On API
 * level 4 and below, a repeating alarm also sends an alive-check action to the service, and
 * subclasses choose the service class and the type reported in the count URL.
 */
package jp.co.weltalin.android.ycommonwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.co.weltalin.android.ycommonwidget.fr.YFr;

public class YCommonWidgetProvider extends AppWidgetProvider
{
    /**
     * Assigned only inside createRdUrl, so it stays null until the widget is disabled.
     */
    YCommonWidgetRdManager mRdManager = null;
	private static final String DEL = "del";

	@Override
	public void onEnabled(Context context)
	{
		super.onEnabled(context);
		YFr.setFr(context.getApplicationContext());
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		Intent serviceIntent = new Intent(context.getApplicationContext(), getWidgetServiceClass());
		context.getApplicationContext().startService(serviceIntent);
		// Each update starts the service again and, on old API levels, re-arms the alive-check
		// alarm.
		setAliveCheckAlarm(context);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if (Intent.ACTION_USER_PRESENT.equals(action)) {
			// Checked so that unlocking the device does not start the service when no widget of
			// this provider is placed.
			if (existsWidget(context)) {
				Intent serviceIntent = new Intent(context.getApplicationContext(), getWidgetServiceClass());
				serviceIntent.setAction(YCommonWidgetService.ACTION_RESTART);
				context.getApplicationContext().startService(serviceIntent);
				setAliveCheckAlarm(context);
			}
		} else if (YCommonWidgetPreferenceManager.ACTION_PREFERENCE_CHANGED.equals(action)) {
			if (existsWidget(context)) {
				Intent serviceIntent = new Intent(context.getApplicationContext(), getWidgetServiceClass());
				serviceIntent.setAction(action);
				// The string list is copied under the action name as its key, the same key the
				// incoming broadcast used.
				serviceIntent.putStringArrayListExtra(action, intent.getStringArrayListExtra(action));
				context.getApplicationContext().startService(serviceIntent);
			}
		}
		// Called last so the base class still dispatches standard widget actions to onUpdate,
		// onDisabled and the others.
		super.onReceive(context, intent);
	}

	@Override
	public void onDisabled(Context context)
	{
		if (Build.VERSION.SDK_INT <= 4) {
			// Builds an intent matching the one used by setAliveCheckAlarm (same service class and
			// action), so cancel hits that alarm.
			PendingIntent pendingIntent = getAliveCheckIntent(context);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pendingIntent);
		}

		Intent serviceIntent = new Intent(context.getApplicationContext(), getWidgetServiceClass());
		context.getApplicationContext().stopService(serviceIntent);
		// Must run before the request below, because createRdUrl is what creates mRdManager.
		String widgetDelUrl = createRdUrl(context, DEL);
		mRdManager.doHttpRequest(context, widgetDelUrl);
		super.onDisabled(context);
	}

	private PendingIntent getAliveCheckIntent(Context context)
	{
		Intent serviceIntent = new Intent(context.getApplicationContext(), getWidgetServiceClass());
		serviceIntent.setAction(YCommonWidgetService.ACTION_ALIVE_CHECK);
		// Request code 0 and flags 0 make each call resolve to the same PendingIntent for this
		// service and action, which lets cancel find the earlier alarm.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, serviceIntent, 0);
		return pendingIntent;
	}

	private void setAliveCheckAlarm(Context context)
	{
		if(Build.VERSION.SDK_INT <= 4) {
			PendingIntent pendingIntent = getAliveCheckIntent(context);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Cancelled first so that repeated calls leave a single alarm rather than stacking
			// several.
			am.cancel(pendingIntent);
			// With RTC, a first trigger time of 60000 ms since the epoch is already in the past,
			// so the alarm is due at once and then every 60 seconds; RTC does not wake a sleeping
			// device.
			am.setRepeating(AlarmManager.RTC, 60 * 1000, 60 * 1000, pendingIntent);
		}
	}
	 /*
	  * ウィジェット削除計測用のRD URL作成
	  */
	private String createRdUrl(Context aContext, String aKey)
	{
		mRdManager = new YCommonWidgetRdManager(aContext.getApplicationContext());
		String type = getWidgetType();
		return mRdManager.getRdActionUrl(aKey, type);
	}

	protected String getWidgetType()
	{
		return YCommonWidgetRdManager.TYPE_COMMON;
	}

	private boolean existsWidget(Context context)
	{
		ComponentName thisWidget = new ComponentName(context,getClass());
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// True when at least one widget id is bound to this exact provider class; for a subclass,
		// that means the subclass.
		return appWidgetManager.getAppWidgetIds(thisWidget).length != 0;
	}

	protected Class<? extends Service> getWidgetServiceClass()
	{
		return YCommonWidgetService.class;
	}
}
