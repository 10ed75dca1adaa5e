package net.galtevan.bluelight.listeners;

/**
 * Reports whether a toggle is enabled and whether it is active.
 */
public interface ToggleState {

    boolean isEnabled();

    boolean isActive();
}
