/*
 * Callback telling a listener that screen brightness changed.
 */
package net.galtevan.bluelight.listeners;

public interface BrightnessListener {
    public void onBrightnessChanged();
}
