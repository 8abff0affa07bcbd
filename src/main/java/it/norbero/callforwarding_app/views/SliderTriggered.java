/*
 * Callback Slider calls from onDraw once a drag crosses its threshold.
 */
package it.norbero.callforwarding_app.views;

public interface SliderTriggered {
    public abstract void onHandleTriggered();
}
