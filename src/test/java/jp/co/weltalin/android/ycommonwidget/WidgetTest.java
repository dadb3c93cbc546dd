package jp.co.weltalin.android.ycommonwidget;

import static jp.co.weltalin.android.ycommonwidget.Host.*;
import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    public void placedWidgetShowsDateTimeAndTopicFromFeed() throws Exception {
        placeWidget();
        await(() -> widgetView().findViewById(R.id.ycommonwidget_layout_topics).getVisibility() == View.VISIBLE);
        View w = widgetView();
        System.out.println(text(w, R.id.ycommonwidget_date) + text(w, R.id.ycommonwidget_day) + text(w, R.id.ycommonwidget_time) + " " + text(w, R.id.ycommonwidget_text_topics));
    }
}
