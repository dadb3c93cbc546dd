/*
 * Registers itself for clock-tick, screen-off, configuration-change and media mount/unmount
 * broadcasts, and turns each one into a single call on the listener given at registration.
 * onReceive reads the listener from a shared field. Calls therefore reach the listener only
 * between registerReceiver and unregisterReceiver, because unregistering also clears that field.
 */
package jp.co.weltalin.android.ycommonwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 時刻、画面オフ、構成変更、メディアの各ブロードキャストを受け取り、リスナーに伝えるレシーバー
 */
public class YCommonWidgetReceiver extends BroadcastReceiver {

	private YCommonWidgetReceiverListener mListener = null;

	/**
	 * レシーバーを登録します.<br/>
	 * メディアのブロードキャストはfileスキームを持つフィルタにしか届かないため、フィルタを分けて登録します
	 */
	public void registerReceiver(Context aContext, YCommonWidgetReceiverListener aListener) {
		mListener = aListener;

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		aContext.registerReceiver(this, filter);

		IntentFilter mediaFilter = new IntentFilter();
		mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mediaFilter.addDataScheme("file");
		aContext.registerReceiver(this, mediaFilter);
	}

	/**
	 * レシーバーの登録を解除します.<br/>
	 */
	public void unregisterReceiver(Context aContext) {
		// One call removes both filter registrations made in registerReceiver, since the same
		// receiver object was used for each.
		aContext.unregisterReceiver(this);
		mListener = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// A broadcast with no action, or one that arrives while no listener is set, is dropped
		// without any call.
		if (mListener == null || action == null) {
			return;
		}
		if (Intent.ACTION_TIME_TICK.equals(action)) {
			mListener.onTimeTick();
		} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			mListener.onScreenOff();
		} else if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
			mListener.onConfigurationChanged();
		} else if (Intent.ACTION_MEDIA_MOUNTED.equals(action) || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
			mListener.onMediaChanged();
		}
	}
}
