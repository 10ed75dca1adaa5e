/*
 * Checks the buttons of the service's notification under Robolectric, each test starting from a
 * host launched with overlay permission. A test clicks views of the notification's remote layout
 * through the host. It then reads back the stored preferences, the layout id in use, the drawable
 * resources of the icons and what the overlay draws. The notification swaps between the normal,
 * color-mode, schedule and quick-app layouts, and the tests walk those switches and their back
 * controls.
 */
package net.galtevan.bluelight;

import static net.galtevan.bluelight.AppHost.drawColor;
import static net.galtevan.bluelight.AppHost.overlayDrawing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import net.galtevan.bluelight.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private AppHost host;

    @Before
    public void launch() {
        host = AppHost.launch(true);
    }

    /**
     * Layout id of the notification as it is currently posted; it changes whenever a button
     * switches mode.
     */
    private int layout() {
        return host.notification().contentView.getLayoutId();
    }

    /**
     * Reads the resource id that an icon inside the notification was created from.
     */
    private int icon(int imageViewId) {
        return shadowOf(((ImageView) host.notificationView().findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void filterButtonTurnsTheFilterOnAndOff() {
        // overlayDrawing is an empty string while the overlay draws nothing, so emptiness is how
        // the off state is detected.
        assertEquals("", overlayDrawing());
        // One click turns the filter on: the preference is true, the icon is the on drawable, and
        // the overlay draws something.
        host.clickNotification(R.id.rl_notification_blue_light_enable);
        assertTrue(host.prefs().getBoolean("PREF_ENABLE_BLUE_LIGHT_FILTER", false));
        assertEquals(R.drawable.icon_notification_blue_light_on, icon(R.id.iv_notification_blue_light_enable_icon));
        assertFalse(overlayDrawing().isEmpty());

        host.clickNotification(R.id.rl_notification_blue_light_enable);
        assertFalse(host.prefs().getBoolean("PREF_ENABLE_BLUE_LIGHT_FILTER", true));
        assertEquals(R.drawable.icon_notification_blue_light_off, icon(R.id.iv_notification_blue_light_enable_icon));
        assertEquals("", overlayDrawing());
    }

    @Test
    public void colourPickerSelectsAModeAndBackReturns() {
        // Opening the color picker swaps the whole notification layout, and its back button
        // restores the normal one.
        host.clickNotification(R.id.rl_notification_change_color_mode);
        assertEquals(R.layout.notification_color_mode, layout());
        host.clickNotification(R.id.iv_notification_color_mode_back);
        assertEquals(R.layout.notification_normal_mode, layout());

        host.clickNotification(R.id.rl_notification_change_color_mode);
        // Cure is index 2: choosing it stores 2, returns to the normal layout and shows the icon
        // at ic_color_mode_base + 2, which assumes the mode icons have consecutive resource ids.
        host.clickNotification(R.id.iv_cure);
        assertEquals(2, host.prefs().getInt("PREF_COLOR_MODE_CHECKED_INDEX", 0));
        assertEquals(R.layout.notification_normal_mode, layout());
        assertEquals(R.drawable.ic_color_mode_base + 2, icon(R.id.iv_notification_checked_color_mode));
        // The expected overlay is the cure color's red, green and blue with alpha 34, passed
        // through drawColor so it has the same form as overlayDrawing.
        int cure = host.app.getResources().getColor(R.color.color_mode_cure);
        assertEquals(drawColor(Color.argb(34, Color.red(cure), Color.green(cure), Color.blue(cure))), overlayDrawing());
    }

    @Test
    public void settingsOpensTheApp() {
        // Settings starts MainActivity from the application context, so the started activity is
        // read from the application's shadow.
        host.clickNotification(R.id.rl_notification_setting);
        assertEquals(MainActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scheduleNotificationButtons() {
        // The schedule broadcast swaps in the schedule layout with the filter shown on, and keeps
        // its quick-app button hidden while quick app is off.
        host.broadcast("bluelight.intent.action.ACTION_ENABLE_BLUE_LIGHT_SCHEDULE");
        assertEquals(R.layout.notification_schedule_mode, layout());
        assertEquals(R.drawable.icon_notification_blue_light_on, icon(R.id.iv_notification_blue_light_schedule_enable_icon));
        assertEquals(View.GONE, host.notificationView().findViewById(R.id.rl_notification_schedule_quick_app_mode).getVisibility());

        host.clickNotification(R.id.rl_notification_schedule_setting);
        assertEquals(MainActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        // After quick app is switched on by broadcast, the schedule layout's quick-app button
        // opens the quick-app layout, whose back control returns to the schedule layout, not the
        // normal one.
        host.broadcast("bluelight.intent.action.ACTION_ENABLE_QUICK_APP_ON");
        host.clickNotification(R.id.rl_notification_schedule_quick_app_mode);
        assertEquals(R.layout.notification_quick_app_mode, layout());
        host.clickNotification(R.id.rl_quick_app_mode_back);
        assertEquals(R.layout.notification_schedule_mode, layout());

        // The schedule's own enable button clears the schedule preference and shows the off icon.
        host.clickNotification(R.id.rl_notification_blue_light_schedule_enable);
        assertFalse(host.prefs().getBoolean("PREF_ENABLE_BLUE_LIGHT_SCHEDULE", true));
        assertEquals(R.drawable.icon_notification_blue_light_off, icon(R.id.iv_notification_blue_light_schedule_enable_icon));
    }

    @Test
    public void quickAppModeWithoutAppsShowsThePlaceholder() {
        // With no app in any slot the placeholder shows, and both slot 0 and the flashlight row
        // stay hidden.
        host.broadcast("bluelight.intent.action.ACTION_NOTIFICATION_CHANGE_QUICK_APP_MODE");
        View notification = host.notificationView();
        assertEquals(View.VISIBLE, notification.findViewById(R.id.rl_quick_app_empty).getVisibility());
        assertEquals(View.GONE, notification.findViewById(R.id.rl_quick_app_0).getVisibility());
        assertEquals(View.GONE, notification.findViewById(R.id.rl_quick_app_flash_light).getVisibility());
    }
}
