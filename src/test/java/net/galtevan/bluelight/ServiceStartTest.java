/*
 * Covers how ScreenFilterService comes back after it is destroyed or after the device boots, and
 * that BlueLightColors survives a Parcel round trip. The restart test destroys the service and
 * fires the alarm it leaves behind. The boot tests reset process statics, set the overlay
 * permission and route bindService to a freshly built filter service. They then deliver
 * BOOT_COMPLETED and create by hand the BootUpService the broadcast asked for. Whether the filter
 * service is then started and bound through MainActivity.serviceConnection differs with the
 * overlay permission, as the two boot tests show.
 */
package net.galtevan.bluelight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import net.galtevan.bluelight.activity.MainActivity;
import net.galtevan.bluelight.classes.BlueLightColors;
import net.galtevan.bluelight.service.BootUpService;
import net.galtevan.bluelight.service.ScreenFilterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {

    @Test
    public void destroyedServiceSetsTheRestartAlarmThatStartsItAgain() throws Exception {
        AppHost host = AppHost.launch(true);
        // Destroying the service schedules an alarm with a 1000 ms interval, and sending its
        // PendingIntent starts ScreenFilterService again.
        host.serviceController.destroy();
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(1000, alarm.getIntervalMs());

        alarm.operation.send();
        AppHost.idle();
        assertEquals(ScreenFilterService.class.getName(),
                shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Delivers BOOT_COMPLETED and creates BootUpService as the system would.
     */
    private Application boot(boolean overlayPermission) {
        AppHost.resetProcessStatics();
        ShadowSettings.setCanDrawOverlays(overlayPermission);
        Application app = RuntimeEnvironment.getApplication();
        // The binder of a filter service built here is registered for its component, so any
        // bindService the boot path makes is answered without a real system.
        Intent filter = new Intent(app, ScreenFilterService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenFilterService.class),
                Robolectric.buildService(ScreenFilterService.class, filter).get().onBind(filter));
        // The broadcast only leads to a start request for BootUpService; it is created by hand
        // below because Robolectric does not run started services by itself.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();
        Intent bootUp = shadowOf(app).getNextStartedService();
        assertEquals(BootUpService.class.getName(), bootUp.getComponent().getClassName());
        Robolectric.buildService(BootUpService.class, bootUp).create();
        AppHost.idle();
        return app;
    }

    @Test
    public void bootStartsAndBindsTheFilterWithOverlayPermission() {
        Application app = boot(true);
        assertEquals(ScreenFilterService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(MainActivity.serviceConnection));
    }

    @Test
    public void bootWithoutOverlayPermissionStartsNothing() {
        Application app = boot(false);
        // The BootUpService start was already taken off the queue in boot, so null here means
        // nothing else was started, and no connection was bound.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void colorsSurviveAParcel() {
        // Each field gets a distinct value, so writing and reading two fields in a different order
        // would fail an assert.
        BlueLightColors colors = new BlueLightColors();
        colors.setMode(3);
        colors.setName("angry");
        colors.setHex("#E53935");
        colors.setBrightness(70);
        colors.setIntensity(40);
        Parcel parcel = Parcel.obtain();
        colors.writeToParcel(parcel, 0);
        // The position is rewound to 0 before reading; otherwise createFromParcel would start at
        // the end of the written data.
        parcel.setDataPosition(0);
        BlueLightColors read = (BlueLightColors) BlueLightColors.CREATOR.createFromParcel(parcel);
        assertEquals(3, read.getMode());
        assertEquals("angry", read.getName());
        assertEquals("#E53935", read.getHex());
        assertEquals(70, read.getBrightness());
        assertEquals(40, read.getIntensity());
    }
}
