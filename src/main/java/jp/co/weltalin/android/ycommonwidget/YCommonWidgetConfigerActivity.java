/*
 * The setup screen opened when a widget is placed. If YCommonWidgetProvider has been explicitly
 * disabled, it shows a dialog and finishes without setting a result. Otherwise it returns
 * RESULT_OK with the widget ID at once.
 */
package jp.co.weltalin.android.ycommonwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * ウィジェット配置時の設定Activity<br>
 *
 */
public class YCommonWidgetConfigerActivity extends Activity {

	/** (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without the extra, INVALID_APPWIDGET_ID is passed back unchanged.
		int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		
		PackageManager pm = getPackageManager();
		ComponentName myComponent = new ComponentName(getApplicationContext(),YCommonWidgetProvider.class);
		
		int state = pm.getComponentEnabledSetting(myComponent);
		// Only an explicit DISABLED state shows the dialog. The DEFAULT state counts as enabled.
		if(state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
			// ウィジットが有効になっていない場合はダイアログを出力
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(R.string.ycommonwidget_widget_name);
			dialogBuilder.setMessage(R.string.ycommonwidget_widget_disabled);
			dialogBuilder.setPositiveButton(R.string.ycommonwidget_button_close,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The isFinishing guard stops a second finish call when the activity is
						// already closing.
						if(!isFinishing() ) {
							finish();
						}
					}
				});
			dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if(!isFinishing() ) {
						finish();
					}
				}
			});
			Dialog dialog = dialogBuilder.create();
			dialog.show();
		}
		else {
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// The result must be set before finish for the host to receive the widget ID.
			setResult(RESULT_OK, resultValue);
			finish();
		}
	}
}
