/*
 * Shows the quick-app settings screen: an enable toggle, a flash-light switch and five app slots,
 * of which slots 0 and 1 hold a chosen app and slots 2 to 4 always show a lock icon. Static
 * appContext and preferences, filled lazily by ensureInitialized, are shared with the static
 * QuickAppReceiver, which redraws the flash-light icon through the static flashLightToggle.
 * onCreateView inflates the layout and binds views and listeners, and onResume rebuilds the view
 * state from preferences and the installed package list. User actions become broadcasts to other
 * components; this fragment itself writes preferences only to clear a slot.
 */
package net.galtevan.bluelight.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.List;

import net.galtevan.bluelight.R;
import net.galtevan.bluelight.activity.QuickAppListActivity;
import net.galtevan.bluelight.classes.BlueLightApplication;
import net.galtevan.bluelight.listeners.ToggleState;
import net.galtevan.bluelight.prefs.PrefKeys;
import net.galtevan.bluelight.util.Logger;
import net.galtevan.bluelight.util.ThemeResources;

public class FragmentQuickApp extends Fragment {

    /**
     * Static so QuickAppReceiver can use them without a fragment instance; both stay null until
     * ensureInitialized runs.
     */
    private static Context appContext;
    private static SharedPreferences preferences;

    /**
     * Reloaded on each initView, so an app installed or removed while the screen was paused is
     * seen on resume.
     */
    PackageManager packageManager;
    List<PackageInfo> installedPackages;

    private RelativeLayout quickAppLayout;
    private ToggleButton quickAppToggle;
    /**
     * Static so the receiver can redraw it; holds the view from the latest onCreateView until
     * onDestroyView.
     */
    private static ImageView flashLightToggle;
    /**
     * Supplied through setCameraPermissionChecker; flash-light clicks call it, so it must be set
     * before the screen is used.
     */
    private static ToggleState cameraPermissionChecker;
    /**
     * Indexed like PrefKeys.quickAppKeys; findViews fills all five entries, and initView needs
     * them filled.
     */
    private ImageView[] quickAppIcons = new ImageView[5];

    /**
     * The most recently built dialog; onPause dismisses it so it does not outlive the screen.
     */
    private AlertDialog dialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log("FragmentQuickApp", "onCreateView");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_quick_app, container, false);

        ensureInitialized();

        findViews(v);

        setEvents();

        // Must come after inflation because it sets focus and a key listener on the root view.
        setBackKeyListener(v);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("FragmentQuickApp", "onCreate");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.log("FragmentQuickApp", "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.log("FragmentQuickApp", "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.log("FragmentQuickApp", "onDestroyView");
        // Clears the static reference so the old view is not held, and so a later receiver call
        // skips the redraw.
        flashLightToggle = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("FragmentQuickApp", "onResume");

        // Runs after onCreateView, so findViews has already bound the views that initView reads.
        initView();

        // Sent after initView, which may have just cleared the keys of slots whose app is no
        // longer installed.
        sendRefreshNotification();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log("FragmentQuickApp", "onPause");

        // The toast is shared through BlueLightApplication, so one left showing would stay on
        // screen after leaving.
        if (BlueLightApplication.toast != null) {
            BlueLightApplication.toast.cancel();
        }

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("FragmentQuickApp", "onDestroy");
    }

    private void initView() {
        Logger.log("FragmentQuickApp", "initView");

        ensureInitialized();

        // Defaults to false when the key has never been written.
        boolean bEnableQuickApp = preferences.getBoolean("PREF_ENABLE_QUICK_APP", false);
        quickAppToggle.setChecked(bEnableQuickApp);

        packageManager  = appContext.getPackageManager();
        installedPackages = appContext.getPackageManager()
                .getInstalledPackages(0);

        // Picks the on or off icon from PREF_ENABLE_FLASH_LIGHT before the click listener is
        // attached.
        updateFlashLightToggle();

        flashLightToggle.setOnClickListener(clickListener);

        for (int i = 0; i < 5; i++) {
            quickAppIcons[i].setOnClickListener(clickListener);
            // Only slots 0 and 1 can be cleared by a long click; slots 2 to 4 get a click listener
            // only.
            if (i <= 1) {
                quickAppIcons[i].setOnLongClickListener(longClickListener);
            }
            // A slot with no stored package name keeps whatever drawable it already shows.
            String loadAppName = preferences.getString(PrefKeys.quickAppKeys[i], null);
            if (loadAppName != null) {
                // count tracks how many packages were checked; with 40 installed packages and no
                // match, count reaches 40 on the last one and the slot key is cleared. If the
                // package list is empty, the loop never runs and the key is kept.
                int count = 0;
                for (PackageInfo packageInfo : installedPackages) {
                    ApplicationInfo ai = packageInfo.applicationInfo;
                    count += 1;
                    if (packageInfo.packageName.equals(loadAppName)) {
                        quickAppIcons[i].setImageDrawable(ai.loadIcon(appContext.getPackageManager()));
                        break;
                    } else {
                        if (count == installedPackages.size()) {
                            // 当前加载的App不存在的话,则删除存储key值
                            SharedPreferences.Editor editor = preferences.edit();
                            // Putting null in SharedPreferences removes the key, so the slot reads
                            // as empty from then on.
                            editor.putString(PrefKeys.quickAppKeys[i], null);
                            editor.apply();
                        }
                    }
                }
            }
        }

        // Slots 2 to 4 are reset to the lock icon on every resume, whatever is stored under their
        // keys.
        quickAppIcons[2].setImageDrawable(ThemeResources
                .getDrawableCompat(appContext, R.drawable.icon_add_quick_lock));
        quickAppIcons[3].setImageDrawable(ThemeResources
                .getDrawableCompat(appContext, R.drawable.icon_add_quick_lock));
        quickAppIcons[4].setImageDrawable(ThemeResources
                .getDrawableCompat(appContext, R.drawable.icon_add_quick_lock));
    }

    public void setBackKeyListener(View contentView) {
        Logger.log("FragmentQuickApp", "setBackKey");
        // The root view must be focusable and focused, or it receives no key events and the
        // listener never fires.
        contentView.setFocusableInTouchMode(true);
        contentView.requestFocus();
        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting on ACTION_UP alone makes one press trigger onBackPressed once rather than
                // on both down and up; returning true consumes the event, while every other key is
                // passed on.
                if (keyCode == KeyEvent.KEYCODE_BACK &&
                        event.getAction() == KeyEvent.ACTION_UP) {
                    getActivity().onBackPressed();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Being static, it holds no fragment reference and reaches the screen only through the static
     * fields, so it must call ensureInitialized before updateFlashLightToggle reads preferences.
     */
    public static class QuickAppReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.log("FragmentQuickApp", "QuickAppReceiver action : " + action);

            ensureInitialized();

            // Any action other than the flash-light one is logged and ignored.
            switch (action) {
                case "bluelight.intent.action.ACTION_ENABLE_QUICK_APP_FLASH_LIGHT":
                    updateFlashLightToggle();
                    break;
            }
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.log("FragmentQuickApp", "onClick");
            ensureInitialized();
            Intent intent =
                    new Intent(appContext.getApplicationContext(), QuickAppListActivity.class);

            // One listener serves every clickable view, so the branch is chosen by view id.
            switch (v.getId()) {

                case R.id.tb_quick_app_enable:
                    // By the time onClick runs the ToggleButton has already flipped, so isChecked
                    // is the state the user just chose.
                    boolean isChecked = quickAppToggle.isChecked();
                    sendQuickAppEnableBroadcast(isChecked);
                    showQuickAppToast();
                    break;

                case R.id.iv_enable_flash_light:
                    // While PREF_ENABLE_FLASH_LIGHT is false a confirmation dialog comes first;
                    // when true, the broadcast goes out directly. Both paths send only once the
                    // camera permission is granted.
                    if (!preferences.getBoolean("PREF_ENABLE_FLASH_LIGHT", false)) {
                        // Not cancelable, so only its two buttons close it.
                        dialog = new AlertDialog.Builder(getActivity())
                                .setCancelable(false)
                                .setTitle(getResources().getString(R.string.str_dialog_flash_light_off_title))
                                .setMessage(getResources().getString(R.string.str_dialog_flash_light_off_message))
                                .setNegativeButton(
                                        getResources().getString(R.string.str_dialog_flash_light_off_cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                FragmentQuickApp.this.dialog.dismiss();
                                                FragmentQuickApp.this.dialog = null;
                                            }
                                        })
                                .setPositiveButton(
                                        getResources().getString(R.string.str_dialog_flash_light_off_confirm),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // The broadcast and toast follow only when
                                                // checkCameraPermission returns true; otherwise the
                                                // click ends with nothing sent.
                                                if (cameraPermissionChecker.checkCameraPermission()) {
                                                    sendEnableFlashLightBroadcast();
                                                    showFlashLightToast();
                                                }
                                            }
                                        })
                                .create();
                        if (dialog != null) dialog.show();
                    } else {
                        if (cameraPermissionChecker.checkCameraPermission()) {
                            sendEnableFlashLightBroadcast();
                            showFlashLightToast();
                        }
                    }
                    break;

                case R.id.iv_quick_0:
                    // The slot index, 0 or 1, goes to QuickAppListActivity as QUICK_APP_INDEX.
                    intent.putExtra("QUICK_APP_INDEX", 0);
                    startActivity(intent);
                    break;

                case R.id.iv_quick_1:
                    intent.putExtra("QUICK_APP_INDEX", 1);
                    startActivity(intent);
                    break;

                case R.id.iv_quick_2:
                    // Slots 2 to 4 open the same dialog instead of the app list.
                    showGoProDialog();
                    break;

                case R.id.iv_quick_3:
                    showGoProDialog();
                    break;

                case R.id.iv_quick_4:
                    showGoProDialog();
                    break;

            }
        }

    };

    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Logger.log("FragmentQuickApp", "onLongClick");
            ensureInitialized();

            // Stays 0 when the view is iv_quick_0, which has no case of its own.
            int workPosition = 0;
            SharedPreferences.Editor editor = preferences.edit();
            switch (v.getId()) {
                case R.id.iv_quick_1:
                    workPosition = 1;
                    break;
                case R.id.iv_quick_2:
                    workPosition = 2;
                    break;
                case R.id.iv_quick_3:
                    workPosition = 3;
                    break;
                case R.id.iv_quick_4:
                    workPosition = 4;
                    break;
            }
            // Clears the slot key and shows the add icon at once instead of waiting for the next
            // initView.
            editor.putString(PrefKeys.quickAppKeys[workPosition], null);
            editor.apply();
            quickAppIcons[workPosition].setImageResource(R.drawable.icon_add_quick);

            // Sent after the key is cleared so receivers see the updated preferences.
            sendRefreshNotification();
            return true;
        }
    };

    private void showGoProDialog() {
        // The positive button opens a store page through ACTION_VIEW; the negative button
        // dismisses the dialog and clears the field. Because it is not cancelable, back does not
        // close it, but onPause still dismisses it.
        dialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setTitle(getResources().getString(R.string.popup_go_pro_title))
                .setMessage(getResources().getString(R.string.popup_go_pro_message))
                .setNegativeButton(
                        getResources().getString(R.string.popup_go_pro_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                FragmentQuickApp.this.dialog.dismiss();
                                FragmentQuickApp.this.dialog = null;
                            }
                        })
                .setPositiveButton(
                        getResources().getString(R.string.popup_go_pro_confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=com.example.bluelight.pro"));
                                startActivity(intent);
                            }
                        })
                .create();
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Static, and uses appContext directly, so ensureInitialized must have run first.
     */
    private static void sendRefreshNotification() {
        Logger.log("FragmentQuickApp", "callRefreshNotification");
        Intent intent = new Intent();
        intent.setAction("bluelight.intent.action.ACTION_REFRESH_NOTIFICATION");
        appContext.sendBroadcast(intent);
    }

    private void sendEnableFlashLightBroadcast() {
        Logger.log("FragmentQuickApp", "callServiceEnableQuickAppFlashLight");
        Intent intent = new Intent();
        intent.setAction("bluelight.intent.action.ACTION_ENABLE_QUICK_APP_FLASH_LIGHT");
        appContext.sendBroadcast(intent);
    }

    /**
     * Does nothing when no view exists, so a broadcast that arrives while the screen is gone is
     * ignored.
     */
    private static void updateFlashLightToggle() {
        Logger.log("FragmentQuickApp", "setToggleFlashLight");
        if (flashLightToggle != null) {
            if (preferences.getBoolean("PREF_ENABLE_FLASH_LIGHT", false)) {
                flashLightToggle.setImageDrawable(ThemeResources.getDrawableCompat(
                        appContext, R.drawable.toggle_button_enable_flash_light_on_icon));
            } else {
                flashLightToggle.setImageDrawable(ThemeResources.getDrawableCompat(
                        appContext, R.drawable.toggle_button_enable_flash_light_off_icon));
            }
        }
    }

    /**
     * appContext is filled first because preferences are opened from it; each field is filled only
     * while it is still null.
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
     * Cancels any toast still showing, so a quick second click replaces the old message instead of
     * queuing behind it.
     */
    private void showQuickAppToast() {
        if (BlueLightApplication.toast != null) {
            BlueLightApplication.toast.cancel();
        }
        // Reads the preference as it stands at this moment: true picks the _off text with
        // LENGTH_SHORT, and false picks the _on text with LENGTH_LONG.
        if (preferences.getBoolean("PREF_ENABLE_QUICK_APP", false)) {
            BlueLightApplication.toast = Toast.makeText(
                    appContext, getResources().getString(R.string.toast_enable_quick_app_off), Toast.LENGTH_SHORT);
        } else {
            BlueLightApplication.toast = Toast.makeText(
                    appContext, getResources().getString(R.string.toast_enable_quick_app_on), Toast.LENGTH_LONG);
        }
        // Places the toast at the bottom, raised by a y offset of 100 pixels.
        BlueLightApplication.toast.setGravity(Gravity.BOTTOM, 0, 100);
        BlueLightApplication.toast.show();
    }

    private void showFlashLightToast() {
        if (BlueLightApplication.toast != null) {
            BlueLightApplication.toast.cancel();
        }
        // Follows the same rule as showQuickAppToast, using PREF_ENABLE_FLASH_LIGHT and the
        // flash-light strings.
        if (preferences.getBoolean("PREF_ENABLE_FLASH_LIGHT", false)) {
            BlueLightApplication.toast = Toast.makeText(
                    appContext, getResources().getString(R.string.toast_enable_flash_light_off), Toast.LENGTH_SHORT);
        } else {
            BlueLightApplication.toast = Toast.makeText(
                    appContext, getResources().getString(R.string.toast_enable_flash_light_on), Toast.LENGTH_LONG);
        }
        BlueLightApplication.toast.setGravity(Gravity.BOTTOM, 0, 100);
        BlueLightApplication.toast.show();
    }

    /**
     * Static, so one checker is shared by every instance of this fragment.
     */
    public static void setCameraPermissionChecker(ToggleState toggleState) {
        cameraPermissionChecker = toggleState;
    }

    /**
     * The toggle state picks one of two distinct actions; no extra is attached.
     */
    private void sendQuickAppEnableBroadcast(boolean isChecked) {
        Logger.log("FragmentQuickApp", "callServiceEnableQuickApp : " + isChecked);
        Intent intent = new Intent();
        if (isChecked) {
            intent.setAction("bluelight.intent.action.ACTION_ENABLE_QUICK_APP_ON");
        } else {
            intent.setAction("bluelight.intent.action.ACTION_ENABLE_QUICK_APP_OFF");
        }
        appContext.sendBroadcast(intent);
    }

    /**
     * Casts assume the layout types; a missing id leaves the matching field null.
     */
    private void findViews(View rootView) {
        Logger.log("FragmentQuickApp", "setFindViewByIds");

        quickAppToggle = (ToggleButton)rootView.findViewById(R.id.tb_quick_app_enable);

        quickAppLayout = (RelativeLayout)rootView.findViewById(R.id.rl_enable_quick_app);

        flashLightToggle = (ImageView)rootView.findViewById(R.id.iv_enable_flash_light);

        quickAppIcons[0] = (ImageView)rootView.findViewById(R.id.iv_quick_0);
        quickAppIcons[1] = (ImageView)rootView.findViewById(R.id.iv_quick_1);
        quickAppIcons[2] = (ImageView)rootView.findViewById(R.id.iv_quick_2);
        quickAppIcons[3] = (ImageView)rootView.findViewById(R.id.iv_quick_3);
        quickAppIcons[4] = (ImageView)rootView.findViewById(R.id.iv_quick_4);

    }

    /**
     * The slot icons and flash-light icon get their listeners in initView, not here.
     */
    private void setEvents() {
        quickAppToggle.setOnClickListener(clickListener);
        quickAppLayout.setOnClickListener(clickListener);
    }
}
