/*
 * List adapter for geocoder results. Each row shows an item's address, and getView calls the
 * listener's onShowBottomList whenever the last row is drawn. The activity adds pages with
 * appendList and then notifies the list; clearList replaces the list and refreshes at once.
 */
package jp.co.weltalin.android.ycommonwidget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ycommonwidget.common.YOLPApiItemData;

public class YCommonWidgetSettingsGeoListAdapter extends BaseAdapter
{
	private Context mContext;
	/**
	 * Rows in display order; getGeoList returns this same list, so onItemClick indexes it by the
	 * tapped position.
	 */
	protected List<YOLPApiItemData> mGeoList = new ArrayList<YOLPApiItemData>();

	YCommonWidgetGeoListListener mListener = null;

	public YCommonWidgetSettingsGeoListAdapter(Context c){
		this.mContext = c;
	}

	@Override
	public int getCount() {
		return mGeoList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		// Reuses a recycled row when given; if inflating fails, convertView stays null and is
		// returned as is.
		if (convertView == null)
		{
			try
			{
				LayoutInflater lInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = lInflater.inflate(R.layout.ycommonwidget_settings_geo_adapter, null);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		if (convertView != null)
		{
			int listSize = mGeoList.size();

			if (listSize > position)
			{
				//セット可能か
				TextView tText = (TextView) convertView.findViewById(R.id.ycommonwidget_TextViewTitle);
				if (tText != null)
				{
					YOLPApiItemData item = mGeoList.get(position);
					tText.setText(item.mAddress);
				}

				//一番下に行ったときにコールされる
				if (((listSize - 1) == position) && (mListener != null))
				{
					// Fires on every draw of the last row, including redraws; the activity's
					// mNeedMoreList keeps this from loading a page twice.
					mListener.onShowBottomList();
				}
			}
		}

		return convertView;
	}

	public void setListener(YCommonWidgetGeoListListener aListener)
	{
		mListener = aListener;
	}

	public void appendList(ArrayList<YOLPApiItemData> aData)
	{
		// Does not notify; the caller must call notifyDataSetChanged afterwards.
		mGeoList.addAll(aData);
	}

	public void clearList()
	{
		mGeoList = null;
		mGeoList = new ArrayList<YOLPApiItemData>();
		this.notifyDataSetChanged();
	}

	public List<YOLPApiItemData> getGeoList()
	{
		return mGeoList;
	}
}
