/*
 * Declares the four getters that each build variant supplies and the type constants that YFr
 * compares getType against; only PREIN and DISTRI are tested by name there.
 */
package jp.co.weltalin.android.ycommonwidget.fr;

public abstract class YFrParamsAbstract {

    public static final String FR_TYPE_PREIN = "PREIN";     /** プリインストールアプリ */
    public static final String FR_TYPE_DISTRI = "DISTRI";     /** 配布用アプリ */
    public static final String FR_TYPE_BUNDLE = "BUNDLE";   /** バンドルアプリ */
    public static final String FR_TYPE_OTHER = "OTHER";     /** その他のアプリ */

    abstract public String getFr();
    abstract public String getType();
    abstract public String getAppId();
    abstract public String getAssistAppId();
}
