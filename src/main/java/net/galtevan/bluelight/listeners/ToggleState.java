package net.galtevan.bluelight.listeners;

/**
 * Permission checks that a screen asks before it acts. Each returns whether the permission is
 * granted, and a check that returns false may already have opened a permission dialog.
 */
public interface ToggleState {

    boolean checkWriteSettingsPermission();

    boolean checkCameraPermission();
}
