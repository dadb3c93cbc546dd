/*
 * Reports whether this app's own package declares an activity for the home category, by asking the
 * package manager for matching activities.
 */
package jp.co.weltalin.android.ycommonwidget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class YCommonWidgetUtils
{
	/**
	 * 自パッケージにホームアプリとしてのActivityがあるかどうかを返す
	 */
	public static boolean isHomeApp(Context aContext)
	{
		boolean ret = false;

		PackageManager pm = aContext.getPackageManager();
		Intent aIntent = new Intent();
		// Limits the query to the app's own package, so other home apps do not count.
		aIntent.setPackage(aContext.getPackageName());
		aIntent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(aIntent, 0);

		if(resolveInfoList != null && resolveInfoList.size() != 0)
		{
			ret = true;
			resolveInfoList.clear();
		}
		return ret;
	}
}
