/*
 * Runs the app under Robolectric as a test that prints what it shows. AppHost launches the main
 * activity, and the test reads the titles of the main tab bar, then prints the activity's whole
 * view tree and the service's notification as text.
 */
package net.galtevan.bluelight;

import android.support.design.widget.TabLayout;

import net.galtevan.bluelight.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: `mvn -q test -Dtest=Start`. Launches it as the launcher does, with the overlay
 * permission granted, and prints the main screen and the service's notification.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        AppHost host = AppHost.launch(true);
        MainActivity activity = host.activity;
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tl_main_tab_layout);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Each tab adds one bracketed title, so tabs titled A and B give " [A] [B]"; with no
            // tabs the heading ends bare.
            titles.append(" [").append(tabs.getTabAt(i).getText()).append(']');
        }
        System.out.println("== Main screen, tabs:" + titles);
        System.out.println(AppHost.describe(activity.getWindow().getDecorView()));
        System.out.println("== Notification (service " + (host.service != null ? "running" : "not started") + ")");
        // When there is no notification this prints "none", and notificationView is never called.
        System.out.println(host.notification() == null ? "none" : AppHost.describe(host.notificationView()));
    }
}
