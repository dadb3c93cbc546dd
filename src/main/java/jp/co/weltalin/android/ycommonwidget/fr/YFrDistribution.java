/*
 * Supplies fixed parameters for the distribution build: type DISTRI, its FR tag and the two app
 * ids, each getter returning one constant.
 */
package jp.co.weltalin.android.ycommonwidget.fr;

/**
 * 配布用アプリのFRタグ、appid、アシストアプリ用のappidをもつ。
 */
public class YFrDistribution extends YFrParamsAbstract {

    public static final String FR_TYPE = FR_TYPE_DISTRI;
    private static final String APPID_COMMON = "YOUR_APP_ID";
    private static final String APPID_ASSIST = "YOUR_APP_ID";
    /**
     * YFr.getFr falls back to this when nothing is stored, and YFr.setFr(Context) records it on
     * the first run.
     */
    public static final String FR_NAME = "yjwgt-bcolle-02";
    
    @Override
    public String getFr() {
        return FR_NAME;
    }

    @Override
    public String getType() {
        return FR_TYPE;
    }

    @Override
    public String getAppId() {
        return APPID_COMMON;
    }

    @Override
    public String getAssistAppId() {
        return APPID_ASSIST;
    }
}
