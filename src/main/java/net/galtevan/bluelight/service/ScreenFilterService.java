/*
 * Draws a full-screen translucent overlay that tints the display, and keeps a persistent
 * foreground notification whose layout doubles as a control panel. SharedPreferences hold every
 * setting; the public action methods write them, then rebuild the notification through
 * refreshNotification, which picks one of four layouts by the stored notification mode. The inner
 * ScreenView paints the tint and rereads the preferences on each draw to choose color and alpha. A
 * one-second handler loop compares the clock against five stored schedule slots and shows or hides
 * the tint as slots start and end. On destroy the service arms a repeating restart alarm, which
 * onCreate cancels.
 */
package net.galtevan.bluelight.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.galtevan.bluelight.R;
import net.galtevan.bluelight.activity.MainActivity;
import net.galtevan.bluelight.classes.BlueLightApplication;
import net.galtevan.bluelight.prefs.PrefKeys;
import net.galtevan.bluelight.util.Logger;
import net.galtevan.bluelight.util.ThemeResources;

/**
 * Clients bind through ScreenBinder and call the public methods directly on this instance; started
 * clients get START_STICKY, so the system recreates the service after killing it.
 */
public class ScreenFilterService extends Service{

    private final String logTag = "ScreenFilterService";

    /**
     * Handed to binding clients so they can reach the service object itself rather than a proxy.
     */
    private final IBinder binder = new ScreenBinder();
    /**
     * Static, so one overlay view is shared by every instance; onDestroy removes it from the
     * window and nulls it so the next creation builds a fresh one.
     */
    private static View screenView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Static and filled lazily by ensureInitializationContext; any method that reads it must call
     * that first or run after something that did.
     */
    private static SharedPreferences preferences;
    /**
     * Created with the constructing thread's looper, so the schedule runnable runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Static and public, set from BlueLightApplication when still null; PendingIntents and package
     * lookups are built against it.
     */
    public static Context appContext;
    /**
     * Holds the most recently built notification, replaced on every rebuild.
     */
    private static Notification notification;
    private NotificationManager notificationManager;

    private Runnable scheduleRunnable;
    /**
     * Cleared by stopScheduleService; the runnable checks it before reposting itself, so the next
     * tick after a stop ends the loop.
     */
    private boolean scheduleRunning = false;
    /**
     * True while the clock falls inside some slot; ScreenView reads it to choose between that
     * slot's mode and the manual color mode.
     */
    private boolean scheduleActive = false;
    /**
     * Slot 0–4 matched by the last checkSchedule; meaningful only while scheduleActive is true.
     */
    private int scheduleIndex = 0;
    /**
     * Slot whose tint was last shown, or -1 for none; comparing it with scheduleIndex makes
     * checkSchedule show the filter once per slot instead of on every tick.
     */
    private int beforeScheduleIndex = -1;

    // Notification Schedule Mode
    private Notification createScheduleModeNotification(){

        Logger.log(logTag, "createNotificationScheduleMode");

        // The schedule toggle state picks both the broadcast action and the icon, so the button
        // sends the OFF action while the schedule is on and the ON action while it is off.
        boolean enable = preferences.getBoolean("PREF_ENABLE_BLUE_LIGHT_SCHEDULE", false);
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_schedule_mode);


        Intent intentEnable = null;

        if(enable){

            intentEnable = new Intent("bluelight.intent.action.ACTION_ENABLE_BLUE_LIGHT_SCHEDULE_OFF");
        }else {

            intentEnable = new Intent("bluelight.intent.action.ACTION_ENABLE_BLUE_LIGHT_SCHEDULE_ON");
        }

        // The normal layout's filter toggle also uses request code 201, but PendingIntents with
        // equal codes still stay apart when their actions differ.
        final PendingIntent pIntentEnable = PendingIntent.getBroadcast(appContext, 201, intentEnable, 0);
        Intent intentSetting = new Intent(appContext, MainActivity.class);
        final PendingIntent pIntentSetting = PendingIntent.getActivity(appContext, 202, intentSetting, 0);

        Intent intentQuickApp = new Intent("bluelight.intent.action.ACTION_NOTIFICATION_CHANGE_QUICK_APP_MODE");
        final PendingIntent pIntentQuickApp = PendingIntent.getBroadcast(appContext, 203, intentQuickApp, 0);

        remoteViews.setOnClickPendingIntent(R.id.rl_notification_blue_light_schedule_enable, pIntentEnable);
        remoteViews.setOnClickPendingIntent(R.id.rl_notification_schedule_setting, pIntentSetting);
        remoteViews.setOnClickPendingIntent(R.id.rl_notification_schedule_quick_app_mode, pIntentQuickApp);

        boolean isQuickAppModeEnable = preferences.getBoolean("PREF_ENABLE_QUICK_APP", false);

        // The quick-app button is shown only while quick-app mode is enabled; enableQuickApp and
        // disableQuickApp flip this flag and rebuild.
        if(!isQuickAppModeEnable){

            remoteViews.setViewVisibility(R.id.rl_notification_schedule_quick_app_mode, View.GONE);
        }else {

            remoteViews.setViewVisibility(R.id.rl_notification_schedule_quick_app_mode, View.VISIBLE);
        }

        if(enable){

            remoteViews.setInt(R.id.iv_notification_blue_light_schedule_enable_icon,
                    "setImageResource",
                    R.drawable.icon_notification_blue_light_on);

        }else {

            remoteViews.setInt(R.id.iv_notification_blue_light_schedule_enable_icon,
                    "setImageResource",
                    R.drawable.icon_notification_blue_light_off);
        }

        return buildNotification(remoteViews);
    }

    // Notification Color Mode
    private Notification createColorModeNotification(){

        Logger.log(logTag, "createNotificationColorMode");

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_color_mode);

        Intent intentBack = new Intent("bluelight.intent.action.ACTION_REFRESH_BEFORE_NOTIFICATION");
        // Request code 100 with this same action is also used by the quick-app layout's back
        // button, so both layouts resolve to one PendingIntent that restores the saved mode.
        final PendingIntent pIntentBack = PendingIntent.getBroadcast(appContext, 100, intentBack, 0);
        remoteViews.setOnClickPendingIntent(R.id.iv_notification_color_mode_back, pIntentBack);

        // Action Color Mode Select

        Intent intentBase = new Intent("bluelight.intent.action.ACTION_NOTIFICATION_SELECT_COLOR_MODE");
        // The extra is an index 0–7 in the same order as ScreenView's color table: base, work,
        // cure, angry, sleep, eat, toilet, sunshine.
        intentBase.putExtra("ACTION_EXTRA_VALUE", 0);

        Intent intentWork = new Intent("bluelight.intent.action.ACTION_NOTIFICATION_SELECT_COLOR_MODE");
        intentWork.putExtra("ACTION_EXTRA_VALUE", 1);

        Intent intentCure = new Intent("bluelight.intent.action.ACTION_NOTIFICATION_SELECT_COLOR_MODE");
        intentCure.putExtra("ACTION_EXTRA_VALUE", 2);

        Intent intentAngry = new Intent("bluelight.intent.action.ACTION_NOTIFICATION_SELECT_COLOR_MODE");
        intentAngry.putExtra("ACTION_EXTRA_VALUE", 3);

        Intent intentSleep = new Intent("bluelight.intent.action.ACTION_NOTIFICATION_SELECT_COLOR_MODE");
        intentSleep.putExtra("ACTION_EXTRA_VALUE", 4);

        Intent intentEat = new Intent("bluelight.intent.action.ACTION_NOTIFICATION_SELECT_COLOR_MODE");
        intentEat.putExtra("ACTION_EXTRA_VALUE", 5);

        Intent intentToilet = new Intent("bluelight.intent.action.ACTION_NOTIFICATION_SELECT_COLOR_MODE");
        intentToilet.putExtra("ACTION_EXTRA_VALUE", 6);

        Intent intentSunshine = new Intent("bluelight.intent.action.ACTION_NOTIFICATION_SELECT_COLOR_MODE");
        intentSunshine.putExtra("ACTION_EXTRA_VALUE", 7);

        // Request codes
        // 301 base
        // 302 work
        // 303 cure
        // 304 angry
        // 305 sleep
        // 306 eat
        // 307 toilet
        // 308 sunshine

        final PendingIntent pIntentBase = PendingIntent.getBroadcast(appContext, 301, intentBase, 0);
        // Each of these needs its own request code because the eight Intents differ only in
        // extras; with equal codes they would match one PendingIntent and, with flags 0, all carry
        // the first one's extra.
        final PendingIntent pIntentWork = PendingIntent.getBroadcast(appContext, 302, intentWork, 0);
        final PendingIntent pIntentCure = PendingIntent.getBroadcast(appContext, 303, intentCure, 0);
        final PendingIntent pIntentAngry = PendingIntent.getBroadcast(appContext, 304, intentAngry, 0);
        final PendingIntent pIntentSleep = PendingIntent.getBroadcast(appContext, 305, intentSleep, 0);
        final PendingIntent pIntentEat = PendingIntent.getBroadcast(appContext, 306, intentEat, 0);
        final PendingIntent pIntentToilet = PendingIntent.getBroadcast(appContext, 307, intentToilet, 0);
        final PendingIntent pIntentSunshine = PendingIntent.getBroadcast(appContext, 308, intentSunshine, 0);

        remoteViews.setOnClickPendingIntent(R.id.iv_base, pIntentBase);
        remoteViews.setOnClickPendingIntent(R.id.iv_work, pIntentWork);
        remoteViews.setOnClickPendingIntent(R.id.iv_cure, pIntentCure);
        remoteViews.setOnClickPendingIntent(R.id.iv_angry, pIntentAngry);
        remoteViews.setOnClickPendingIntent(R.id.iv_sleep, pIntentSleep);
        remoteViews.setOnClickPendingIntent(R.id.iv_eat, pIntentEat);
        remoteViews.setOnClickPendingIntent(R.id.iv_toilet, pIntentToilet);
        remoteViews.setOnClickPendingIntent(R.id.iv_sunshine, pIntentSunshine);

        return buildNotification(remoteViews);
    }

    // Notification QuickApp Mode
    private Notification createQuickAppModeNotification(){

        Logger.log(logTag, "createNotificationQuickAppMode");

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_quick_app_mode);

        Intent intentBack = new Intent("bluelight.intent.action.ACTION_REFRESH_BEFORE_NOTIFICATION");
        final PendingIntent pIntentBack = PendingIntent.getBroadcast(appContext, 100, intentBack, 0);
        remoteViews.setOnClickPendingIntent(R.id.rl_quick_app_mode_back, pIntentBack);

        // The flash-light button is wired only when its pref is on; otherwise it is removed from
        // the layout.
        if(preferences.getBoolean("PREF_ENABLE_FLASH_LIGHT", false)){

            Intent intentFlashLight = new Intent("bluelight.intent.action.ACTION_NOTIFICATION_SELECT_QUICK_APP_FLASH_LIGHT");
            final PendingIntent pIntentFlashLight = PendingIntent.getBroadcast(appContext, 400, intentFlashLight, 0);
            remoteViews.setOnClickPendingIntent(R.id.rl_quick_app_flash_light, pIntentFlashLight);

        }else {

            remoteViews.setViewVisibility(R.id.rl_quick_app_flash_light, View.GONE);
        }

        // These arrays run parallel to PrefKeys.quickAppKeys: slot i uses container
        // linearIdList[i] and image iconIdList[i].
        int[] linearIdList = {
                R.id.rl_quick_app_0,
                R.id.rl_quick_app_1,
                R.id.rl_quick_app_2,
                R.id.rl_quick_app_3,
                R.id.rl_quick_app_4
        };

        int[] iconIdList = {
                R.id.iv_quick_app_icon_0,
                R.id.iv_quick_app_icon_1,
                R.id.iv_quick_app_icon_2,
                R.id.iv_quick_app_icon_3,
                R.id.iv_quick_app_icon_4
        };

        PackageManager packageManager = appContext.getPackageManager();
        // Flags 0 returns basic package info, enough for the name match and applicationInfo used
        // below.
        List<PackageInfo> list = packageManager.getInstalledPackages(0);

        for(int i=0; i<linearIdList.length; i++){

            final String packageName = preferences.getString(PrefKeys.quickAppKeys[i], null);

            if(packageName != null){

                boolean isDeleteApp = true;
                for(PackageInfo packageInfo : list){

                    ApplicationInfo applicationInfo = packageInfo.applicationInfo;

                    if(packageInfo.packageName.equals(packageName)){

                        // The icon Drawable is rasterised into an ARGB bitmap at its intrinsic
                        // size because RemoteViews carries bitmaps, not Drawables, to the
                        // notification.
                        Drawable iconDrawable = applicationInfo.loadIcon(appContext.getPackageManager());
                        Bitmap drawableBitmap = Bitmap.createBitmap(iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas iconCanvas = new Canvas(drawableBitmap);
                        iconDrawable.setBounds(0, 0, iconCanvas.getWidth(), iconCanvas.getHeight());
                        iconDrawable.draw(iconCanvas);

                        remoteViews.setImageViewBitmap(iconIdList[i], drawableBitmap);
                        remoteViews.setViewVisibility(linearIdList[i], View.VISIBLE);

                        isDeleteApp = false;
                        break;
                    }
                }

                // A stored package missing from the installed list counts as uninstalled: its key
                // is cleared so the loop below and later refreshes treat the slot as empty.
                if(isDeleteApp){

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(PrefKeys.quickAppKeys[i], null);
                    editor.commit();

                    remoteViews.setViewVisibility(linearIdList[i], View.GONE);
                }
            }else {

                remoteViews.setViewVisibility(linearIdList[i], View.GONE);
            }
        }

        int installAppCount = 0;

        // Second pass over the same keys after the first cleared uninstalled ones. Example: slots
        // 0 and 2 set, slot 2's app removed, so slot 0 launches its app, slots 1–4 open
        // MainActivity, installAppCount is 1 and the empty view stays hidden.
        for(int i=0; i<linearIdList.length; i++){

            if(preferences.getString(PrefKeys.quickAppKeys[i], null) != null){

                // Request codes 401–405 keep each slot's PendingIntent apart from the others and
                // from the flash-light one at 400.
                final PendingIntent pIntentLinear = PendingIntent.getActivity(
                        appContext,
                        401+i,
                        appContext.getPackageManager().getLaunchIntentForPackage(preferences.getString(PrefKeys.quickAppKeys[i], null)),
                        0);

                remoteViews.setOnClickPendingIntent(linearIdList[i], pIntentLinear);
                installAppCount++;
            }else {

                final PendingIntent pIntentLinear = PendingIntent.getActivity(
                        appContext,
                        401+i,
                        new Intent(appContext, MainActivity.class),
                        0);

                remoteViews.setOnClickPendingIntent(linearIdList[i], pIntentLinear);
            }
        }

        // With no slot holding an app, the empty-state view is shown instead.
        if(installAppCount < 1){

            remoteViews.setViewVisibility(R.id.rl_quick_app_empty, View.VISIBLE);
        }else {

            remoteViews.setViewVisibility(R.id.rl_quick_app_empty, View.GONE);
        }

        return buildNotification(remoteViews);
    }

    // Notification Normal Mode
    private Notification createNormalModeNotification(){

        Logger.log(logTag, "createNotificationNormalMode");

        // The manual filter toggle picks the opposite action and the matching icon, as in the
        // schedule layout.
        boolean enable = preferences.getBoolean("PREF_ENABLE_BLUE_LIGHT_FILTER", false);
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_normal_mode);
        Intent intentChange = new Intent("bluelight.intent.action.ACTION_NOTIFICATION_CHANGE_COLOR_MODE");
        final PendingIntent pIntentChange = PendingIntent.getBroadcast(appContext, 200, intentChange, 0);
        Intent intentEnable = null;

        if(enable){

            intentEnable = new Intent("bluelight.intent.action.ACTION_ENABLE_BLUE_LIGHT_FILTER_OFF");
        }else {

            intentEnable = new Intent("bluelight.intent.action.ACTION_ENABLE_BLUE_LIGHT_FILTER_ON");
        }

        final PendingIntent pIntentEnable = PendingIntent.getBroadcast(appContext, 201, intentEnable, 0);

        Intent intentSetting = new Intent(appContext, MainActivity.class);
        final PendingIntent pIntentSetting = PendingIntent.getActivity(appContext, 202, intentSetting, 0);

        Intent intentQuickApp = new Intent("bluelight.intent.action.ACTION_NOTIFICATION_CHANGE_QUICK_APP_MODE");
        final PendingIntent pIntentQuickApp = PendingIntent.getBroadcast(appContext, 203, intentQuickApp, 0);

        remoteViews.setOnClickPendingIntent(R.id.rl_notification_change_color_mode, pIntentChange);
        remoteViews.setOnClickPendingIntent(R.id.rl_notification_blue_light_enable, pIntentEnable);
        remoteViews.setOnClickPendingIntent(R.id.rl_notification_setting, pIntentSetting);
        remoteViews.setOnClickPendingIntent(R.id.rl_notification_quick_app_mode, pIntentQuickApp);

        boolean isQuickAppModeEnable = preferences.getBoolean("PREF_ENABLE_QUICK_APP", false);

        if(!isQuickAppModeEnable){

            remoteViews.setViewVisibility(R.id.rl_notification_quick_app_mode, View.GONE);
        }else {

            remoteViews.setViewVisibility(R.id.rl_notification_quick_app_mode, View.VISIBLE);
        }

        // index is the manual color mode; its color fills the swatch background.
        int index = preferences.getInt("PREF_COLOR_MODE_CHECKED_INDEX", 0);
        int backgroundColor = ThemeResources.getModeColor(getApplicationContext(), index);

        Logger.log(logTag, "createNotificationNormalMode index : " + index);


        remoteViews.setInt(R.id.iv_notification_color_mode_background, "setBackgroundColor", backgroundColor);
        remoteViews.setInt(R.id.iv_notification_checked_color_mode, "setImageResource", R.drawable.icon_color_bg);

        // The checked icon is the drawable whose resource id lies index past ic_color_mode_base;
        // index 2 yields ic_color_mode_base + 2.
        remoteViews.setInt(R.id.iv_notification_checked_color_mode, "setImageResource", R.drawable.ic_color_mode_base + index);

        if(enable){

            remoteViews.setInt(R.id.iv_notification_blue_light_enable_icon, "setImageResource", R.drawable.icon_notification_blue_light_on);
        }else {

            remoteViews.setInt(R.id.iv_notification_blue_light_enable_icon, "setImageResource", R.drawable.icon_notification_blue_light_off);
        }

        return buildNotification(remoteViews);

    }

    /**
     * Both branches set FLAG_NO_CLEAR so the notification can't be swiped away; they differ only
     * in that the icon-off branch sets PRIORITY_MIN.
     */
    private Notification buildNotification(RemoteViews remoteViews) {

        Notification notification = null;

        if(preferences.getBoolean("PREF_ENABLE_NOTIFICATION_ICON", false)){

            notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.icon_notification)
                    .setContent(remoteViews)
                    .setContentTitle("Sample Blue Light")
                    .setContentText("This is an app for blocking Blue Light")
                    .build();

            notification.flags |= Notification.FLAG_NO_CLEAR;

        }else {

            notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.icon_notification)
                    .setContent(remoteViews)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setContentTitle("Sample Blue Light")
                    .setContentText("This is an app for blocking Blue Light")
                    .build();

            notification.flags |= Notification.FLAG_NO_CLEAR;
        }

        return notification;
    }

    /**
     * Writes true only when the stored value, with a missing key read as false, is false, so
     * repeat calls make no write; it initialises preferences first, so callers can use them right
     * after.
     */
    private void enablePreference(String key){

        ensureInitializationContext();

        Logger.log(logTag, "[Enable Pref Value] " + key);

        if(!preferences.getBoolean(key, false)){

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, true);
            editor.apply();
        }
    }

    /**
     * 현재 시간값이 해당 범위에 포함된 값인지 아닌지 판단한다.
     * @param startTime 시작 시간 값
     * @param endTime 종료 시간 값
     * @param isOver 범위 값 넘어가는지 여부 값
     * @return {@code true}: 범위 포함, {@code false}: 범위 미포함
     */
    private boolean isInTimeRange(String startTime, String endTime, boolean isOver){

        // Times compare as HHmm integers: "22:30" becomes 2230, and the current time 23:05 formats
        // to "2305", then 2305. Both bounds are inclusive.
        startTime = startTime.replace(":", "");
        endTime = endTime.replace(":", "");

        int startIntTime = Integer.parseInt(startTime);
        int endIntTime = Integer.parseInt(endTime);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HHmm", Locale.getDefault());
        String nowTime = simpleDateFormat.format(new Date());

        int intNowTime = Integer.parseInt(nowTime);

        // isOver marks a range that wraps past midnight. For 22:00–06:00: at 2305 both >= checks
        // hold, at 0300 both <= checks hold, and at 1200 neither pair holds, so only 1200 is
        // outside.
        if(isOver){

            if((intNowTime >= startIntTime && intNowTime >= endIntTime) ||
                    (intNowTime <= startIntTime && intNowTime <= endIntTime)){

                return true;
            }
        }else {

            // Same-day range, e.g. 0900–1800 contains 1200 but not 1900.
            if(intNowTime >= startIntTime && intNowTime <= endIntTime){

                return true;
            }
        }

        return false;
    }

    /**
     * A missing key reads as true here, so the first call always stores an explicit false.
     */
    private void disablePreference(String key){

        ensureInitializationContext();

        Logger.log(logTag, "[Disable Pref Value] " + key);

        if(preferences.getBoolean(key, true)){

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, false);
            editor.apply();
        }
    }

    /**
     * Fills the static appContext and preferences when null; ScreenView.redraw and the
     * binder-facing methods call it because they can run before this instance has set them.
     */
    private void ensureInitializationContext(){

        if(appContext == null){

            appContext = BlueLightApplication.getAppContext();
        }

        if(preferences == null){

            // Every setting read or written in this class lives in this one private preferences
            // file.
            preferences = appContext.getSharedPreferences("E2ST_BLUE_LIGHT_FREE", Context.MODE_PRIVATE);
        }
    }

    /**
     * The first tick runs one second after the call; each tick reposts itself before checking, so
     * the period doesn't stretch by the time a check takes. Ticks skip checkSchedule while the
     * schedule pref is off but keep running until stopScheduleService.
     */
    private void startScheduleService(){

        scheduleRunning = true;

        Logger.log(logTag, "startScheduleService");

        scheduleRunnable = new Runnable() {
            @Override
            public void run() {

                if(scheduleRunning){

                    handler.postDelayed(this, 1000);
                }

                if(preferences.getBoolean("PREF_ENABLE_BLUE_LIGHT_SCHEDULE", false)){

                    checkSchedule();
                }
            }
        };

        if(scheduleRunning){

            handler.postDelayed(scheduleRunnable, 1000);
        }
    }

    /**
     * Resets slot tracking so a later start shows the filter again for whichever slot is current,
     * removes the pending tick, and hides the tint only if the flag pref says it is showing.
     */
    private void stopScheduleService(){
        Logger.log(logTag, "stopScheduleService");
        scheduleRunning = false;
        scheduleActive = false;
        beforeScheduleIndex = -1;

        if(handler != null){

            handler.removeCallbacks(scheduleRunnable);
        }

        if(preferences.getBoolean("PREF_BLUE_LIGHT_FILTER_ON", false)){

            hideBlueLightFilter();
        }
    }

    /**
     * Scans the five slots in order and takes the first whose mode, start and end are all set and
     * whose range holds now, so a later overlapping slot never wins.
     */
    private void checkSchedule(){

        Logger.log(logTag, "checkSchedule");
        scheduleActive = false;

        for(int i=0; i<5; i++){

            final String mode = preferences.getString(PrefKeys.scheduleModeKeys[i], null);
            String startTime = preferences.getString(PrefKeys.scheduleStartTimeKeys[i], null);
            String endTime = preferences.getString(PrefKeys.scheduleEndTimeKeys[i], null);
            boolean isOverValue = preferences.getBoolean(PrefKeys.scheduleOverTimeFlagKeys[i], false);

            if(mode != null && startTime != null && endTime != null){

                if(isInTimeRange(startTime, endTime, isOverValue)){

                    scheduleActive = true;
                    scheduleIndex = i;

                    Logger.log(logTag, "beforeScheduleIndex = " + beforeScheduleIndex);
                    Logger.log(logTag, "scheduleIndex = " + scheduleIndex);

                    // showBlueLightFilter runs only when the matched slot changes, so a slot that
                    // stays current costs no redraw per tick.
                    if(beforeScheduleIndex != scheduleIndex){

                        beforeScheduleIndex = scheduleIndex;

                        showBlueLightFilter();
                    }

                    break;
                }
            }
        }

        // Hiding is gated on the flag pref so a tick outside all slots doesn't write the pref
        // every second.
        if(!scheduleActive && preferences.getBoolean("PREF_BLUE_LIGHT_FILTER_ON", false)){

            hideBlueLightFilter();
        }

        // With no slot active, the next active slot, even the one that just ended, shows the
        // filter again.
        if(!scheduleActive){

            beforeScheduleIndex = -1;
        }
    }

    /**
     * Broadcasts to RestartReceiver every second from one second after now on the elapsed-realtime
     * clock, with wakeup so it also fires while the device sleeps. The Intent and request code 0
     * match unregisterRestartAlarm, which lets that method cancel it.
     */
    private void registerRestartAlarm(){

        Logger.log(logTag, "registerRestartAlarm");

        Intent intent = new Intent(ScreenFilterService.this, RestartReceiver.class);
        intent.setAction("bluelight.intent.action.ACTION_RESTART_APP");
        PendingIntent sender = PendingIntent.getBroadcast(ScreenFilterService.this, 0, intent, 0);
        long firstTime = SystemClock.elapsedRealtime();
        firstTime += 1000;

        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 1000, sender);
    }

    private void unregisterRestartAlarm(){

        Logger.log(logTag, "unregisterRestartAlarm");

        Intent intent = new Intent(ScreenFilterService.this, RestartReceiver.class);
        intent.setAction("bluelight.intent.action.ACTION_RESTART_APP");
        PendingIntent sender = PendingIntent.getBroadcast(ScreenFilterService.this, 0, intent, 0);

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(sender);
    }

    private void showBlueLightFilter(){

        Logger.log(logTag, "visibleBlueLightFilter");

        if(screenView == null){

            screenView = new ScreenView(ScreenFilterService.this);
        }

        // Making the view visible and invalidating it reruns onDraw, which rereads the prefs to
        // decide color, alpha and whether to paint.
        screenView.setVisibility(View.VISIBLE);
        screenView.invalidate();

        // PREF_BLUE_LIGHT_FILTER_ON records that the tint is showing; checkSchedule and
        // stopScheduleService read it to decide whether a hide is needed.
        enablePreference("PREF_BLUE_LIGHT_FILTER_ON");
    }

    private void hideBlueLightFilter(){

        Logger.log(logTag, "invisibleBlueLightFilter");

        if(screenView != null){

            screenView.setVisibility(View.GONE);
        }
        disablePreference("PREF_BLUE_LIGHT_FILTER_ON");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.log(logTag, "onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log(logTag, "onCreate");

        // Cancels a restart alarm left by an earlier onDestroy, since the service is running
        // again.
        unregisterRestartAlarm();
        ensureInitializationContext();
        screenView = new ScreenView(appContext);
        // A full-screen system overlay that takes no focus, so input goes to the windows beneath;
        // TRANSLUCENT lets the partly transparent tint blend over them.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        );

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(screenView, layoutParams);

        // Resumes the schedule loop when the schedule was left enabled, since handler state
        // doesn't survive a restart.
        if(preferences.getBoolean("PREF_ENABLE_BLUE_LIGHT_SCHEDULE", false)){

            startScheduleService();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(logTag, "onDestroy");

        // Removes the overlay before dropping the static reference; stopScheduleService then runs
        // with no view, which hideBlueLightFilter's null check covers.
        if(screenView != null){

            WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
            manager.removeView(screenView);
        }
        screenView = null;
        stopScheduleService();

        // The restart alarm is armed last, after the view and schedule are torn down.
        registerRestartAlarm();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log(logTag, "onStartCommand");
        ensureInitializationContext();

        // Each piece is built only when missing, so a start after onCreate reuses what onCreate
        // made. A null windowManager also means the view isn't added yet, which keeps addView from
        // running twice.
        if(screenView == null){

            screenView = new ScreenView(appContext);
        }

        if(layoutParams == null){

            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT
            );
        }

        if(windowManager == null){

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.addView(screenView, layoutParams);
        }

        if(notificationManager == null){

            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }

        try {
            // Building the notification here also calls startForeground, which moves the service
            // into the foreground on every start.
            refreshNotification();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return START_STICKY;
    }

    public class ScreenBinder extends Binder{

        public ScreenFilterService getService(){

            return ScreenFilterService.this;
        }
    }

    /**
     * Paints the tint into an offscreen bitmap sized to the view, then copies it onto the screen
     * only when the toggle for the active source is on.
     */
    public class ScreenView extends View{

        private Canvas canvas;
        private Bitmap bitmap;

        public ScreenView(Context context) {
            super(context);
            Logger.log(logTag, "[ScreenView] ScreenView");
        }

        /**
         * The mode index comes from the current slot's stored mode string while scheduleActive is
         * true, otherwise from the manual color mode; it picks both the color and a per-mode alpha
         * key.
         */
        private void redraw(){

            Logger.log(logTag, "[ScreenView] reDraw");

            ensureInitializationContext();

            int index = 0;

            if(scheduleActive){

                final String scheduleModeValue = preferences.getString(PrefKeys.scheduleModeKeys[scheduleIndex], null);
                index = Integer.parseInt(scheduleModeValue);
            }else {

                index = preferences.getInt("PREF_COLOR_MODE_CHECKED_INDEX", 0);
            }

            // Alpha runs 0–255 per mode, default 34, about 13% opacity. Example: index 4 reads
            // PREF_COLOR_MODE_ALPHA_VALUE4 and the sleep color.
            int alphaValue = preferences.getInt("PREF_COLOR_MODE_ALPHA_VALUE" + index, 34);

            final int[] colorResId = new int[]{
                    R.color.color_mode_base,
                    R.color.color_mode_work,
                    R.color.color_mode_cure,
                    R.color.color_mode_angry,
                    R.color.color_mode_sleep,
                    R.color.color_mode_eat,
                    R.color.color_mode_toilet,
                    R.color.color_mode_sunshine
            };

            int tempColor = ThemeResources.getColorCompat(getApplicationContext(), colorResId[index]);

            // Erasing first matters because drawColor blends over what is there, so a translucent
            // tint drawn over the old one would darken each pass. Only tempColor's RGB is kept;
            // alpha comes from the pref.
            bitmap.eraseColor(Color.TRANSPARENT);
            canvas.drawColor(Color.argb(alphaValue, Color.red(tempColor), Color.green(tempColor), Color.blue(tempColor)));
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            Logger.log(logTag, "[ScreenView] onAttachedToWindow");
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            Logger.log(logTag, "[ScreenView] onDetachedFromWindow");
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Logger.log(logTag, "[ScreenView] onDraw");
            // redraw runs on every draw so a pref change shows on the next invalidate.
            redraw();

            // A visible view can still paint nothing: a schedule tint needs the schedule toggle
            // on, and a manual tint needs the filter toggle on.
            if(scheduleActive){

                if(preferences.getBoolean("PREF_ENABLE_BLUE_LIGHT_SCHEDULE", false)){

                    canvas.drawBitmap(bitmap, 0, 0, null);
                }
            }else {

                if(preferences.getBoolean("PREF_ENABLE_BLUE_LIGHT_FILTER", false)){

                    canvas.drawBitmap(bitmap, 0, 0, null);
                }
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            Logger.log(logTag, "[ScreenView] onMeasure");
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            Logger.log(logTag, "[ScreenView] onSizeChanged");
            // The bitmap is rebuilt at the new size, for example after rotation, and filled before
            // the next onDraw copies it.
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            redraw();
        }
    }

    public void refreshNotification() throws RemoteException {

        Logger.log(logTag, "refreshNotification");

        ensureInitializationContext();

        // Notification mode 0 is normal, 1 schedule, 2 color picker, 3 quick apps; any other value
        // falls back to normal.
        switch (preferences.getInt("PREF_BLUE_LIGHT_NOTIFICATION_MODE", 0)){

            case 0:

                notification = createNormalModeNotification();
                break;

            case 1:

                notification = createScheduleModeNotification();
                break;

            case 2:

                notification = createColorModeNotification();
                break;

            case 3:

                notification = createQuickAppModeNotification();
                break;

            default:

                notification = createNormalModeNotification();
                break;
        }

        // notify runs only after onStartCommand has fetched the manager; startForeground uses the
        // same id 1008, so both update one notification and keep the service in the foreground.
        if(notificationManager != null){

            notificationManager.notify(1008, notification);
        }

        startForeground(1008, notification);
    }

    // Remote Call Sector

    // Action Color Mode Select
    public void selectColorMode(int value) throws RemoteException {

        // Stores the chosen color mode and normal notification mode, then enables the manual
        // filter, which also turns the schedule off if it is on.
        Logger.log(logTag, "notificationColorModeSelect");
        ensureInitializationContext();

        // Color Mode 변경
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("PREF_COLOR_MODE_CHECKED_INDEX", value);
        editor.putInt("PREF_BLUE_LIGHT_NOTIFICATION_MODE", 0);
        editor.apply();

        enableBlueLightFilter();
    }

    // Action Refresh Before Notification
    public void refreshBeforeNotification() throws RemoteException {

        // Restores the layout saved by changeColorModeNotification or
        // changeQuickAppModeNotification. Example: from schedule mode 1, opening the color picker
        // saves 1 and sets 2; back writes 1 again and rebuilds the schedule layout.
        Logger.log(logTag, "refreshBeforeNotification");
        ensureInitializationContext();

        int beforeMode = preferences.getInt("PREF_BLUE_LIGHT_NOTIFICATION_BEFORE_MODE", 0);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("PREF_BLUE_LIGHT_NOTIFICATION_MODE", beforeMode);
        editor.apply();

        switch (beforeMode){

            case 0:

                notification = createNormalModeNotification();
                break;

            case 1:

                notification = createScheduleModeNotification();
                break;

            case 2:

                notification = createColorModeNotification();
                break;

            case 3:

                notification = createQuickAppModeNotification();
                break;

            default:

                notification = createNormalModeNotification();
                break;
        }

        if(notificationManager != null){

            notificationManager.notify(1008, notification);
        }

        startForeground(1008, notification);
    }

    // Action ENABLE_BLUE_LIGHT_SCHEDULE
    public void enableBlueLightSchedule() throws RemoteException {

        Logger.log(logTag, "enableBlueLightSchedule");
        // enablePreference runs first and initialises preferences for the reads below. Schedule
        // and manual filter exclude each other, so the filter is turned off before the loop starts
        // and the notification switches to schedule mode.
        enablePreference("PREF_ENABLE_BLUE_LIGHT_SCHEDULE");

        if(preferences.getBoolean("PREF_ENABLE_BLUE_LIGHT_FILTER", false)){

            disableBlueLightFilter();
        }

        startScheduleService();

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("PREF_BLUE_LIGHT_NOTIFICATION_MODE", 1);
        editor.apply();

        refreshNotification();
    }

    // Action DISABLE_BLUE_LIGHT_SCHEDULE
    public void disableBlueLightSchedule() throws RemoteException {

        Logger.log(logTag, "disableBlueLightSchedule");
        // Stopping clears slot state and hides a schedule tint; the notification keeps its current
        // mode.
        disablePreference("PREF_ENABLE_BLUE_LIGHT_SCHEDULE");
        stopScheduleService();
        refreshNotification();
    }

    // Action ENABLE_BLUE_LIGHT_FILTER
    public void enableBlueLightFilter() throws RemoteException {

        Logger.log(logTag, "enableBlueLightFilter");
        // Turning the schedule off first hides any schedule tint through stopScheduleService, so
        // showBlueLightFilter must come after it to leave the manual tint visible.
        enablePreference("PREF_ENABLE_BLUE_LIGHT_FILTER");

        if(preferences.getBoolean("PREF_ENABLE_BLUE_LIGHT_SCHEDULE", false)){

            disableBlueLightSchedule();
        }

        showBlueLightFilter();

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("PREF_BLUE_LIGHT_NOTIFICATION_MODE", 0);
        editor.apply();

        refreshNotification();
    }

    // Action DISABLE_BLUE_LIGHT_FILTER
    public void disableBlueLightFilter() throws RemoteException {

        Logger.log(logTag, "disableBlueLightFilter");
        // Clearing the toggle makes onDraw skip the manual tint, and hiding also clears the
        // showing flag.
        disablePreference("PREF_ENABLE_BLUE_LIGHT_FILTER");
        hideBlueLightFilter();
        refreshNotification();
    }

    // Action ENABLE_NOTIFICATION_ICON
    public void enableNotificationIcon() throws RemoteException {

        Logger.log(logTag, "enableNotificationIcon");
        // buildNotification reads this pref to choose between default and minimum priority, so a
        // rebuild applies it.
        enablePreference("PREF_ENABLE_NOTIFICATION_ICON");
        refreshNotification();
    }

    // Action DISABLE_NOTIFICATION_ICON
    public void disableNotificationIcon() throws RemoteException {

        Logger.log(logTag, "disableNotificationIcon");
        disablePreference("PREF_ENABLE_NOTIFICATION_ICON");
        refreshNotification();
    }

    // Action ENABLE_QUICK_APP_MODE
    public void enableQuickApp() throws RemoteException {

        Logger.log(logTag, "enableQuickApp");
        // The quick-app button in the normal and schedule layouts follows this pref, so a rebuild
        // shows it.
        enablePreference("PREF_ENABLE_QUICK_APP");
        refreshNotification();
    }

    // Action DISABLE_QUICK_APP_MODE
    public void disableQuickApp() throws RemoteException {

        Logger.log(logTag, "disableQuickApp");
        disablePreference("PREF_ENABLE_QUICK_APP");
        refreshNotification();
    }

    // Action ENABLE_QUICK_APP_FLASH_LIGHT
    public void enableQuickAppFlashLight() throws RemoteException {

        Logger.log(logTag, "enableQuickAppFlashLight");
        // Rebuilds through refreshBeforeNotification, so the stored mode is reset to the saved
        // previous one and the quick-app panel closes.
        enablePreference("PREF_ENABLE_FLASH_LIGHT");
        refreshBeforeNotification();
    }

    // DISABLE_QUICK_APP_FLASH_LIGHT
    public void disableQuickAppFlashLight() throws RemoteException {

        Logger.log(logTag, "disableQuickAppFlashLight");
        disablePreference("PREF_ENABLE_FLASH_LIGHT");
        refreshBeforeNotification();
    }

    public void changeBlueLightModeChecked() throws RemoteException {

        // Sets normal notification mode and enables the manual filter, ending the schedule if it
        // is on.
        Logger.log(logTag, "changeValueBlueLightModeChecked");

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("PREF_BLUE_LIGHT_NOTIFICATION_MODE", 0);
        editor.apply();
        enableBlueLightFilter();
    }

    public void onBlueLightScrolled() throws RemoteException {
        // Showing again invalidates the view, so a changed alpha or color pref is painted at once.
        Logger.log(logTag, "changeValueBlueLightScrolled");
        showBlueLightFilter();
    }

    public void changeColorModeNotification() throws RemoteException {

        Logger.log(logTag, "notificationChangeColorMode");
        ensureInitializationContext();

        // The current mode is saved as the one refreshBeforeNotification returns to, then the
        // color picker layout replaces it.
        int currentNotificationMode = preferences.getInt("PREF_BLUE_LIGHT_NOTIFICATION_MODE", 0);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("PREF_BLUE_LIGHT_NOTIFICATION_BEFORE_MODE", currentNotificationMode);
        editor.putInt("PREF_BLUE_LIGHT_NOTIFICATION_MODE", 2);
        editor.apply();

        refreshNotification();
    }

    public void changeQuickAppModeNotification() throws RemoteException {

        Logger.log(logTag, "notificationChangeQuickAppMode");
        ensureInitializationContext();

        // The current mode is saved for the back button, then the quick-app layout replaces it.
        int currentNotificationMode = preferences.getInt("PREF_BLUE_LIGHT_NOTIFICATION_MODE", 0);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("PREF_BLUE_LIGHT_NOTIFICATION_BEFORE_MODE", currentNotificationMode);
        editor.putInt("PREF_BLUE_LIGHT_NOTIFICATION_MODE", 3);
        editor.apply();

        refreshNotification();
    }
}
