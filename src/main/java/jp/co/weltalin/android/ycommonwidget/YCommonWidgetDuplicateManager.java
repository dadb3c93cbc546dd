/*
 * Decides on a background thread whether this package's widget provider component should be
 * enabled, so that it is not offered alongside an enabled provider with the same class name from
 * another installed package. If this package already has placed widgets, the provider stays
 * enabled; otherwise finding such an enabled provider elsewhere disables it. The call returns at
 * once, so the component state changes some time after checkDuplicateWidget returns.
 */
package jp.co.weltalin.android.ycommonwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Iterator;
import java.util.List;

/**
 * Yahoo!ウィジェットマネージャーアプリと重複配置された場合の制御クラスです.
 */
public class YCommonWidgetDuplicateManager {

	/**
	 * Yahoo!ウィジェットマネージャーアプリと重複配置された場合の制御を行います.<br/>
	 * 配置されたウィジェットにより動的に設定・解除します.<br/> 
	 * 処理の都合上AppWidgetManager クラスのメソッド結果を利用します.<br/>
	 * @param context コンテキスト
	 */
	public static void checkDuplicateWidget(final Context context) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				// 他のアプリで同じプロバイダが有効になっていなければ自身のプロバイダを有効にする
				boolean isCommonEnabled = true;
				String providerName = YCommonWidgetProvider.class.getName();
				String packageName = context.getPackageName();
				PackageManager pm = context.getPackageManager();
				AppWidgetManager mgr = AppWidgetManager.getInstance(context);

				// 自分自身が配置されていたら他の条件に関わらず有効
				ComponentName cName = new ComponentName(context, providerName);
				// Any placed instance of this provider keeps it enabled and skips the scan of
				// other packages.
				int[] ids = mgr.getAppWidgetIds(cName);
				if (ids.length == 0) {
					List<AppWidgetProviderInfo> providers = AppWidgetManager.getInstance(context).getInstalledProviders();
					ComponentName provider;
					String pkg;
					String cls;
					Iterator<AppWidgetProviderInfo> it = providers.iterator();
					while (it.hasNext()) {
						provider = it.next().provider;
						pkg = provider.getPackageName();
						cls = provider.getClassName();
						if (packageName.equals(pkg)) {
							// 自分自身の場合スキップ
							continue;
						}
						// Only a provider explicitly set to ENABLED counts; one left in its
						// DEFAULT state does not disable this one.
						if (providerName.equals(cls)) {
							ComponentName target = new ComponentName(pkg, cls);
							int state = pm.getComponentEnabledSetting(target);
							if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
								// 他のアプリで有効のウィジェットが存在するので無効設定
								isCommonEnabled = false;
								break;
							}
						}
					}
				}

				// 設定状態に基づいて有効/無効を切り替えます
				int nowState = pm.getComponentEnabledSetting(cName);
				// Writes only when the state must change, plus the DEFAULT case, which is always
				// replaced with an explicit value; an explicit ENABLED is what the scan above
				// looks for.
				if (	(nowState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) ||
						(nowState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED && isCommonEnabled == true) ||
						(nowState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED && isCommonEnabled == false)) {
					pm.setComponentEnabledSetting(cName,
							(isCommonEnabled) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
							PackageManager.DONT_KILL_APP);
				}

			}
		});
		// Minimum priority keeps the package manager queries from competing with more urgent
		// threads.
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
}
