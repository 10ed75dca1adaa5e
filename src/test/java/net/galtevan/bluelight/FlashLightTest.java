/*
 * Exercises the flashlight toggle on the main screen under Robolectric. Clicking the flashlight
 * icon opens a confirmation dialog, and accepting it either leads to the camera-permission dialog
 * or turns the feature on. The tests read the result back from the stored preference, from the
 * icon's drawable resource and from the flashlight row of the quick-app notification. One test
 * drives that notification row and checks the static camera that MainActivity holds.
 */
package net.galtevan.bluelight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;

import net.galtevan.bluelight.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FlashLightTest {

    /**
     * Identifies the icon by the resource id its drawable was created from, so the on/off state is
     * checked without comparing bitmaps.
     */
    private int flashLightIcon(AppHost host) {
        return shadowOf(((ImageView) host.view(R.id.iv_enable_flash_light)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Presses the positive button of the newest AlertDialog and then drains pending work, so
     * whatever the click posts (the next dialog, a permission request) has run before the caller
     * asserts. It throws a NullPointerException if no dialog was shown.
     */
    private void confirmLatestDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    @Test
    public void entryTurnsOnAfterTheCameraGrantAndOffAgain() {
        AppHost host = AppHost.launch(true);
        // Denial is set before the click because the permission check happens once the
        // confirmation is accepted.
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        host.click(R.id.iv_enable_flash_light);
        // The first dialog is the feature confirmation; accepting it leads to the
        // camera-permission dialog checked below.
        confirmLatestDialog();
        // No camera permission yet: its dialog asks, and the request goes to the system.
        AlertDialog cameraDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.str_permission_camera_title), shadowOf(cameraDialog).getTitle());
        confirmLatestDialog();
        // The request reaches the system with code 900, the same code fed back through
        // onRequestPermissionsResult below; with nothing granted yet the preference is still off.
        assertEquals(900, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        assertFalse(host.prefs().getBoolean("PREF_ENABLE_FLASH_LIGHT", true));

        // The shadow grant comes before the result, so any permission check the activity makes on
        // that result sees it granted.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        host.activity.onRequestPermissionsResult(900, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.idle();
        assertTrue(host.prefs().getBoolean("PREF_ENABLE_FLASH_LIGHT", false));
        assertEquals(R.drawable.toggle_button_enable_flash_light_on_icon, flashLightIcon(host));

        // The quick-app notification is rebuilt only on this broadcast, so the broadcast is sent
        // before the flashlight row's visibility is read.
        host.broadcast("bluelight.intent.action.ACTION_NOTIFICATION_CHANGE_QUICK_APP_MODE");
        assertEquals(View.VISIBLE, host.notificationView().findViewById(R.id.rl_quick_app_flash_light).getVisibility());

        // A second click turns the feature off at once, with no dialog, as the asserts that follow
        // show.
        host.click(R.id.iv_enable_flash_light);
        assertFalse(host.prefs().getBoolean("PREF_ENABLE_FLASH_LIGHT", true));
        assertEquals(R.drawable.toggle_button_enable_flash_light_off_icon, flashLightIcon(host));
        host.broadcast("bluelight.intent.action.ACTION_NOTIFICATION_CHANGE_QUICK_APP_MODE");
        assertEquals(View.GONE, host.notificationView().findViewById(R.id.rl_quick_app_flash_light).getVisibility());
    }

    @Test
    public void notificationButtonTurnsTheTorchOnAndOff() {
        AppHost host = AppHost.launch(true);
        // With the permission already granted, one confirmation is enough to turn the feature on.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        host.click(R.id.iv_enable_flash_light);
        confirmLatestDialog();
        host.broadcast("bluelight.intent.action.ACTION_NOTIFICATION_CHANGE_QUICK_APP_MODE");

        host.clickNotification(R.id.rl_quick_app_flash_light);
        // The camera sits in a private static field of MainActivity and is read by reflection;
        // turning the torch on opens it, sets torch flash mode and starts the preview.
        Camera camera = ReflectionHelpers.getStaticField(MainActivity.class, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());

        // The second click releases the camera and also clears the static field to null.
        host.clickNotification(R.id.rl_quick_app_flash_light);
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(null, ReflectionHelpers.getStaticField(MainActivity.class, "camera"));
    }

    @Test
    public void cameraCheckWithNoServiceBoundStillAsks() {
        // launch(false) leaves no service bound (see MainScreenTest), yet the camera-permission
        // dialog must still appear.
        AppHost host = AppHost.launch(false);
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        host.click(R.id.iv_enable_flash_light);
        confirmLatestDialog();
        assertEquals(host.app.getString(R.string.str_permission_camera_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
