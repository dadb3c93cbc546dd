package jp.co.weltalin.android.ycommonwidget.common;

import java.util.ArrayList;

/**
 * YOLPApiData
 * Yahoo! APIs search result holding class (array list format)
 */
public class YOLPApiData  extends ArrayList<YOLPApiItemData> {

    /**
     * ArrayList is Serializable, so the subclass keeps its own version id. total is parsed
     * separately from the items and may differ from size().
     */
    private static final long serialVersionUID = 1L;
    /**
     * total Search results
     */
    public int total = 0;
}
