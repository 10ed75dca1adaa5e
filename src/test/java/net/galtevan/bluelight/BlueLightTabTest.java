/*
 * Robolectric tests of the blue light tab, run through AppHost with the overlay permission
 * granted. Each test taps controls as a user would, then checks the stored preferences, the colour
 * the overlay draws, the posted notification or the system brightness settings. The @Before method
 * launches a fresh AppHost, which resets the app's statics, so every test starts from default
 * preferences. modeColor rebuilds expected colours from resources and an alpha, so expected and
 * drawn ARGB strings can be compared exactly.
 */
package net.galtevan.bluelight;

import static net.galtevan.bluelight.AppHost.drawColor;
import static net.galtevan.bluelight.AppHost.overlayDrawing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.app.AppOpsManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import net.galtevan.bluelight.prefs.PrefKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BlueLightTabTest {

    private AppHost host;

    @Before
    public void launch() {
        host = AppHost.launch(true);
    }

    /**
     * Only modes 0 to 3 are mapped; a higher mode throws ArrayIndexOutOfBoundsException. The
     * resource colour's RGB is kept and its alpha is replaced, so modeColor(3, 34) is
     * color_mode_angry at alpha 34.
     */
    private int modeColor(int mode, int alpha) {
        int color = host.app.getResources().getColor(new int[]{R.color.color_mode_base, R.color.color_mode_work,
                R.color.color_mode_cure, R.color.color_mode_angry}[mode]);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    @Test
    public void filterToggleTurnsTheOverlayOnAndOff() {
        host.click(R.id.tb_blue_light_filter_enable);
        assertTrue(host.prefs().getBoolean("PREF_ENABLE_BLUE_LIGHT_FILTER", false));
        // 34 is the alpha FragmentBlueLight falls back to when no value is stored for the mode.
        assertEquals(drawColor(modeColor(0, 34)), overlayDrawing());

        host.click(R.id.tb_blue_light_filter_enable);
        assertFalse(host.prefs().getBoolean("PREF_ENABLE_BLUE_LIGHT_FILTER", true));
        assertEquals("", overlayDrawing());
    }

    @Test
    public void choosingAModeTintsTheScreenAndShowsInTheNotification() {
        host.click(R.id.iv_color_mode_3);
        assertEquals(3, host.prefs().getInt("PREF_COLOR_MODE_CHECKED_INDEX", 0));
        assertTrue(((ToggleButton) host.view(R.id.tb_blue_light_filter_enable)).isChecked());
        assertEquals(drawColor(modeColor(3, 34)), overlayDrawing());
        ImageView checked = (ImageView) host.notificationView().findViewById(R.id.iv_notification_checked_color_mode);
        // Assumes the mode drawables have consecutive resource ids starting at ic_color_mode_base.
        assertEquals(R.drawable.ic_color_mode_base + 3, shadowOf(checked.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void opacityIsStoredPerModeAndRedrawn() {
        host.click(R.id.iv_color_mode_1);
        SeekBar alpha = host.view(R.id.sb_color_mode_alpha);
        // Calls the listener directly with fromUser true, because a plain setProgress is reported
        // as not coming from the user and would be ignored.
        shadowOf(alpha).getOnSeekBarChangeListener().onProgressChanged(alpha, 120, true);
        AppHost.idle();
        assertEquals(120, host.prefs().getInt("PREF_COLOR_MODE_ALPHA_VALUE1", 0));
        assertEquals(drawColor(modeColor(1, 120)), overlayDrawing());

        host.click(R.id.iv_color_mode_2);
        // Mode 2 never had its opacity set, so the bar goes back to the default 34.
        assertEquals(34, alpha.getProgress());
    }

    private static String minutesFromNow(int minutes) {
        // Wraps at midnight: at 00:30, minus 60 minutes gives "23:30".
        return new SimpleDateFormat("HH:mm", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() + minutes * 60000L));
    }

    /**
     * Sets a slot as the user does: tap it, pick the mode, then the start and the end time.
     */
    private void setSlot(int slot, int mode, String start, String end) {
        // Only slots 0 and 1 are mapped.
        host.click(new int[]{R.id.iv_schedule_mode_0, R.id.iv_schedule_mode_1}[slot]);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode);
        for (String time : new String[]{start, end}) {
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // Expects "HH:mm": the hour is characters 0 and 1, the minute starts at character 3.
            picker.updateTime(Integer.parseInt(time.substring(0, 2)), Integer.parseInt(time.substring(3)));
            // The positive button fires the time-set callback; in the second pass the latest
            // dialog is the end-time picker that the first callback opened.
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.idle();
        }
    }

    @Test
    public void scheduleTintsOnlyInsideASlot() {
        // A slot that wraps past midnight and holds the current time, one later today that doesn't.
        String hourAgo = minutesFromNow(-60), twoHoursAgo = minutesFromNow(-120);
        String inAnHour = minutesFromNow(60), inTwoHours = minutesFromNow(120);
        setSlot(0, 3, hourAgo, twoHoursAgo);
        setSlot(1, 2, inAnHour, inTwoHours);
        assertEquals("3", host.prefs().getString(PrefKeys.scheduleModeKeys[0], null));
        assertEquals(hourAgo, host.prefs().getString(PrefKeys.scheduleStartTimeKeys[0], null));
        // Uses the same string comparison as saveScheduleSlot, so the check holds at any hour: at
        // 01:30, hourAgo is "00:30" and twoHoursAgo is "23:30", which sorts later, so the flag is
        // false.
        assertEquals(twoHoursAgo.compareTo(hourAgo) < 0,
                host.prefs().getBoolean(PrefKeys.scheduleOverTimeFlagKeys[0], false));
        assertEquals(inAnHour + " - " + inTwoHours,
                ((TextView) host.view(R.id.tv_schedule_time_1)).getText().toString());

        host.click(R.id.tb_blue_light_schedule_enable);
        // Runs main-looper work scheduled up to 1.1 seconds ahead, not only what is due now,
        // before the overlay is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(drawColor(modeColor(3, 34)), overlayDrawing());
        // While the schedule is on, the notification uses the schedule layout.
        assertEquals(R.layout.notification_schedule_mode, host.notification().contentView.getLayoutId());

        // Emptied by a long press, the only slot left is later today: the screen clears.
        host.view(R.id.iv_schedule_mode_0).performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(null, host.prefs().getString(PrefKeys.scheduleModeKeys[0], null));
        assertEquals("", overlayDrawing());

        // The same slot holding the current time again tints the screen again.
        setSlot(0, 3, hourAgo, twoHoursAgo);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(drawColor(modeColor(3, 34)), overlayDrawing());

        // The second click turns the schedule off again.
        host.click(R.id.tb_blue_light_schedule_enable);
        assertFalse(host.prefs().getBoolean("PREF_ENABLE_BLUE_LIGHT_SCHEDULE", true));
    }

    @Test
    public void notificationIconOptionRaisesThePriority() {
        // The option starts off after a fresh launch.
        assertEquals(Notification.PRIORITY_MIN, host.notification().priority);
        host.click(R.id.tb_notification_icon_enable);
        assertTrue(host.prefs().getBoolean("PREF_ENABLE_NOTIFICATION_ICON", false));
        assertEquals(Notification.PRIORITY_DEFAULT, host.notification().priority);
    }

    @Test
    public void brightnessControlsWriteAndFollowTheSystemSettings() {
        SeekBar brightness = host.view(R.id.sb_brightness);
        // With the permission checker allowing it, the call with fromUser true writes 200 straight
        // into Settings.System.
        shadowOf(brightness).getOnSeekBarChangeListener().onProgressChanged(brightness, 200, true);
        assertEquals(200, Settings.System.getInt(host.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        host.click(R.id.tb_brightness_auto);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(
                host.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0));

        // Changed elsewhere: the observers move the controls.
        Settings.System.putInt(host.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 40);
        Settings.System.putInt(host.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        // Runs the main-thread posts from onBrightnessChanged that move the bar and the toggle.
        AppHost.idle();
        assertEquals(40, brightness.getProgress());
        assertFalse(((ToggleButton) host.view(R.id.tb_brightness_auto)).isChecked());
    }

    @Test
    public void refusingWriteSettingsPutsTheBrightnessBack() {
        Settings.System.putInt(host.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 90);
        AppHost.idle();
        // Setting the op to MODE_ERRORED refuses write-settings access, so the brightness change
        // below brings up the permission dialog instead of writing.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        SeekBar brightness = host.view(R.id.sb_brightness);
        // The bar is moved first, so that its return to 90 shows the controls were reset.
        brightness.setProgress(10);
        shadowOf(brightness).getOnSeekBarChangeListener().onProgressChanged(brightness, 10, true);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.str_permission_write_settings_title), shadowOf(dialog).getTitle());
        // After the refusal, the setting still holds 90, and the bar reads 90 again because
        // showSystemBrightness reread it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertEquals(90, Settings.System.getInt(host.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals(90, brightness.getProgress());
    }
}
