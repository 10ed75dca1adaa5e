/*
 * Callback telling a listener that automatic brightness mode changed.
 */
package net.galtevan.bluelight.listeners;

public interface BrightnessModeListener {
    public void onBrightnessModeChanged();
}
