/*
 * An ArrayAdapter that shows each YCommonWidgetConstellationsInfo as a row with its name and
 * image, reusing recycled row views.
 */
package jp.co.weltalin.android.ycommonwidget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class YCommonWidgetConstellationsAdapter extends ArrayAdapter<YCommonWidgetConstellationsInfo> {
	private LayoutInflater inflater = null;

	/**
	 * その星座の一覧<br>
	 * Constellationは星座の意味<br>
	 *
	 */
	public YCommonWidgetConstellationsAdapter(Context context, int textViewResourceId, ArrayList<YCommonWidgetConstellationsInfo> items) {
		// getView below inflates its own row layout, so it does not use textViewResourceId.
		super(context, textViewResourceId, items);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * {@inheritDoc}
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// attachToRoot is false so that the ListView can add the row itself, while the
			// parent's layout params still apply.
			view = inflater.inflate(R.layout.ycommonwidget_constellations_adapter, parent, false);
		}

		YCommonWidgetConstellationsInfo data = getItem(position);

		TextView textView = (TextView) view.findViewById(R.id.ycommonwidget_TextViewConstellationsItem);
		if (textView != null) {
			textView.setText(data.getName());
		}

		ImageView imageView = (ImageView) view.findViewById(R.id.ycommonwidget_ImageViewConstellationsItem);
		if (imageView != null) {
			// getImage is used directly as a drawable resource ID.
			imageView.setImageResource(data.getImage());
		}

		return view;
	}

}
