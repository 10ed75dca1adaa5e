/*
 * Tests the quick-app feature: the toggle on the main screen, filling a slot from
 * QuickAppListActivity, launching the chosen app from the notification, clearing and locking
 * slots, and the list's background loading. Apps are installed in the shadow PackageManager before
 * the list opens, since the list reads them when it loads. Slot choices are stored under
 * PrefKeys.quickAppKeys, indexed by slot. The notification shows them once the quick-app mode
 * broadcast rebuilds it.
 */
package net.galtevan.bluelight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.galtevan.bluelight.activity.QuickAppListActivity;
import net.galtevan.bluelight.prefs.PrefKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuickAppTest {

    /**
     * Only launchable packages get a main activity with a MAIN/LAUNCHER filter, and the
     * sorted-list test shows that packages without one stay out of the list. flags can mark a
     * package as a system app.
     */
    private void install(AppHost host, String packageName, String label, boolean launchable, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(host.app.getPackageManager()).installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    /**
     * Opens the app list for a slot as its icon does, and waits for the background load.
     */
    private QuickAppListActivity openList(AppHost host, int slotViewId) throws InterruptedException {
        // The slot icon only sends an intent; that intent is taken from the main activity's shadow
        // and used to build the list activity, because Robolectric does not start it by itself.
        host.click(slotViewId);
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        QuickAppListActivity list = Robolectric.buildActivity(QuickAppListActivity.class, intent).setup().get();
        // The list stays hidden until its load finishes. This polls up to 100 times at 50 ms each,
        // about five seconds, idling the main looper every time so the load's result is delivered.
        // It returns even if the list never shows, and the caller's asserts then fail.
        for (int i = 0; i < 100 && list.findViewById(R.id.lv_quick_apps).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            AppHost.idle();
        }
        return list;
    }

    /**
     * Builds each row through the adapter rather than reading on-screen children, so rows outside
     * the visible area are read too.
     */
    private List<String> labels(ListView listView) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            labels.add(((TextView) row.findViewById(R.id.tv_app_name)).getText().toString());
        }
        return labels;
    }

    @Test
    public void quickAppToggleShowsAndHidesTheNotificationButton() {
        AppHost host = AppHost.launch(true);
        // The first click stores the preference, shows a toast and shows the quick-app button in
        // the normal notification; the second click reverses the preference and the button.
        host.click(R.id.tb_quick_app_enable);
        assertTrue(host.prefs().getBoolean("PREF_ENABLE_QUICK_APP", false));
        assertEquals(host.app.getString(R.string.toast_enable_quick_app_on), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, host.notificationView().findViewById(R.id.rl_notification_quick_app_mode).getVisibility());

        host.click(R.id.tb_quick_app_enable);
        assertFalse(host.prefs().getBoolean("PREF_ENABLE_QUICK_APP", true));
        assertEquals(View.GONE, host.notificationView().findViewById(R.id.rl_notification_quick_app_mode).getVisibility());
    }

    @Test
    public void slotTakesAnAppFromTheSortedListAndTheNotificationLaunchesIt() throws Exception {
        AppHost host = AppHost.launch(true);
        // Two launchable user apps with labels that differ in case, one package without a launcher
        // activity and one launchable system app.
        install(host, "com.example.zebra", "Zebra", true, 0);
        install(host, "com.example.alpha", "alpha", true, 0);
        install(host, "com.example.service", "Service only", false, 0);
        install(host, "com.example.system", "System app", true, ApplicationInfo.FLAG_SYSTEM);

        QuickAppListActivity list = openList(host, R.id.iv_quick_0);
        ListView listView = (ListView) list.findViewById(R.id.lv_quick_apps);
        // The rows are sorted by label ignoring case ("alpha", then "Blue Light Filter", then
        // "Zebra"), the app itself is listed, and the system package and the one without a
        // launcher are left out.
        assertEquals(Arrays.asList("alpha", "Blue Light Filter", "Zebra"), labels(listView));

        // No longer launchable since the list was read: a toast, and the slot stays empty.
        shadowOf(host.app.getPackageManager()).clearIntentFilterForActivity(
                new ComponentName("com.example.alpha", "com.example.alpha.Main"));
        // Row 0 is alpha. Launchability is checked again on selection, so the cleared filter
        // yields a toast naming the app and the list stays open.
        shadowOf(listView).performItemClick(0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("alpha"));
        assertFalse(list.isFinishing());

        // Zebra has no icon of its own, so the system's default (adaptive) icon stands for it.
        shadowOf(listView).performItemClick(2);
        // Row 2 is Zebra: its package name is stored under slot 0's key and the list finishes.
        assertEquals("com.example.zebra", host.prefs().getString(PrefKeys.quickAppKeys[0], null));
        assertTrue(list.isFinishing());

        // The broadcast rebuilds the notification in quick-app mode, where slot 0 now shows and
        // the placeholder is hidden. Clicking the slot starts Zebra's main activity from the
        // application context.
        host.broadcast("bluelight.intent.action.ACTION_NOTIFICATION_CHANGE_QUICK_APP_MODE");
        View notification = host.notificationView();
        assertEquals(View.VISIBLE, notification.findViewById(R.id.rl_quick_app_0).getVisibility());
        assertEquals(View.GONE, notification.findViewById(R.id.rl_quick_app_empty).getVisibility());
        host.clickNotification(R.id.rl_quick_app_0);
        assertEquals("com.example.zebra.Main",
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressEmptiesASlotAndLockedSlotsOfferPro() throws Exception {
        AppHost host = AppHost.launch(true);
        // Slot 1 is filled directly through the preferences; a long press removes the key and
        // resets the icon to the add drawable.
        host.prefs().edit().putString(PrefKeys.quickAppKeys[1], "net.galtevan.bluelight").commit();
        host.view(R.id.iv_quick_1).performLongClick();
        assertNull(host.prefs().getString(PrefKeys.quickAppKeys[1], null));
        assertEquals(R.drawable.icon_add_quick,
                shadowOf(((ImageView) host.view(R.id.iv_quick_1)).getDrawable()).getCreatedFromResId());

        // Slot 2 is locked: clicking it offers the pro version instead of opening the list.
        host.click(R.id.iv_quick_2);
        assertEquals(host.app.getString(R.string.popup_go_pro_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Cleared so that the next lookup sees only dialogs shown after this point.
        ShadowAlertDialog.reset();

        QuickAppListActivity list = openList(host, R.id.iv_quick_1);
        // Inside the list, btn_show_app offers the pro version as well, recognized by the same
        // dialog title.
        list.findViewById(R.id.btn_show_app).performClick();
        assertEquals(host.app.getString(R.string.popup_go_pro_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void listStaysHiddenUntilAReloadQueuedBehindAnotherEnds() {
        AppHost host = AppHost.launch(true);
        List<Runnable> loads = new ArrayList<>();
        // Loads are collected instead of run, so the test decides when each background load
        // executes and in what order.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        host.click(R.id.iv_quick_0);
        ActivityController<QuickAppListActivity> controller = Robolectric.buildActivity(
                QuickAppListActivity.class, shadowOf(host.activity).getNextStartedActivity()).setup();
        // The user leaves and comes back while the first load still runs: a second one is queued.
        controller.pause().stop().restart().start().resume();
        // Taken before either load runs, so both loads update this same view.
        View listView = controller.get().findViewById(R.id.lv_quick_apps);

        // Once the first load finishes, the list stays hidden because a newer load is still
        // queued; only the last load shows it. Only the app itself is installed, so the list has
        // one row.
        loads.get(0).run();
        AppHost.idle();
        assertEquals(View.GONE, listView.getVisibility());
        loads.get(1).run();
        AppHost.idle();
        assertEquals(View.VISIBLE, listView.getVisibility());
        assertEquals(Arrays.asList("Blue Light Filter"), labels((ListView) listView));
    }
}
