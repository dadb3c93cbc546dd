/*
 * Adds delayed, per-group request scheduling on top of the inherited cache controller. request
 * posts a message to a handler on the inherited handler thread, replacing any message still
 * pending for the same group. When that message fires, the handler checks connectivity and adds
 * FORCE_CACHE if the device is offline. It then posts the inherited four-argument request to the
 * inherited sync handler.
 */
package jp.co.weltalin.android.ycommonwidget;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class YCommonWidgetRequestManager extends YCommonWidgetCacheController
{
	protected Handler mRequestHandler;
	
	public YCommonWidgetRequestManager(Context aContext)
	{
		super(aContext);
		handlerCallback callback = new handlerCallback();
		// Bound to the inherited handler thread's looper, so queued messages and the connectivity
		// check run off the caller's thread.
		mRequestHandler = new Handler(mHandlerThread.getLooper(), callback);
	}
	
	/**
	 * URLからDataを取得
	 * @param aUrl 接続先URL
	 * @param aCacheGroup キャッシュ保存先のグループ名
	 * @param aOverTime 再更新までの時間
	 * @param aFlags フラグ
	 */
	public void request(String aUrl, String aCacheGroup, 
			int aOverTime, int aDelayTime, int aFlags)
	{
		// Removes a still-pending message whose token is this same group object, so a burst of
		// calls within the delay collapses into the last one.
		mRequestHandler.removeMessages(0, aCacheGroup);
		
		Message msg = mRequestHandler.obtainMessage(0, aCacheGroup);
		Bundle data = new Bundle();
		data.putString("Url", aUrl);
		data.putString("CacheGroup", aCacheGroup);
		data.putInt("OverTime", aOverTime);
		data.putInt("Flags", aFlags);
		
		msg.setData(data);
		// aDelayTime is in milliseconds; 0 sends the message at once.
		mRequestHandler.sendMessageDelayed(msg, aDelayTime);
	}

	public void stop()
	{
		// Clears pending requests of every group, then cancels downloads the parent already has
		// running.
		mRequestHandler.removeMessages(0);
		cancelDownloadAll();
	}
	
	public void stop(String aCacheGroup)
	{
		// Removes only pending messages; a download already started for this group keeps going.
		mRequestHandler.removeMessages(0, aCacheGroup);
	}
	
	public boolean isNetWorkAvail()
	{
		boolean available = false;
		try
		{
			ConnectivityManager cm = (ConnectivityManager) 
					mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			// Null when no network is active.
			NetworkInfo info = cm.getActiveNetworkInfo(); 
			
	        if (info != null && info.isConnected())
	        { 
	        	available = true;
	        } 
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return available;
	}
	
	class handlerCallback implements Handler.Callback
	{
		public boolean handleMessage(Message message)
		{
			switch(message.what)
			{
				case 0:
					Bundle data = message.getData();
					final String url = data.getString("Url");
					final String cacheGroup = data.getString("CacheGroup");
					final int overTime = data.getInt("OverTime");
					int flagsTemp = data.getInt("Flags");
					
					if(url != null && cacheGroup != null)
					{
						// An offline request is not dropped; it is forced to read from the cache
						// instead.
						if(!isNetWorkAvail())
						{
							// ネットワーク未接続フラグ
							flagsTemp |= FORCE_CACHE;
						}

						final int flags = flagsTemp;
						mSyncHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								request(url, cacheGroup, overTime, flags);
							}
						});
					}
					break;
			}
			// Returning false also lets the Handler's own handleMessage run.
			return false;
		}
	}
}
