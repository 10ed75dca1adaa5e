/*
 * Drives MainActivity's start-up paths and main-screen controls under Robolectric, each test from
 * a freshly launched host. It checks the overlay-permission gate, the start of the service and its
 * binding through MainActivity.serviceConnection, and the two-tab pager with its header images. It
 * also covers the popup menu's share, mail, store and contribution entries, the exit dialog on
 * back, and the update check. The update tests serve the version page from a local HttpServer only
 * while AppHost.launch runs, so the check must finish inside launch for its dialog to be found
 * afterwards.
 */
package net.galtevan.bluelight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;

import com.sun.net.httpserver.HttpServer;

import net.galtevan.bluelight.activity.MainActivity;
import net.galtevan.bluelight.service.ScreenFilterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void launchWithoutOverlayPermissionAsksAndStartsNothing() {
        // Without overlay permission, launch shows a dialog that cannot be cancelled, and neither
        // the service nor the notification exists yet.
        AppHost host = AppHost.launch(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertNull(host.service);
        assertNull(host.notification());

        // Accepting sends the user to the system overlay-permission settings screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(host.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void launchWithOverlayPermissionStartsBindsAndNotifies() {
        AppHost host = AppHost.launch(true);
        assertNotNull(host.service);
        // The connection is a static field of MainActivity, so that same object is looked up in
        // the shadow's list of bound connections.
        assertTrue(shadowOf(host.app).getBoundServiceConnections().contains(MainActivity.serviceConnection));
        assertEquals(R.layout.notification_normal_mode, host.notification().contentView.getLayoutId());
        // The first notification uses the normal-mode layout, the screen has exactly two tabs, and
        // the bottom view is shown.
        assertEquals(2, ((TabLayout) host.view(R.id.tl_main_tab_layout)).getTabCount());
        assertEquals(View.VISIBLE, host.view(R.id.adv_bottom).getVisibility());
    }

    @Test
    public void launchWhileTheServiceAlreadyRunsBindsToIt() {
        // Listing a running ScreenFilterService in the shadow ActivityManager before launch takes
        // the already-running path. That path must still bind and fill MainActivity's static
        // screenFilterService.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(RuntimeEnvironment.getApplication(), ScreenFilterService.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        AppHost host = AppHost.launch(true);
        assertTrue(shadowOf(host.app).getBoundServiceConnections().contains(MainActivity.serviceConnection));
        assertNotNull(ReflectionHelpers.getStaticField(MainActivity.class, "screenFilterService"));
    }

    @Test
    public void tabsSwitchPageAndHeader() {
        AppHost host = AppHost.launch(true);
        TabLayout tabs = host.view(R.id.tl_main_tab_layout);
        // Selecting tab 1 moves the pager to page 1 and shows the quick-app header image. It also
        // hides the owl image as INVISIBLE and gives the selected tab text the quick-app color.
        tabs.getTabAt(1).select();
        assertEquals(1, ((ViewPager) host.view(R.id.vp_main_view_pager)).getCurrentItem());
        assertEquals(View.VISIBLE, host.view(R.id.iv_top_quick_app).getVisibility());
        assertEquals(View.INVISIBLE, host.view(R.id.iv_top_owl).getVisibility());
        assertEquals(host.app.getResources().getColor(R.color.color_tab_layout_quick_app_text),
                tabs.getTabTextColors().getColorForState(new int[]{android.R.attr.state_selected}, 0));

        // Going back shows the owl again but hides the quick-app image as GONE, not INVISIBLE, so
        // the two directions use different hidden states.
        tabs.getTabAt(0).select();
        assertEquals(0, ((ViewPager) host.view(R.id.vp_main_view_pager)).getCurrentItem());
        assertEquals(View.VISIBLE, host.view(R.id.iv_top_owl).getVisibility());
        assertEquals(View.GONE, host.view(R.id.iv_top_quick_app).getVisibility());
    }

    /**
     * Clicks the menu button and returns the content of the newest popup window. It asserts the
     * popup is showing, so a missing popup fails here rather than in a later findViewById.
     */
    private View openMenu(AppHost host) {
        host.click(R.id.ll_popup_menu_button);
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /**
     * Entries that share content start a chooser; this unwraps the intent the chooser carries.
     * Each call takes the next started activity off the shadow's queue, so it checks the newest
     * one.
     */
    private Intent chosen(AppHost host) {
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void popupMenuEntries() {
        AppHost host = AppHost.launch(true);
        // Share shows a toast and offers plain text through the chooser.
        openMenu(host).findViewById(R.id.rl_popup_menu_share).performClick();
        assertEquals(host.app.getString(R.string.toast_popup_menu_show), ShadowToast.getTextOfLatestToast());
        assertEquals("text/plain", chosen(host).getType());

        View menu = openMenu(host);
        // Under the default locale the download entry is hidden; koreanMenuOffersTheDownloadEntry
        // covers the opposite case.
        assertEquals(View.GONE, menu.findViewById(R.id.rl_popup_menu_bw_download).getVisibility());
        menu.findViewById(R.id.rl_popup_menu_email).performClick();
        // The mail text carries the device model with the OS release, and the app version with the
        // package name and the language code, here en.
        String text = chosen(host).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Device: " + Build.MODEL + " (" + Build.VERSION.RELEASE + ")"));
        assertTrue(text, text.contains("App: 3.0.6 [net.galtevan.bluelight / en]"));

        // The menu is opened afresh before each entry, and openMenu checks that the new popup is
        // showing.
        openMenu(host).findViewById(R.id.rl_popup_menu_pro).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=net.galtevan.bluelight.pro",
                shadowOf(host.activity).getNextStartedActivity().getDataString());

        openMenu(host).findViewById(R.id.rl_popup_menu_contribution).performClick();
        assertEquals(host.app.getString(R.string.popup_contribution_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void koreanMenuOffersTheDownloadEntry() {
        // The qualifiers are set before launch so that the activity is created with the Korean
        // configuration.
        RuntimeEnvironment.setQualifiers("ko");
        AppHost host = AppHost.launch(true);
        View entry = openMenu(host).findViewById(R.id.rl_popup_menu_bw_download);
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();
        assertEquals("https://play.google.com/store/apps/details?id=net.galtevan.booksway",
                shadowOf(host.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backKeyAsksBeforeExiting() {
        AppHost host = AppHost.launch(true);
        // Back does not finish the activity at once; it shows a custom dialog with cancel and exit
        // buttons.
        host.activity.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.btn_cancel).performClick();
        assertFalse(exit.isShowing());
        assertFalse(host.activity.isFinishing());

        // The earlier dialog reference is used again here, and its exit button finishes the
        // activity.
        host.activity.onBackPressed();
        exit.findViewById(R.id.btn_exit).performClick();
        assertTrue(host.activity.isFinishing());
    }

    /**
     * The version page is served on this machine; the test JVM's hosts file points its host there.
     */
    private AppHost launchWithVersionPage(String version) throws Exception {
        // Binding port 80 on the loopback address needs the JVM to be allowed that port; create
        // throws otherwise, and the test fails before launch.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        // The version sits alone on the line after "version:", and the Content-Length is set from
        // the byte count of the UTF-8 page.
        server.createContext("/app_version/blue_light.html", exchange -> {
            byte[] page = ("<html>\n<body>\nversion:\n" + version + "\n</body>\n</html>\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // The server is stopped in finally even when launch throws, so the port is free for the
        // next test.
        try {
            return AppHost.launch(true);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void newerVersionOffersTheUpdate() throws Exception {
        // The app reports version 3.0.6 (see the mail text), so 3.1.0 is newer and an update
        // dialog appears; accepting opens the store page and finishes the activity.
        AppHost host = launchWithVersionPage("3.1.0");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.popup_update_title), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("https://play.google.com/store/apps/details?id=net.galtevan.bluelight",
                shadowOf(host.activity).getNextStartedActivity().getDataString());
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void sameVersionOffersNothing() throws Exception {
        // An equal version shows no AlertDialog at all during launch, so the latest dialog is
        // null.
        launchWithVersionPage("3.0.6");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unreadableVersionOffersNothing() throws Exception {
        // The version followed by a trailing space no longer matches a plain version, and the test
        // expects that to give no offer at all rather than to count as newer.
        launchWithVersionPage("3.0.6 ");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
