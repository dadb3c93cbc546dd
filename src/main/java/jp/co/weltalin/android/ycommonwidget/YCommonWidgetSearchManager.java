/*
 * Static helpers that open search screens and offer a one-time home-screen shortcut to the search
 * activity. startSearch hands a query to the invisible search activity, which opens the browser
 * and finishes. createSearchShortcut reads a stored flag; on the first call it saves the flag,
 * sets the fr value and shows a yes/no dialog. Only the yes button broadcasts the launcher
 * install-shortcut intent.
 */
package jp.co.weltalin.android.ycommonwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import jp.co.weltalin.android.ycommonwidget.fr.YFr;
import jp.co.weltalin.android.ycommonwidget.search.SearchActivity;

public class YCommonWidgetSearchManager
{
	/**
	 * Preference key whose stored value "1" marks that the shortcut dialog has already been shown.
	 */
	private static final String SEARCH_SHORTCUT_FLAG = "shortcut_setting";

	/**
	 * 検索ワードを指定して、ブラウザで検索
	 * @param activity
	 * @param query String
	 */
	public static void startSearch(Activity activity, String query)
	{
		Intent intent = new Intent(activity.getApplicationContext(), YCommonWidgetSearchInvisibleActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra(YCommonWidgetSearchInvisibleActivity.EXTRA_SEARCH_QUERY, query);
		activity.startActivity(intent);
	}

	/**
	 * SearchActivityを開く。
	 * @param activity
	 */
	public static void startSearchActivity(Activity activity)
	{
		startSearchActivity(activity, 0);
	}

	/**
	 * SearchActivityを開く
	 * @param activity
	 * @param flags Intent.addFlags(int);と同じ
	 */
	public static void startSearchActivity(Activity activity, int flags)
	{
		Intent intent = new Intent(activity.getApplicationContext(), SearchActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		// 0 means no flags, so nothing is added.
		if(flags != 0){
			intent.addFlags(flags);
		}
		activity.startActivity(intent);
	}

	/**
	 * 初回のみショートカット作成の確認ダイアログを表示する
	 * @param activity
	 */
	public static void createSearchShortcut(final Activity activity)
	{
		if (!isSearchShortcutFlag(activity.getApplicationContext())) {
			// The flag is saved before the dialog appears, so answering no or dismissing the
			// dialog still keeps it from showing again.
			setSearchShortcutFlag(activity.getApplicationContext());
			YFr.setFr(activity.getApplicationContext());
			AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
			dialog.setMessage(R.string.ycommonwidget_shortcut_message);
			dialog.setPositiveButton(R.string.ycommonwidget_shortcut_yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					setSearchShortcutIcon(activity.getApplicationContext());
				}
			});
			// A null listener makes the no button simply close the dialog.
			dialog.setNegativeButton(R.string.ycommonwidget_shortcut_no, null);
			dialog.create();
			dialog.show();
		}
	}

	private static void setSearchShortcutIcon(Context context)
	{
		// The shortcut opens the search activity with a view action and the default category.
		Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
		shortcutIntent.setClass(context, SearchActivity.class);
		shortcutIntent.addCategory(Intent.CATEGORY_DEFAULT);

		Intent shortcutBroadCastIntent = new Intent();

		Bitmap iconBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ycommonwidget_search_icon);

		shortcutBroadCastIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconBmp);
		shortcutBroadCastIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		shortcutBroadCastIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.ycommonwidget_shortcut_name));
		// Standard launcher action for installing a shortcut; if no installed launcher handles it,
		// the broadcast has no effect.
		shortcutBroadCastIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

		context.sendBroadcast(shortcutBroadCastIntent);
	}

	private static boolean isSearchShortcutFlag(Context context)
	{
		String flag = null;
		YCommonWidgetPreferenceManager mPref = new YCommonWidgetPreferenceManager(context);
		// Any value other than "1", including no stored value, counts as not yet shown.
		flag = mPref.getPreference(YCommonWidgetSearchManager.SEARCH_SHORTCUT_FLAG);
		//保存値が"1"でなければfalse(未確認)
		return (flag != null && "1".equals(flag));
	}

	private static void setSearchShortcutFlag(Context context)
	{
		//確認済みフラグを保存する
		YCommonWidgetPreferenceManager mPref = new YCommonWidgetPreferenceManager(context);
		mPref.setPreference(YCommonWidgetSearchManager.SEARCH_SHORTCUT_FLAG, "1", false);
	}
}
