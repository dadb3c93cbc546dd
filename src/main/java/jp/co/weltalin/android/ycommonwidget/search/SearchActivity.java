/*
 * Concrete search screen. It takes the FR value and assist id from YFr and the logo URL from the
 * redirect manager. onCreate records the FR value and then wires the text watcher and search
 * button. onStart refreshes the query list each time the screen becomes visible.
 */
package jp.co.weltalin.android.ycommonwidget.search;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageButton;

import jp.co.weltalin.android.ycommonwidget.R;
import jp.co.weltalin.android.ycommonwidget.YCommonWidgetRdManager;
import jp.co.weltalin.android.ycommonwidget.fr.YFr;

public class SearchActivity extends AbsSearchActivity {

    @Override
    protected String getYTopRedirectURL() {
        String rd_url;
        String	dest_url = getString(R.string.ycommonwidget_ytop_url);

        // Wraps the top URL resource in a redirect tagged with the FUNC_SEARCH_Y function code.
        rd_url = mRdManager.getRdWebUrl(dest_url, YCommonWidgetRdManager.FUNC_SEARCH_Y);
        return rd_url;
    }

    @Override
    protected String getFr() {
        return YFr.getFr(this);
    }

    @Override
    protected String getAssistAppID() {
        return YFr.getAssistAppId();
    }

    @Override
    protected void showInfoDialog(boolean calledOnChangeQuery) {
        //なにもしない
    }

    @Override
    protected void onCreate(Bundle icicle) {
        // The base onCreate sets the layout, so the FR value and the views looked up below are
        // ready before any search runs.
        super.onCreate(icicle);

        // プリインストールまたは配布用アプリの場合はFR値を設定する
        YFr.setFr(getApplicationContext());

        //---------------
        // 基本的なリスナーなどの設定
        EditText edittext = (EditText)findViewById(R.id.ycommonwidget_search_query);
        edittext.addTextChangedListener(new SearchBoxTextWatcher());

        ImageButton searchButton = (ImageButton)findViewById(R.id.ycommonwidget_search_search_button);
        searchButton.setOnClickListener(new SearchButtonClickListener());

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each start, so the list is rebuilt after returning from the browser or settings.
        searchQueryList.setQueryList();
    }
}
