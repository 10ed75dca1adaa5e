/*
 * Test harness that plays the system's part around the app under Robolectric: it clears the app's
 * process-wide statics, grants or denies the overlay permission, registers the filter service's
 * binder for bindService, sets up the main activity and starts any service that activity asked
 * for. Tests drive the app through click, broadcast and clickNotification, which each run the main
 * looper until it is idle, so posted work has finished before any assertion. overlayDrawing and
 * describe turn what the overlay draws and what a view tree shows into strings that tests can
 * compare.
 */
package net.galtevan.bluelight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.galtevan.bluelight.activity.MainActivity;
import net.galtevan.bluelight.classes.BlueLightApplication;
import net.galtevan.bluelight.classes.ScreenBrightnessModeObserver;
import net.galtevan.bluelight.classes.ScreenBrightnessObserver;
import net.galtevan.bluelight.fragment.FragmentBlueLight;
import net.galtevan.bluelight.fragment.FragmentQuickApp;
import net.galtevan.bluelight.service.ScreenFilterService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in Robolectric as Android does from the launcher, doing the system's part: the
 * filter service is created when the activity starts it, and its binder goes to bindService.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> activityController;
    public final MainActivity activity;
    public final ServiceController<ScreenFilterService> serviceController;
    public ScreenFilterService service;

    private AppHost(boolean overlayPermission) {
        // Must come first, so that lazily filled statics left over from an earlier test are
        // rebuilt for this app instance instead of being reused.
        resetProcessStatics();
        ShadowSettings.setCanDrawOverlays(overlayPermission);
        Intent intent = new Intent(app, ScreenFilterService.class);
        serviceController = Robolectric.buildService(ScreenFilterService.class, intent);
        // Registered before the activity is built, so a bindService made during setup already
        // finds this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ScreenFilterService.class), serviceController.get().onBind(intent));
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        // setup takes the activity through resume; a startService it made there is only recorded,
        // so it is carried out here.
        startRequestedService();
    }

    public static AppHost launch(boolean overlayPermission) {
        return new AppHost(overlayPermission);
    }

    /**
     * Creates and starts the filter service if the app asked for it since the last call.
     */
    public void startRequestedService() {
        // Each call takes one recorded start intent, so every start is handled once and only the
        // next pending one is processed.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null && started.getComponent().getClassName().equals(ScreenFilterService.class.getName())) {
            // The service is created only on the first start; later starts reuse it and only
            // deliver onStartCommand with flags 0 and start id 1.
            if (service == null) {
                service = serviceController.create().get();
            }
            serviceController.withIntent(started).startCommand(0, 1);
        }
        idle();
    }

    public static void idle() {
        // Runs everything queued on the main looper, including Handler posts such as the one in
        // FragmentBlueLight.onBrightnessChanged and broadcast deliveries.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends a broadcast as the system would deliver it to the manifest's receivers.
     */
    public void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    public SharedPreferences prefs() {
        return app.getSharedPreferences("E2ST_BLUE_LIGHT_FREE", Context.MODE_PRIVATE);
    }

    public Notification notification() {
        // Returns the notification posted under id 1008, or null when none is posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1008);
    }

    /**
     * The posted notification's views, as the status bar would inflate them.
     */
    public View notificationView() {
        // Each call inflates the RemoteViews anew; the FrameLayout only serves as the parent for
        // the inflation.
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    public void click(int id) {
        view(id).performClick();
        idle();
    }

    /**
     * Taps a button of the posted notification; its PendingIntent goes out as the status bar sends it.
     */
    public void clickNotification(int id) {
        notificationView().findViewById(id).performClick();
        idle();
    }

    /**
     * What the overlay draws on a small screen: "draw color <argb>" lines, or "" when it draws nothing.
     */
    public static String overlayDrawing() {
        // Read by field name from ScreenFilterService; a null field and a hidden overlay both
        // count as drawing nothing.
        View overlay = ReflectionHelpers.getStaticField(ScreenFilterService.class, "screenView");
        if (overlay == null || overlay.getVisibility() != View.VISIBLE) {
            return "";
        }
        // The overlay is measured and laid out at an exact 4 by 4 size, so it draws without a
        // window and the result depends only on the colours it draws.
        int size = View.MeasureSpec.makeMeasureSpec(4, View.MeasureSpec.EXACTLY);
        overlay.measure(size, size);
        overlay.layout(0, 0, 4, 4);
        Canvas canvas = new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        overlay.draw(canvas);
        String drawn = shadowOf(canvas).getDescription();
        // The shadow canvas records a text description of its draw calls; everything before the
        // first "draw color" is dropped, so tests compare only the colour lines, built in the same
        // form by drawColor.
        return drawn.contains("draw color") ? drawn.substring(drawn.indexOf("draw color")) : "";
    }

    public static String drawColor(int argb) {
        return "draw color " + argb;
    }

    /**
     * One line per visible view: its id name and its text, indented by depth.
     */
    public static String describe(View view) {
        StringBuilder out = new StringBuilder();
        describe(view, 0, out);
        return out.toString();
    }

    private static void describe(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id, or with an id that has no resource name, print no id.
        String id = view.getId() > 0 ? safeName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A view with neither an id nor text prints no line, but its children are still visited
        // one level deeper.
        if (!id.isEmpty() || !text.isEmpty()) {
            // Indents two spaces per level: depth 2 gives four NUL characters, each replaced by
            // two spaces.
            out.append(new String(new char[depth]).replace("\0", "  "))
                    .append(view.getClass().getSimpleName()).append(' ').append(id).append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), depth + 1, out);
            }
        }
    }

    private static String safeName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * The app keeps its state in statics for the life of its process; each test is a new process.
     */
    public static void resetProcessStatics() {
        // The names must match declared static fields exactly, since ReflectionHelpers fails on a
        // field that does not exist.
        for (String field : new String[]{"appContext", "prefs", "screenFilterService", "camera"}) {
            ReflectionHelpers.setStaticField(MainActivity.class, field, null);
        }
        ReflectionHelpers.setStaticField(MainActivity.class, "flashOn", false);
        for (String field : new String[]{"screenView", "preferences", "appContext", "notification"}) {
            ReflectionHelpers.setStaticField(ScreenFilterService.class, field, null);
        }
        for (Class<?> fragment : new Class<?>[]{FragmentQuickApp.class, FragmentBlueLight.class}) {
            ReflectionHelpers.setStaticField(fragment, "appContext", null);
            ReflectionHelpers.setStaticField(fragment, "preferences", null);
        }
        ReflectionHelpers.setStaticField(FragmentQuickApp.class, "flashLightToggle", null);
        ReflectionHelpers.setStaticField(FragmentBlueLight.class, "brightnessSeekBar", null);
        ReflectionHelpers.setStaticField(FragmentBlueLight.class, "autoBrightnessToggle", null);
        ReflectionHelpers.setStaticField(ScreenBrightnessObserver.class, "brightnessListener", null);
        ReflectionHelpers.setStaticField(ScreenBrightnessModeObserver.class, "brightnessModeListener", null);
        BlueLightApplication.toast = null;
    }
}
