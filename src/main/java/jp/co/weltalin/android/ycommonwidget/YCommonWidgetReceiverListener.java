/*
 * Declares four callbacks for media, time-tick, configuration and screen-off events.
 */
package jp.co.weltalin.android.ycommonwidget;

public interface YCommonWidgetReceiverListener
{
    void onMediaChanged();

    void onTimeTick();

    void onConfigurationChanged();

    void onScreenOff();
}
