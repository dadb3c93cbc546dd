/*
 * Activity with no visible UI that turns a query extra into a search results URL, opens it in a
 * browser, saves the query to history and then finishes. A fresh launch and a new intent to a
 * running instance both go through startBrowse.
 */
package jp.co.weltalin.android.ycommonwidget;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.weltalin.android.ycommonwidget.search.BrowseableIntent;
import jp.co.weltalin.android.ycommonwidget.search.SearchActivity;

public class YCommonWidgetSearchInvisibleActivity extends SearchActivity
{
    public static final String EXTRA_SEARCH_QUERY = "jp.co.weltalin.android.ycommonwidget.EXTRA_SEARCH_QUERY";

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        Intent intent = getIntent();
        String query = intent.getStringExtra(EXTRA_SEARCH_QUERY);

        startBrowse(query);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);
        String query = intent.getStringExtra(EXTRA_SEARCH_QUERY);
        startBrowse(query);
    }

    @Override
	public void setContentView(int layoutResID)
	{
		// Ignores the given id, so the inherited setup always inflates the invisible layout.
		super.setContentView(R.layout.ycommonwidget_search_invisible);
	}

	private void startBrowse(String query)
	{
        // A null or empty query opens nothing, but the activity still finishes below.
        if(!TextUtils.isEmpty(query))
        {
            query = query.trim();
            String encodedQuery = "";
            try
            {
            	// Example: the trimmed query cat food is encoded as cat+food.
            	encodedQuery = URLEncoder.encode(query, "UTF-8");
            }catch(UnsupportedEncodingException e)
            {
            	// なにもしない
            }

            String fr = getFr();
            String url = "http://search.weltalin.co.jp/search?fr=" + fr + "&ei=UTF-8&p=" + encodedQuery;

            String extraParam = getBrowseExtraParameter();
            // The subclass's extra parameters are appended as given, so any encoding they need
            // must already be applied.
            if(!TextUtils.isEmpty(extraParam))
            {
                url += "&" + extraParam;
            }

	        BrowseableIntent bi = new BrowseableIntent(this, url);
	        // When the inherited package name is set, the browse intent is directed to that
	        // package.
	        if(mWidgetPackageName != null)
	        {
	        	bi.setPackageName(mWidgetPackageName);
	        }
	        startActivity(bi.createIntent());
	        searchQueryList.saveToHistory(query);
		}

        // The guard avoids calling finish a second time when the activity is already finishing.
        if(!isFinishing())
        {
        	finish();
        }
	}
}
