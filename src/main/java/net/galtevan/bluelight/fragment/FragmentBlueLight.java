/*
 * Shows and edits the blue light settings: it sets its controls from SharedPreferences, writes the
 * user's choices back and tells the rest of the app about each change by broadcasting an action
 * string from the application context. The preferences, the context and the two brightness views
 * live in statics, so the nested BrightnessResetReceiver and the brightness observers can reach
 * them without this instance. onCreate registers the fragment with both observers, onCreateView
 * finds the views and attaches one shared click, long-click and seek-bar listener to them, and
 * onResume refreshes every control from storage. Every entry point calls ensureInitialized first,
 * since the statics may still be null.
 */
package net.galtevan.bluelight.fragment;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.util.Locale;

import net.galtevan.bluelight.R;
import net.galtevan.bluelight.classes.BlueLightApplication;
import net.galtevan.bluelight.classes.ScreenBrightnessModeObserver;
import net.galtevan.bluelight.classes.ScreenBrightnessObserver;
import net.galtevan.bluelight.listeners.BrightnessListener;
import net.galtevan.bluelight.listeners.BrightnessModeListener;
import net.galtevan.bluelight.listeners.ToggleState;
import net.galtevan.bluelight.prefs.PrefKeys;
import net.galtevan.bluelight.util.Logger;
import net.galtevan.bluelight.util.ThemeResources;

/**
 * Blue light screen: filter toggle, the eight colour modes with their opacity, the schedule and
 * its five slots, the notification icon option and the system brightness.
 */
public class FragmentBlueLight extends Fragment implements BrightnessListener, BrightnessModeListener {

    /**
     * Static so BrightnessResetReceiver and the static helpers can use them without an instance;
     * filled lazily by ensureInitialized.
     */
    private static Context appContext;
    /**
     * Holds one alpha per colour mode under "PREF_COLOR_MODE_ALPHA_VALUE" plus the mode index, and
     * four keys per schedule slot taken from the PrefKeys arrays at the slot's index.
     */
    private static SharedPreferences preferences;

    /**
     * Supplied through setBrightnessPermissionChecker.
     */
    private static ToggleState brightnessPermissionChecker;
    /**
     * Static so the receiver and the observers can move them; hold the views from the latest
     * onCreateView until onDestroyView.
     */
    private static SeekBar brightnessSeekBar;
    private static ToggleButton autoBrightnessToggle;

    private ToggleButton filterToggle;
    private ToggleButton scheduleToggle;
    private ToggleButton notificationIconToggle;
    private SeekBar alphaSeekBar;
    /**
     * Array index is the colour mode number, the same number stored as
     * PREF_COLOR_MODE_CHECKED_INDEX and passed to ThemeResources.getModeIcon; the lengths 8 and 5
     * must match the id arrays in findViews.
     */
    private ImageView[] modeIcons = new ImageView[8];
    private ImageView[] scheduleIcons = new ImageView[5];
    private TextView[] scheduleTimes = new TextView[5];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("FragmentBlueLight", "onCreate");
        // Registration happens in onCreate, so callbacks can arrive while no view exists;
        // showSystemBrightness covers that with its null check.
        ScreenBrightnessObserver.setBrightnessListener(this);
        ScreenBrightnessModeObserver.setBrightnessModeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log("FragmentBlueLight", "onCreateView");

        View v = inflater.inflate(R.layout.fragment_blue_light, container, false);

        ensureInitialized();

        findViews(v);

        setEvents();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("FragmentBlueLight", "onResume");

        // Refreshing in onResume rather than onCreateView also picks up preference and brightness
        // changes made while the screen was not in front.
        initView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so the statics stop pointing at views of a destroyed layout;
        // showSystemBrightness then does nothing until the next onCreateView sets them again.
        brightnessSeekBar = null;
        autoBrightnessToggle = null;
    }

    /**
     * Brings every control in line with the stored preferences and the system brightness.
     */
    private void initView() {
        ensureInitialized();

        // A key that was never written reads as false, so on a first launch all three toggles
        // start off.
        filterToggle.setChecked(preferences.getBoolean("PREF_ENABLE_BLUE_LIGHT_FILTER", false));
        scheduleToggle.setChecked(preferences.getBoolean("PREF_ENABLE_BLUE_LIGHT_SCHEDULE", false));
        notificationIconToggle.setChecked(preferences.getBoolean("PREF_ENABLE_NOTIFICATION_ICON", false));

        for (int i = 0; i < modeIcons.length; i++) {
            modeIcons[i].setImageDrawable(ThemeResources.getModeIcon(appContext, i));
        }
        showCheckedMode();

        for (int i = 0; i < scheduleIcons.length; i++) {
            showScheduleSlot(i);
        }

        showSystemBrightness();
    }

    /**
     * Marks the chosen mode and moves the opacity bar to that mode's stored alpha.
     */
    private void showCheckedMode() {
        // Example: with index 3 stored, icon 3 is drawn at full alpha, the other seven at 0.3, and
        // the bar moves to PREF_COLOR_MODE_ALPHA_VALUE3, or to 34 when that mode has no stored
        // value.
        int index = preferences.getInt("PREF_COLOR_MODE_CHECKED_INDEX", 0);
        for (int i = 0; i < modeIcons.length; i++) {
            modeIcons[i].setAlpha(i == index ? 1f : 0.3f);
        }
        alphaSeekBar.setProgress(preferences.getInt("PREF_COLOR_MODE_ALPHA_VALUE" + index, 34));
    }

    /**
     * An empty slot shows the add icon; a set one its mode's icon and its times.
     */
    private void showScheduleSlot(int slot) {
        // A missing mode key is what marks a slot as empty; the long-click listener empties a slot
        // by removing it. The mode is stored as the decimal string of its index (saveScheduleSlot
        // writes String.valueOf), which is why the other branch parses it.
        String mode = preferences.getString(PrefKeys.scheduleModeKeys[slot], null);
        if (mode == null) {
            scheduleIcons[slot].setImageDrawable(ThemeResources.getModeIcon(appContext, 255));
            scheduleTimes[slot].setText(R.string.str_schedule_empty);
        } else {
            scheduleIcons[slot].setImageDrawable(ThemeResources.getModeIcon(appContext, Integer.parseInt(mode)));
            scheduleTimes[slot].setText(preferences.getString(PrefKeys.scheduleStartTimeKeys[slot], null)
                    + " - " + preferences.getString(PrefKeys.scheduleEndTimeKeys[slot], null));
        }
    }

    /**
     * Static so the receiver and the observers can call it; skipped until a view has been created.
     */
    private static void showSystemBrightness() {
        if (brightnessSeekBar != null) {
            ContentResolver resolver = appContext.getContentResolver();
            // The bar's current position is the fallback, so if the setting is missing the bar
            // stays where it is.
            brightnessSeekBar.setProgress(Settings.System.getInt(resolver,
                    Settings.System.SCREEN_BRIGHTNESS, brightnessSeekBar.getProgress()));
            // A missing mode setting counts as manual, so the toggle is checked only when the
            // stored mode equals SCREEN_BRIGHTNESS_MODE_AUTOMATIC.
            autoBrightnessToggle.setChecked(Settings.System.getInt(resolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                    == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        }
    }

    /**
     * The observers call in on a binder thread, so the controls are moved on the main thread.
     */
    @Override
    public void onBrightnessChanged() {
        // Posting to the main looper keeps the main thread the only one that touches the static
        // views.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showSystemBrightness();
            }
        });
    }

    @Override
    public void onBrightnessModeChanged() {
        // showSystemBrightness reads the level and the mode together, so a mode change can take
        // the same path as a level change.
        onBrightnessChanged();
    }

    /**
     * Puts the brightness controls back to the system's values when the write-settings dialog is
     * refused.
     */
    public static class BrightnessResetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("FragmentBlueLight", "BrightnessResetReceiver action : " + intent.getAction());

            // The receiver can run before any fragment code has filled the statics, and
            // showSystemBrightness needs appContext.
            ensureInitialized();

            // Any other action that reaches the receiver is only logged.
            if ("bluelight.intent.action.ACTION_RESET_VALUE_BRIGHTNESS".equals(intent.getAction())) {
                showSystemBrightness();
            }
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.log("FragmentBlueLight", "onClick");
            ensureInitialized();

            switch (v.getId()) {
                case R.id.tb_blue_light_filter_enable:
                    // The filter and the schedule exclude each other in the service.
                    sendBroadcast("bluelight.intent.action.ACTION_ENABLE_BLUE_LIGHT_FILTER");
                    // The ToggleButton has already flipped when the click listener runs, so
                    // isChecked is the new state. Turning one toggle off never turns the other on.
                    if (filterToggle.isChecked()) {
                        scheduleToggle.setChecked(false);
                    }
                    break;

                case R.id.tb_blue_light_schedule_enable:
                    sendBroadcast("bluelight.intent.action.ACTION_ENABLE_BLUE_LIGHT_SCHEDULE");
                    if (scheduleToggle.isChecked()) {
                        filterToggle.setChecked(false);
                    }
                    break;

                case R.id.tb_notification_icon_enable:
                    sendBroadcast("bluelight.intent.action.ACTION_ENABLE_NOTIFICATION_ICON");
                    break;

                case R.id.tb_brightness_auto:
                    // Writes only when the checker returns true; otherwise the setting is left
                    // unchanged.
                    if (brightnessPermissionChecker.checkWriteSettingsPermission()) {
                        Settings.System.putInt(appContext.getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS_MODE, autoBrightnessToggle.isChecked()
                                        ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                                        : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    }
                    break;

                // Mode and schedule icons have no fixed case, so the clicked view is matched by
                // identity against both arrays; a view that is in neither does nothing.
                default:
                    for (int i = 0; i < modeIcons.length; i++) {
                        if (v == modeIcons[i]) {
                            selectColorMode(i);
                        }
                    }
                    for (int i = 0; i < scheduleIcons.length; i++) {
                        if (v == scheduleIcons[i]) {
                            showScheduleModeDialog(i);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Empties a schedule slot.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Logger.log("FragmentBlueLight", "onLongClick");
            ensureInitialized();

            // Returning true consumes the long press, so the click listener does not also open the
            // slot dialog. Long-pressing a slot that is already empty only removes absent keys.
            for (int i = 0; i < scheduleIcons.length; i++) {
                if (v == scheduleIcons[i]) {
                    // All four keys go, not only the mode, so an emptied slot keeps no old times
                    // or over flag.
                    preferences.edit()
                            .remove(PrefKeys.scheduleModeKeys[i])
                            .remove(PrefKeys.scheduleStartTimeKeys[i])
                            .remove(PrefKeys.scheduleEndTimeKeys[i])
                            .remove(PrefKeys.scheduleOverTimeFlagKeys[i])
                            .apply();
                    showScheduleSlot(i);
                }
            }
            return true;
        }
    };

    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Skipping changes that did not come from the user stops the setProgress calls in
            // showCheckedMode and showSystemBrightness from writing back the values they just
            // read.
            if (!fromUser) {
                return;
            }
            ensureInitialized();
            // Any other bar must be the brightness bar, the only other SeekBar given this listener
            // in setEvents.
            if (seekBar == alphaSeekBar) {
                int index = preferences.getInt("PREF_COLOR_MODE_CHECKED_INDEX", 0);
                // Opacity is stored per mode: with mode 1 checked and the bar dragged to 120,
                // PREF_COLOR_MODE_ALPHA_VALUE1 becomes 120 and the other modes keep their values.
                // A broadcast goes out for every progress step of the drag.
                preferences.edit().putInt("PREF_COLOR_MODE_ALPHA_VALUE" + index, progress).apply();
                sendBroadcast("bluelight.intent.action.ACTION_CHANGE_VALUE_BLUE_LIGHT_SCROLLED");
            } else if (brightnessPermissionChecker.checkWriteSettingsPermission()) {
                // Progress is written unchanged, so a bar at 200 stores 200 as SCREEN_BRIGHTNESS.
                Settings.System.putInt(appContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Choosing a mode turns the filter on in the service, which also ends the schedule.
     */
    private void selectColorMode(int index) {
        // apply updates the in-memory preferences at once, so anything in this process that reads
        // them after the broadcast sees the new index.
        preferences.edit().putInt("PREF_COLOR_MODE_CHECKED_INDEX", index).apply();
        sendBroadcast("bluelight.intent.action.ACTION_CHANGE_VALUE_BLUE_LIGHT_MODE_CHECKED");
        // Also moves the opacity bar to the newly chosen mode's own stored alpha.
        showCheckedMode();
        // setChecked does not trigger the click listener, so these two calls only change what the
        // toggles show and send no broadcasts.
        filterToggle.setChecked(true);
        scheduleToggle.setChecked(false);
    }

    /**
     * A slot is set in three steps: its colour mode, its start time, then its end time.
     */
    private void showScheduleModeDialog(final int slot) {
        // Each dialog opens the next one from its callback, so nothing is saved unless an end time
        // is set; dismissing any step leaves the slot as it was. The clicked list position is used
        // as the mode index, the first picker starts at 00:00 and the second starts at the chosen
        // start time, both in 24-hour form.
        new AlertDialog.Builder(getActivity())
                .setItems(R.array.color_mode_names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int mode) {
                        new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                            public void onTimeSet(TimePicker view, int hour, int minute) {
                                final String startTime = formatTime(hour, minute);
                                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                                    public void onTimeSet(TimePicker view, int hour, int minute) {
                                        saveScheduleSlot(slot, mode, startTime, formatTime(hour, minute));
                                    }
                                }, hour, minute, true).show();
                            }
                        }, 0, 0, true).show();
                    }
                })
                .show();
    }

    private static String formatTime(int hour, int minute) {
        // Zero padding makes the strings sort like clock times, for example "09:05" before
        // "21:30", which the compareTo in saveScheduleSlot depends on. Locale.US keeps the digits
        // ASCII.
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    /**
     * The over flag marks a slot that wraps past midnight: its end comes before its start.
     */
    private void saveScheduleSlot(int slot, int mode, String startTime, String endTime) {
        preferences.edit()
                .putString(PrefKeys.scheduleModeKeys[slot], String.valueOf(mode))
                .putString(PrefKeys.scheduleStartTimeKeys[slot], startTime)
                .putString(PrefKeys.scheduleEndTimeKeys[slot], endTime)
                .putBoolean(PrefKeys.scheduleOverTimeFlagKeys[slot], endTime.compareTo(startTime) < 0)
                .apply();
        showScheduleSlot(slot);
    }

    private static void sendBroadcast(String action) {
        Logger.log("FragmentBlueLight", "sendBroadcast : " + action);
        Intent intent = new Intent();
        intent.setAction(action);
        // Only an action is set on the intent, and it is sent from the application context, so it
        // works whether or not an activity is attached.
        appContext.sendBroadcast(intent);
    }

    /**
     * Each entry point calls this before using the statics; the context comes first because
     * preferences are opened from it, and set values are never replaced.
     */
    private static void ensureInitialized() {
        if (appContext == null) {
            appContext = BlueLightApplication.getAppContext();
        }
        if (preferences == null) {
            preferences =
                    appContext.getSharedPreferences("E2ST_BLUE_LIGHT_FREE", Context.MODE_PRIVATE);
        }
    }

    /**
     * The stored checker's checkWriteSettingsPermission result decides whether brightness level
     * and mode changes are written to Settings.System.
     */
    public static void setBrightnessPermissionChecker(ToggleState toggleState) {
        brightnessPermissionChecker = toggleState;
    }

    private void findViews(View rootView) {
        filterToggle = (ToggleButton) rootView.findViewById(R.id.tb_blue_light_filter_enable);
        scheduleToggle = (ToggleButton) rootView.findViewById(R.id.tb_blue_light_schedule_enable);
        notificationIconToggle = (ToggleButton) rootView.findViewById(R.id.tb_notification_icon_enable);
        alphaSeekBar = (SeekBar) rootView.findViewById(R.id.sb_color_mode_alpha);
        // These two go into statics, so the most recently created view wins and onDestroyView
        // clears them.
        brightnessSeekBar = (SeekBar) rootView.findViewById(R.id.sb_brightness);
        autoBrightnessToggle = (ToggleButton) rootView.findViewById(R.id.tb_brightness_auto);

        int[] modeIds = {R.id.iv_color_mode_0, R.id.iv_color_mode_1, R.id.iv_color_mode_2, R.id.iv_color_mode_3,
                R.id.iv_color_mode_4, R.id.iv_color_mode_5, R.id.iv_color_mode_6, R.id.iv_color_mode_7};
        for (int i = 0; i < modeIds.length; i++) {
            modeIcons[i] = (ImageView) rootView.findViewById(modeIds[i]);
        }
        int[] scheduleIds = {R.id.iv_schedule_mode_0, R.id.iv_schedule_mode_1, R.id.iv_schedule_mode_2,
                R.id.iv_schedule_mode_3, R.id.iv_schedule_mode_4};
        int[] timeIds = {R.id.tv_schedule_time_0, R.id.tv_schedule_time_1, R.id.tv_schedule_time_2,
                R.id.tv_schedule_time_3, R.id.tv_schedule_time_4};
        for (int i = 0; i < scheduleIds.length; i++) {
            scheduleIcons[i] = (ImageView) rootView.findViewById(scheduleIds[i]);
            scheduleTimes[i] = (TextView) rootView.findViewById(timeIds[i]);
        }
    }

    /**
     * Must run after findViews, because every control and array entry is dereferenced here.
     */
    private void setEvents() {
        filterToggle.setOnClickListener(clickListener);
        scheduleToggle.setOnClickListener(clickListener);
        notificationIconToggle.setOnClickListener(clickListener);
        autoBrightnessToggle.setOnClickListener(clickListener);
        alphaSeekBar.setOnSeekBarChangeListener(seekBarListener);
        brightnessSeekBar.setOnSeekBarChangeListener(seekBarListener);
        for (ImageView modeIcon : modeIcons) {
            modeIcon.setOnClickListener(clickListener);
        }
        for (ImageView scheduleIcon : scheduleIcons) {
            scheduleIcon.setOnClickListener(clickListener);
            scheduleIcon.setOnLongClickListener(longClickListener);
        }
    }
}
