/*
 * Main screen of the app. It shows two tabs, the blue-light filter at position 0 and the quick-app
 * at position 1, under a header whose image, owl animation and tab text colours follow the
 * selected tab. It also shows a bottom banner ad, an exit dialog with its own ad, and a popup menu
 * opened from a header button. ScreenFilterService is started if needed and bound in onResume,
 * then unbound in onStop. The service reference, context, preferences and camera are static, so
 * the nested BlueLightReceiver can forward broadcast actions to the service without an activity
 * instance. Permission checks are handed to the fragments through a ToggleState callback, and each
 * missing permission raises a dialog that leads to system settings or to a runtime camera request.
 */
package net.galtevan.bluelight.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

import net.galtevan.bluelight.R;
import net.galtevan.bluelight.adapter.TabPagerAdapter;
import net.galtevan.bluelight.classes.BlueLightApplication;
import net.galtevan.bluelight.classes.NonSwipeAbleViewPager;
import net.galtevan.bluelight.classes.ScreenBrightnessModeObserver;
import net.galtevan.bluelight.classes.ScreenBrightnessObserver;
import net.galtevan.bluelight.fragment.FragmentBlueLight;
import net.galtevan.bluelight.fragment.FragmentQuickApp;
import net.galtevan.bluelight.listeners.ToggleState;
import net.galtevan.bluelight.service.ScreenFilterService;
import net.galtevan.bluelight.util.DialogHelper;
import net.galtevan.bluelight.util.Logger;
import net.galtevan.bluelight.util.ThemeResources;
import net.galtevan.bluelight.util.UpdateChecker;

/**
 * The activity is itself the click listener of the popup menu button, which bindViews registers;
 * onClick dispatches on the clicked view's id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static so the receiver and the static service helpers can read them. initStaticContext fills
     * both lazily, and prefs must be set before any helper reads a preference, or the helper
     * throws a NullPointerException.
     */
    private static Context appContext;
    private static SharedPreferences prefs;
    /**
     * Starts as true, so the guard in onCreate passes over showWelcomeToast; showWelcomeToast sets
     * the flag to true as well.
     */
    private boolean welcomeToastShown = true;
    /**
     * Per instance, so the popup-menu hint toast appears on the first menu click of each new
     * activity instance, including one recreated after a configuration change.
     */
    private boolean popupMenuToastShown = false;
    /**
     * Created lazily and shared by the update prompt and the contribution menu item.
     */
    private DialogHelper popupDialog = null;
    private RelativeLayout topContents;
    private NonSwipeAbleViewPager viewPager;
    private TabLayout tabLayout;
    private ImageView owlImage;
    private ImageView quickAppImage;
    private TabPagerAdapter pagerAdapter;
    /**
     * showPopupMenu replaces this with a new window on every call, and the item listeners dismiss
     * whichever window is stored here at click time.
     */
    private PopupWindow popupWindow;
    private LinearLayout popupMenuButton;
    private LinearLayout popupMenuBox;
    private Dialog exitDialog;
    /**
     * Together with alertDialog, this holds at most one permission dialog; showPermissionDialog
     * dismisses and drops the previous pair before it builds a new one.
     */
    private AlertDialog.Builder dialogBuilder = null;
    private AlertDialog alertDialog = null;
    /**
     * Both observers are registered in initObservers and unregistered in onDestroy, so they live
     * as long as the activity instance.
     */
    private ScreenBrightnessObserver brightnessObserver = null;
    private ScreenBrightnessModeObserver brightnessModeObserver = null;
    private AnimationDrawable owlAnimation;
    /**
     * Static so the receiver can toggle the torch from outside the activity. flashOn is true only
     * while camera holds an opened Camera in torch mode, and executeFlashLight keeps the two
     * fields in step.
     */
    static Camera camera = null;
    static boolean flashOn = false;
    /**
     * Set on the first connection and cleared on disconnect. Every callService helper checks it
     * for null, so a broadcast that arrives while the service is unbound is silently dropped.
     */
    private static ScreenFilterService screenFilterService;
    /**
     * Paused in onPause. exitAdView stays null until the exit dialog has been built.
     */
    private AdView bottomAdView = null;
    private AdView exitAdView = null;
    /**
     * Both checks open a permission dialog when the permission is missing, so calling them can
     * change the UI.
     */
    private ToggleState permissionCallback = new ToggleState() {
        @Override
        public boolean checkWriteSettingsPermission() {
            return MainActivity.this.checkWriteSettingsPermission();
        }
        @Override
        public boolean checkCameraPermission() {
            return MainActivity.this.checkCameraPermission();
        }
    };

    /**
     * Static and final, so bindService in onResume and unbindService in onStop always pass the
     * same connection object; unbindService only accepts the object given to bindService.
     */
    public static final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.log("MainActivity", "onServiceConnected");
            // Only the first binder is kept. A later connection replaces the reference only after
            // onServiceDisconnected has reset it to null.
            if (screenFilterService == null) {
                screenFilterService = ((ScreenFilterService.ScreenBinder) service).getService();
            }
            // appContext is read right below, and this callback may be the first static code to
            // run in the process.
            initStaticContext();

            // 앱 프로세스가 서비스 중요도로 실행 중이면 노티피케이션을 갱신한다.
            ActivityManager am = (ActivityManager)appContext.getSystemService(ACTIVITY_SERVICE);
            // getRunningAppProcesses may return null, which the next check handles; on newer
            // platforms the list is limited to the caller's own processes.
            List<ActivityManager.RunningAppProcessInfo> appProcessInfos = am.getRunningAppProcesses();
            if(appProcessInfos != null)
                for (int i=0; i < appProcessInfos.size(); i++) {
                    ActivityManager.RunningAppProcessInfo appProcess = appProcessInfos.get(i);
                    // Only the main process, whose name equals the package, counts. The
                    // notification is refreshed when that process has service importance, for
                    // example while the service runs with no visible activity.
                    if (appProcess.processName.equals("net.galtevan.bluelight")) {
                        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                            callServiceRefreshNotification();
                        }
                    }
                }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.log("MainActivity", "onServiceDisconnected");
            // From here on every helper is a no-op until the next onServiceConnected.
            screenFilterService = null;
        }
    };

    /**
     * Idempotent: each field is filled only when null, so the repeated calls from onCreate,
     * onServiceConnected and onReceive cost nothing after the first. appContext is filled first
     * because prefs is built from it.
     */
    private static void initStaticContext() {
        if (appContext == null) {
            appContext = BlueLightApplication.getAppContext();
        }
        if (prefs == null) {
            // The file name must match the one passed to setDefaultValues in onCreate, or the
            // defaults would be written to a different file than the one read here.
            prefs = appContext.getSharedPreferences("E2ST_BLUE_LIGHT_FREE", Context.MODE_PRIVATE);
        }
    }

    private void bindViews() {
        Logger.log("MainActivity", "setFindViewByIds");

        topContents = (RelativeLayout) findViewById(R.id.rl_top_contents);
        viewPager = (NonSwipeAbleViewPager) findViewById(R.id.vp_main_view_pager);
        tabLayout = (TabLayout) findViewById(R.id.tl_main_tab_layout);
        owlImage = (ImageView) findViewById(R.id.iv_top_owl);
        // The owl view's background must be an animation drawable, or this cast throws a
        // ClassCastException during onCreate.
        owlAnimation = (AnimationDrawable) owlImage.getBackground();
        quickAppImage = (ImageView) findViewById(R.id.iv_top_quick_app);
        popupMenuButton = (LinearLayout) findViewById(R.id.ll_popup_menu_button);
        popupMenuButton.setOnClickListener(this);
    }

    /**
     * Loads the bottom banner each time it is called. The exit dialog and its ad are built only
     * once per instance, and both ads use the same request.
     */
    private void initAdsAndExitDialog() {
        Logger.log("MainActivity", "initView");

        bottomAdView = (AdView)findViewById(R.id.adv_bottom);
        bottomAdView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        bottomAdView.loadAd(adRequest);

        if (exitDialog == null) {
            exitDialog = new Dialog(this, R.style.DialogTheme);
            exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            exitDialog.setContentView(R.layout.popup_exit_ads);
            Button btnCancel = (Button) exitDialog.findViewById(R.id.btn_cancel);
            Button btnExit = (Button) exitDialog.findViewById(R.id.btn_exit);

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel only hides the dialog; the dialog and its loaded ad stay in place for
                    // the next back press.
                    exitDialog.dismiss();
                }
            });
            btnExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before finish so its window does not outlive the
                    // activity.
                    exitDialog.dismiss();
                    finish();
                }
            });

            exitAdView = (AdView)exitDialog.findViewById(R.id.adv_exit_popup);
            exitAdView.loadAd(adRequest);
        }
    }

    private void showWelcomeToast() {
        Logger.log("MainActivity", "showBlueLightWelcomeToast");
        // One toast at a time is kept in BlueLightApplication.toast, so the previous one is
        // cancelled before it is replaced.
        if (BlueLightApplication.toast != null) {
            BlueLightApplication.toast.cancel();
        }

        BlueLightApplication.toast = Toast.makeText(appContext, getResources().getString(R.string.toast_blue_light_welcome), Toast.LENGTH_LONG);
        // Anchored to the bottom edge and raised 100 pixels, so it stays clear of the bottom
        // banner area.
        BlueLightApplication.toast.setGravity(Gravity.BOTTOM, 0, 100);
        BlueLightApplication.toast.show();
        welcomeToastShown = true;
    }

    /**
     * The fragment classes receive the callback through static setters, so this must run before
     * either fragment asks for a permission check.
     */
    private void initInterfaceCallbacks() {
        Logger.log("MainActivity", "initInterfaceCallBack");
        FragmentQuickApp.setCameraPermissionChecker(permissionCallback);
        FragmentBlueLight.setBrightnessPermissionChecker(permissionCallback);
    }

    private void initObservers() {
        Logger.log("MainActivity", "initObserver");
        brightnessObserver = new ScreenBrightnessObserver(this);
        // notifyForDescendants is false, so only changes to this exact setting URI reach the
        // observer.
        getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), false, brightnessObserver);
        brightnessModeObserver = new ScreenBrightnessModeObserver(this);
        getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), false, brightnessModeObserver);
    }

    /**
     * Runs only when isNetworkOn reports a connection. When UpdateChecker reports an update, an
     * action dialog opens whose confirm button starts the store listing intent.
     */
    private void checkVersionUpdate() {
        Logger.log("MainActivity", "checkVersion");
        if (isNetworkOn()) {
            UpdateChecker updateChecker = new UpdateChecker();
            boolean isUpdatable = updateChecker.isUpdateAvailable(this);
            if (isUpdatable) {
                if (popupDialog == null) {
                    popupDialog = new DialogHelper(this);
                }
                String title, message, confirm, cancel;
                title = getResources().getString(R.string.popup_update_title);
                message = getResources().getString(R.string.popup_update_message);
                confirm = getResources().getString(R.string.popup_update_confirm);
                cancel = getResources().getString(R.string.popup_update_cancel);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.galtevan.bluelight"));
                popupDialog.showActionDialog(title, message, confirm, cancel, intent);
            }
        }
    }

    /**
     * From Lollipop on, all networks are scanned and the first one in CONNECTED state returns
     * true; a null array returns false. On older versions mobile, then Wi-Fi, then WiMAX are tried
     * in that order. For example, with mobile down and Wi-Fi connected, the second check returns
     * true.
     */
    private boolean isNetworkOn() {
        Logger.log("MainActivity", "checkNetworkOn");
        boolean isReturn = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = cm.getAllNetworks();
            if (networks == null) {
                isReturn = false;
            } else {
                NetworkInfo networkInfo;
                for (Network network : networks) {
                    networkInfo = cm.getNetworkInfo(network);
                    if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        isReturn = true;
                        break;
                    }
                }
            }
        } else {
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobile != null && mobile.isConnected()) {
                isReturn = true;
            } else {
                NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifi != null && wifi.isConnected()) {
                    isReturn = true;
                } else {
                    NetworkInfo wimax = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
                    if (wimax != null && wimax.isConnected()) {
                        isReturn = true;
                    }
                }
            }
        }
        return isReturn;
    }

    /**
     * Returns true below Android M, where overlays need no runtime grant. On M and later a missing
     * grant shows dialog type 0 and returns false, and onResume then neither starts nor binds the
     * service.
     */
    private boolean checkOverlayPermission() {
        Logger.log("MainActivity", "checkPermissionOverlay");
        boolean isReturn = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.canDrawOverlays(this)) {
                // 0 : 오버레이 권한
                showPermissionDialog(0);
            } else {
                isReturn = true;
            }
        } else {
            isReturn = true;
        }
        return isReturn;
    }

    /**
     * Defaults to true, so only a missing grant on M or later returns false, and that case also
     * shows dialog type 1.
     */
    public boolean checkWriteSettingsPermission() {
        Logger.log("MainActivity", "checkPermissionWriteSettings");
        boolean isReturn = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(appContext)) {
                // 1 : 시스템 설정 쓰기 권한
                showPermissionDialog(1);
                isReturn = false;
            }
        }
        return isReturn;
    }

    /**
     * Returns true below API 23, where the permission is granted at install. When it is denied,
     * the filter and the schedule are switched off in the bound service before the dialog is shown.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkCameraPermission() {
        Logger.log("MainActivity", "checkPermissionCamera");
        boolean isReturn = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only the current grant state is checked; no rationale is shown before the dialog.
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (screenFilterService != null) {
                    try {
                        screenFilterService.disableBlueLightFilter();
                        screenFilterService.disableBlueLightSchedule();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // 2 : 카메라 권한
                showPermissionDialog(2);
                isReturn = false;
            }
        }
        return isReturn;
    }

    /**
     * Does nothing if the dialog has not been built, in which case a back press has no visible
     * effect.
     */
    private void showExitDialog() {
        if (exitDialog != null) {
            exitDialog.show();
        }
    }

    private void showPopupMenuToast() {
        Logger.log("MainActivity", "showPopupMenuToast");
        if (BlueLightApplication.toast != null) {
            BlueLightApplication.toast.cancel();
        }

        BlueLightApplication.toast = Toast.makeText(appContext, getResources().getString(R.string.toast_popup_menu_show), Toast.LENGTH_LONG);
        BlueLightApplication.toast.setGravity(Gravity.BOTTOM, 0, 100);
        BlueLightApplication.toast.show();
        popupMenuToastShown = true;
    }

    private void showPopupMenu() {
        Logger.log("MainActivity", "onPopupMenuShow");
        // The menu is inflated into this container of the activity layout, and popupView is what
        // inflate returns.
        LinearLayout popupMenuContainer = (LinearLayout) findViewById(R.id.ll_blue_light_popup_menu);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.blue_light_popup_menu, popupMenuContainer);

        /*
         * popupMenuBox는 popupMenu 레이아웃 내부의 전체 컨테이너이므로
         * 백그라운드 드로어블 이미지를 설정하여 배경색을 설정한다.
         */
        popupMenuBox = (LinearLayout) popupView.findViewById(R.id.ll_blue_light_popup_menu_box);
        // Tab 0 is the blue-light tab, so the menu background matches the tab shown when the menu
        // opens.
        if (tabLayout.getSelectedTabPosition() == 0) {
            popupMenuBox.setBackgroundResource(R.drawable.layout_popup_menu_background_blue_light);
        } else {
            popupMenuBox.setBackgroundResource(R.drawable.layout_popup_menu_background_quick_app);
        }

        popupWindow = new PopupWindow(this);
        popupWindow.setContentView(popupView);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable, so a touch outside the window or a back press reaches
        // the popup and closes it instead of the activity.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(null);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupWindow.dismiss();
            }
        });

        // The window's top-left is placed at the button's screen position with no gravity. For
        // example, a button at screen (980, 60) puts the popup at x 980, y 60.
        int[] location = new int[2];
        popupMenuButton.getLocationOnScreen(location);

        popupWindow.showAtLocation(popupView, Gravity.NO_GRAVITY, location[0], location[1]);

        RelativeLayout rl_popup_menu_close = (RelativeLayout) popupView.findViewById(R.id.rl_popup_menu_close);
        RelativeLayout rl_popup_menu_pro = (RelativeLayout) popupView.findViewById(R.id.rl_popup_menu_pro);
        RelativeLayout rl_popup_menu_share = (RelativeLayout) popupView.findViewById(R.id.rl_popup_menu_share);
        RelativeLayout rl_popup_menu_star = (RelativeLayout) popupView.findViewById(R.id.rl_popup_menu_star);
        RelativeLayout rl_popup_menu_facebook = (RelativeLayout) popupView.findViewById(R.id.rl_popup_menu_facebook);
        RelativeLayout rl_popup_menu_bw_download = (RelativeLayout) popupView.findViewById(R.id.rl_popup_menu_bw_download);
        RelativeLayout rl_popup_menu_email = (RelativeLayout) popupView.findViewById(R.id.rl_popup_menu_email);
        RelativeLayout rl_popup_menu_contribution = (RelativeLayout) popupView.findViewById(R.id.rl_popup_menu_contribution);

        // Every item closes the popup before it acts, so the menu is never left open behind a
        // started activity or dialog.
        rl_popup_menu_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        rl_popup_menu_pro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                popupWindow.dismiss();
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.galtevan.bluelight.pro"));
                startActivity(intent);
            }
        });

        // The share text joins three string resources and ends with the store URL, offered through
        // a chooser titled by a fourth resource.
        rl_popup_menu_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.str_sub_menu_share_subject));
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.str_sub_menu_share_detail1) +
                        getString(R.string.str_sub_menu_share_detail2) +
                        getString(R.string.str_sub_menu_share_detail3) +
                        "https://play.google.com/store/apps/details?id=net.galtevan.bluelight");

                startActivity(Intent.createChooser(intent, getResources().getText(R.string.str_sub_menu_share_title)));
            }
        });

        rl_popup_menu_star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                popupWindow.dismiss();
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.galtevan.bluelight"));
                startActivity(intent);
            }
        });

        rl_popup_menu_facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                popupWindow.dismiss();
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/samplepage"));
                startActivity(intent);
            }
        });

        String language;

        // On N and later the first locale of the list is used; earlier versions have only the
        // single configuration locale. Either way getLanguage gives the code alone, such as "ko".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            language =  getResources().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            language =  getResources().getConfiguration().locale.getLanguage();
        }

        // The extra download item is made visible and wired only for a Korean interface; otherwise
        // it keeps the visibility set in the layout.
        if (language.equals("ko_KR") || language.equals("ko")) {
            rl_popup_menu_bw_download.setVisibility(View.VISIBLE);
            rl_popup_menu_bw_download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    popupWindow.dismiss();
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.galtevan.booksway"));
                    startActivity(intent);
                }
            });
        }

        rl_popup_menu_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // Gathers the OS release and device model for the support email, so the first body
                // line becomes, for example, "ModelX (9)" inside the info template.
                String modelInfo = Build.VERSION.RELEASE;
                String deviceModel = Build.MODEL;

                String language;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    language =  getResources().getConfiguration().getLocales().get(0).getLanguage();
                } else {
                    language =  getResources().getConfiguration().locale.getLanguage();
                }

                String strEmailSubject = getString(R.string.str_sub_menu_email_subject);
                String strFormat = getResources().getString(R.string.str_question_info);
                String strInfo = String.format(strFormat, deviceModel + " (" + modelInfo + ")");

                String strAppInfo = getResources().getString(R.string.str_question_app_info);
                // The app line holds a fixed version, the package and the UI language code, for
                // example "3.0.6 [net.galtevan.bluelight / en]".
                strInfo += "\n" + String.format(strAppInfo, "3.0.6 [net.galtevan.bluelight / " + language + "]");

                Intent intent = new Intent(Intent.ACTION_SEND);
                // The rfc822 type leads the chooser to offer apps that send email rather than
                // every text handler.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, strEmailSubject);
                intent.putExtra(Intent.EXTRA_TEXT, strInfo + "\n\n");
                startActivity(Intent.createChooser(intent, getResources().getText(R.string.str_sub_menu_email_title)));
            }
        });

        rl_popup_menu_contribution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // Uses the same lazily created helper as the update prompt, passing this activity
                // rather than the anonymous listener as context.
                if (popupDialog == null) {
                    popupDialog = new DialogHelper(MainActivity.this);
                }
                String title, message, confirm;
                title = getResources().getString(R.string.popup_contribution_title);
                message = getResources().getString(R.string.popup_contribution_message);
                confirm = getResources().getString(R.string.popup_contribution_confirm);
                popupDialog.showMessageDialog(title, message, confirm);
            }
        });
    }

    /**
     * Scans the running services for an exact class-name match and stops at the first hit. From
     * Android O on, getRunningServices lists only the caller's own services, which is enough since
     * the checked service is in this app.
     */
    public Boolean isServiceRunning(String serviceClassName) {
        Logger.log("MainActivity", "isServiceRunning");
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (serviceClassName.equals(runningServiceInfo.service.getClassName())){
                Logger.log("MainActivity", "service : " + runningServiceInfo.service.getClassName());
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("MainActivity", "onCreate");

        // The window feature must be requested before setContentView, or the platform throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // prefs must exist before the default values are applied and the preferences read just
        // below.
        initStaticContext();

        // With readAgain set to false, the defaults are written only once, so values the user
        // changed are not reset on later launches.
        PreferenceManager.setDefaultValues(MainActivity.this, "E2ST_BLUE_LIGHT_FREE", Context.MODE_PRIVATE, R.xml.default_values, false);

        // Both values are only logged here; the service owns the behaviour they control.
        boolean bEnableBlueLightFilter = prefs.getBoolean("PREF_ENABLE_BLUE_LIGHT_FILTER", false);
        boolean bEnableNotificationIcon = prefs.getBoolean("PREF_ENABLE_NOTIFICATION_ICON", false);

        Logger.log("MainActivity", "PREF_ENABLE_BLUE_LIGHT_FILTER : " + bEnableBlueLightFilter);
        Logger.log("MainActivity", "PREF_ENABLE_NOTIFICATION_ICON : " + bEnableNotificationIcon);
        Logger.log("MainActivity", "Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT);

        // Views must be bound before setupViewPager, which uses tabLayout, topContents and the owl
        // animation.
        bindViews();
        setupViewPager(viewPager);
        initAdsAndExitDialog();
        if (!welcomeToastShown) {
            showWelcomeToast();
        }
        initInterfaceCallbacks();
        initObservers();
        checkVersionUpdate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log("MainActivity", "onDestroy");
        // Pairs with initObservers, so the observers stop receiving changes once this instance is
        // gone.
        getContentResolver().unregisterContentObserver(brightnessObserver);
        getContentResolver().unregisterContentObserver(brightnessModeObserver);
    }

    @Override
    public void onBackPressed() {
        Logger.log("MainActivity", "onBackPressed");
        // super is not called, so back never finishes the activity directly; only the exit
        // dialog's Exit button does.
        showExitDialog();
    }

    @Override
    public void onClick(View v) {
        Logger.log("MainActivity", "onClick");
        switch (v.getId()) {
            case R.id.ll_popup_menu_button:
                // The hint toast appears before the popup, and only on the first menu click of
                // this instance.
                if (!popupMenuToastShown) {
                    showPopupMenuToast();
                }
                showPopupMenu();
                break;
        }
    }

    /**
     * The order of addFragment calls sets the tab positions, blue light 0 and quick app 1, that
     * setTopLayoutBackground and showPopupMenu test.
     */
    private void setupViewPager(final ViewPager pager) {
        Logger.log("MainActivity", "setupViewPager");
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new FragmentBlueLight(), getResources().getString(R.string.fragment_tab_blue_light));
        pagerAdapter.addFragment(new FragmentQuickApp(), getResources().getString(R.string.fragment_tab_quick_app));
        pager.setAdapter(pagerAdapter);

        // setupWithViewPager creates the tabs from the adapter titles, so it must run before the
        // tab strip's child views are styled below.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Keeps the pager on the selected page and then restyles the header for that
                // position.
                pager.setCurrentItem(tab.getPosition());
                int tabPosition = tab.getPosition();
                Logger.log("MainActivity", "onTabSelected position : " + tabPosition);
                setTopLayoutBackground(tabPosition);
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // 라운딩 처리된 탭 서브 레이아웃 이미지변경 (전체 레이아웃 == tabLayout, tabLayout의 차일드 == linearLayout)
        LinearLayout linearLayout = (LinearLayout) tabLayout.getChildAt(0);
        linearLayout.getChildAt(0).setBackgroundResource(R.drawable.tab_layout_left_select); // 첫번째 서브 레이아웃
        linearLayout.getChildAt(1).setBackgroundResource(R.drawable.tab_layout_right_select); // 두번째 서브 레이아웃

        // The header is set for tab 0 directly, because the listener is not called for the initial
        // selection.
        setTopLayoutBackground(0);
    }

    /**
     * Position 0 shows the owl and runs its animation; any other position hides the owl as
     * INVISIBLE, which keeps its space, stops the animation and shows the quick-app image. The
     * normal text colour stays the same, and only the selected tab colour changes.
     */
    private void setTopLayoutBackground(int position) {
        Logger.log("MainActivity", "setTopLayoutBackground");
        if (position == 0) {
            topContents.setBackgroundResource(R.drawable.image_background_top_blue_light);
            owlImage.setVisibility(View.VISIBLE);
            owlAnimation.start();
            quickAppImage.setVisibility(View.GONE);
            int textNormalColor = ThemeResources.getColorCompat(appContext, R.color.color_tab_layout_normal_text);
            int textSelectedColor = ThemeResources.getColorCompat(appContext, R.color.color_tab_layout_blue_light_text);
            tabLayout.setTabTextColors(textNormalColor, textSelectedColor);
        } else {
            topContents.setBackgroundResource(R.drawable.image_background_top_quick_app);
            owlImage.setVisibility(View.INVISIBLE);
            owlAnimation.stop();
            quickAppImage.setVisibility(View.VISIBLE);
            int textNormalColor = ThemeResources.getColorCompat(appContext, R.color.color_tab_layout_normal_text);
            int textSelectedColor = ThemeResources.getColorCompat(appContext, R.color.color_tab_layout_quick_app_text);
            tabLayout.setTabTextColors(textNormalColor, textSelectedColor);
        }
    }

    /**
     * Type 0 is overlay, 1 is write-settings and 2 is camera. Type 0 is not cancelable and has no
     * negative button, so the user can only go on to settings. Any other type leaves the title and
     * message null and gives an OK button that does nothing.
     */
    private void showPermissionDialog(int permission_type) {
        Logger.log("MainActivity", "showPermissionDialog permission_type : " + permission_type);

        if(alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        if(dialogBuilder != null) {
            dialogBuilder = null;
        }

        dialogBuilder = new AlertDialog.Builder(this);
        String title = null;
        String message = null;
        String okString = getResources().getString(R.string.str_permission_button_confirm);
        String cancelString = getResources().getString(R.string.str_permission_button_cancel);
        // A final copy is made so the positive-button listener can capture the type.
        final int permissionType = permission_type;
        switch (permission_type) {
            case 0: // 오버레이 권한
                title = getResources().getString(R.string.str_permission_overlay_title);
                message = getResources().getString(R.string.str_permission_overlay_message);
                dialogBuilder.setCancelable(false);
                break;
            case 1: // 시스템 설정 쓰기 권한
                title = getResources().getString(R.string.str_permission_write_settings_title);
                message = getResources().getString(R.string.str_permission_write_settings_message);
                dialogBuilder.setNegativeButton(cancelString, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling the write-settings dialog broadcasts a brightness reset
                        // action, so other components can undo a brightness change that the
                        // refused permission blocks.
                        alertDialog.dismiss();
                        alertDialog = null;
                        dialogBuilder = null;
                        Intent intent = new Intent();
                        intent.setAction("bluelight.intent.action.ACTION_RESET_VALUE_BRIGHTNESS");
                        appContext.sendBroadcast(intent);
                    }
                });
                break;
            case 2: // 카메라 권한
                title = getResources().getString(R.string.str_permission_camera_title);
                message = getResources().getString(R.string.str_permission_camera_message);
                dialogBuilder.setNegativeButton(cancelString, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        alertDialog = null;
                        dialogBuilder = null;
                    }
                });
                break;
        }
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(okString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(permissionType) {
                    case 0:
                        // The package URI opens the settings page for this app rather than the
                        // general list.
                        Intent overlayPermissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        startActivity(overlayPermissionIntent);
                        break;
                    case 1:
                        Intent writeSettingsPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                        startActivity(writeSettingsPermissionIntent);
                        break;
                    case 2:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Request code 900 is the one onRequestPermissionsResult handles.
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 900);
                        }
                        break;
                }
            }
        });
        if(dialogBuilder != null) {
            alertDialog = dialogBuilder.create();
        }
        if(alertDialog != null) {
            alertDialog.show();
        }
    }

    /**
     * An interrupted request delivers an empty grantResults, which the length check treats as a
     * denial; request codes other than 900 are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.log("MainActivity", "onRequestPermissionsResult requestCode : " + requestCode);
        switch (requestCode) {
            case 900: // 카메라 권한 요청 코드
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.log("MainActivity", "PERMISSION_CAMERA_REQUEST_CODE : success");
                    Intent intent = new Intent();
                    intent.setAction("bluelight.intent.action.ACTION_ENABLE_QUICK_APP_FLASH_LIGHT");
                    // Routed through BlueLightReceiver to callServiceEnableQuickAppFlashLight,
                    // which toggles PREF_ENABLE_FLASH_LIGHT.
                    appContext.sendBroadcast(intent);
                } else {
                    Logger.log("MainActivity", "PERMISSION_CAMERA_REQUEST_CODE : cancel");
                }
                break;
        }
    }

    /**
     * Toggles the torch. Turning it on opens the first back-facing camera, sets torch mode and
     * starts the preview; turning it off clears the mode, stops the preview and releases the
     * camera so other apps can open it. Because both fields are static, the toggle works across
     * receiver calls within one process.
     */
    private static void executeFlashLight() {
        Logger.log("MainActivity", "executeFlashLight");
        if (flashOn) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            camera.stopPreview();
            camera.release();
            camera = null;
            flashOn = false;
        } else {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
            camera.startPreview();
            flashOn = true;
        }
    }

    /**
     * Toggle based on PREF_ENABLE_BLUE_LIGHT_SCHEDULE: a stored true turns the schedule off and a
     * stored false turns it on. The service methods declare RemoteException, which is printed and
     * otherwise ignored.
     */
    private static void callServiceEnableBlueLightSchedule() {
        Logger.log("MainActivity", "callServiceEnableBlueLightSchedule");
        if (screenFilterService != null) {
            try {
                boolean bEnableBlueLightSchedule = prefs.getBoolean("PREF_ENABLE_BLUE_LIGHT_SCHEDULE", false);
                Logger.log("MainActivity", "bEnableBlueLightSchedule : " + bEnableBlueLightSchedule);
                if(bEnableBlueLightSchedule)
                    screenFilterService.disableBlueLightSchedule();
                else
                    screenFilterService.enableBlueLightSchedule();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike the toggle above, this reads no preference and applies the requested state directly.
     */
    private static void callServiceSetBlueLightSchedule(boolean enable) {
        Logger.log("MainActivity", "callServiceEnableBlueLightSchedule");
        if (screenFilterService != null) {
            try {
                if(enable)
                    screenFilterService.enableBlueLightSchedule();
                else
                    screenFilterService.disableBlueLightSchedule();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards a single notification call to the bound service; nothing happens while unbound.
     */
    private static void callServiceBeforeRefreshNotification() {
        Logger.log("MainActivity", "callServiceBeforeRefreshNotification");
        if (screenFilterService != null) {
            try {
                screenFilterService.refreshBeforeNotification();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private static void callServiceRefreshNotification() {
        Logger.log("MainActivity", "callServiceRefreshNotification");
        if (screenFilterService != null) {
            try {
                screenFilterService.refreshNotification();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Toggle based on PREF_ENABLE_BLUE_LIGHT_FILTER: a stored true disables the filter and a
     * stored false enables it.
     */
    private static void callServiceEnableBlueLightFilter() {
        Logger.log("MainActivity", "callServiceEnableBlueLightFilter");
        if (screenFilterService != null) {
            try {
                boolean bEnableBlueLightFilter = prefs.getBoolean("PREF_ENABLE_BLUE_LIGHT_FILTER", false);
                Logger.log("MainActivity", "bEnableBlueLightFilter : " + bEnableBlueLightFilter);
                if(bEnableBlueLightFilter)
                    screenFilterService.disableBlueLightFilter();
                else
                    screenFilterService.enableBlueLightFilter();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the requested filter state directly, for the explicit on and off broadcasts.
     */
    private static void callServiceSetBlueLightFilter(boolean enable) {
        Logger.log("MainActivity", "callServiceEnableBlueLightFilter");
        if (screenFilterService != null) {
            try {
                if(enable)
                    screenFilterService.enableBlueLightFilter();
                else
                    screenFilterService.disableBlueLightFilter();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Toggle based on PREF_ENABLE_NOTIFICATION_ICON: a stored true hides the icon through the
     * service and a stored false shows it.
     */
    private static void callServiceEnableNotificationIcon() {
        Logger.log("MainActivity", "callServiceEnableNotificationIcon");
        if (screenFilterService != null) {
            try {
                boolean bEnableNotificationIcon = prefs.getBoolean("PREF_ENABLE_NOTIFICATION_ICON", false);
                Logger.log("MainActivity", "bEnableNotificationIcon : " + bEnableNotificationIcon);
                if(bEnableNotificationIcon)
                    screenFilterService.disableNotificationIcon();
                else
                    screenFilterService.enableNotificationIcon();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Toggle based on PREF_ENABLE_QUICK_APP: a stored true disables the quick app and a stored
     * false enables it.
     */
    private static void callServiceEnableQuickApp() {
        Logger.log("MainActivity", "callServiceEnableQuickApp");
        if (screenFilterService != null) {
            try {
                boolean bEnableQuickApp = prefs.getBoolean("PREF_ENABLE_QUICK_APP", false);
                Logger.log("MainActivity", "bEnableQuickApp : " + bEnableQuickApp);
                if(bEnableQuickApp)
                    screenFilterService.disableQuickApp();
                else
                    screenFilterService.enableQuickApp();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the requested quick-app state directly, without reading the preference.
     */
    private static void callServiceSetQuickApp(boolean enable) {
        Logger.log("MainActivity", "callServiceEnableQuickApp");
        if (screenFilterService != null) {
            try {
                if(enable)
                    screenFilterService.enableQuickApp();
                else
                    screenFilterService.disableQuickApp();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Toggle on PREF_ENABLE_FLASH_LIGHT, like the other preference-driven helpers: true disables
     * the flashlight entry and false enables it. A granted camera request reaches this through its
     * broadcast.
     */
    private static void callServiceEnableQuickAppFlashLight() {
        Logger.log("MainActivity", "callServiceEnableQuickAppFlashLight");
        if (screenFilterService != null) {
            try {
                boolean bEnableQuickAppFlashLight = prefs.getBoolean("PREF_ENABLE_FLASH_LIGHT", false);
                Logger.log("MainActivity", "bEnableQuickAppFlashLight : " + bEnableQuickAppFlashLight);
                if(bEnableQuickAppFlashLight)
                    screenFilterService.disableQuickAppFlashLight();
                else
                    screenFilterService.enableQuickAppFlashLight();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plain forwarders to the service for the mode, scroll and notification actions; each one does
     * nothing while unbound.
     */
    private static void callServiceChangeValueBlueLightModeChecked() {
        Logger.log("MainActivity", "callServiceChangeValueBlueLightModeChecked");
        if (screenFilterService != null) {
            try {
                screenFilterService.changeBlueLightModeChecked();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private static void callServiceChangeValueBlueLightScrolled() {
        Logger.log("MainActivity", "callServiceChangeValueBlueLightScrolled");
        if (screenFilterService != null) {
            try {
                screenFilterService.onBlueLightScrolled();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private static void callServiceNotificationChangeColorMode() {
        Logger.log("MainActivity", "callServiceNotificationChangeColorMode");

        if(screenFilterService != null) {
            try {
                screenFilterService.changeColorModeNotification();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private static void callServiceNotificationChangeQuickAppMode() {
        Logger.log("MainActivity", "callServiceNotificationChangeQuickAppMode");

        if(screenFilterService != null) {
            try {
                screenFilterService.changeQuickAppModeNotification();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The index comes from the broadcast's ACTION_EXTRA_VALUE extra and is passed to the service
     * unchanged.
     */
    private static void callServiceNotificationSelectColorMode(int selectColorMode) {
        Logger.log("MainActivity", "callServiceNotificationSelectColorMode index : " + selectColorMode);

        if(screenFilterService != null) {
            try {
                screenFilterService.selectColorMode(selectColorMode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With the overlay permission, the service is started if it is not already running, and bound.
     * Starting it before binding keeps it alive after onStop unbinds.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.log("MainActivity", "onResume");

        boolean bEnableService;
        // When the overlay grant is missing, the dialog appears and this resume skips the service;
        // the next onResume, after the user returns from settings, checks again.
        if(checkOverlayPermission()) {
            bEnableService = isServiceRunning("net.galtevan.bluelight.service.ScreenFilterService");
            Logger.log("MainActivity", "onResume bEnableService : " + bEnableService);

            Intent serviceIntent = new Intent(this, ScreenFilterService.class);
            serviceIntent.setPackage("net.galtevan.bluelight");
            if(!bEnableService) {
                startService(serviceIntent);
            }
            // BIND_AUTO_CREATE also creates the service if it was stopped between the running
            // check and this call.
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Restarts the animation that onStop stopped.
        if (owlAnimation != null) {
            owlAnimation.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.log("MainActivity", "onPause");

        if(bottomAdView != null) {
            bottomAdView.pause();
        }

        if (exitAdView != null) {
            exitAdView.pause();
        }
    }

    /**
     * Unbinds only while the service is listed as running; package-private so other code in this
     * package can call it.
     */
    void unbindScreenFilterService() {
        boolean bEnableService = isServiceRunning("net.galtevan.bluelight.service.ScreenFilterService");
        Logger.log("MainActivity", "doUnbindService bEnableService : " + bEnableService);
        if(bEnableService && serviceConnection != null) {
            try {
                unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                // 바인딩되어 있지 않으면 무시한다.
            } catch (Exception e) {
                // 그 외 예외도 무시한다.
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinding here pairs with the bind in onResume. The started service keeps running, and
        // the static reference stays set until onServiceDisconnected.
        unbindScreenFilterService();
        if (owlAnimation != null) {
            owlAnimation.stop();
        }

        // Cancels any pending app toast so it does not show over other apps after the activity
        // leaves the screen.
        if(BlueLightApplication.toast != null) {
            BlueLightApplication.toast.cancel();
        }
    }

    /**
     * Static nested class, so the system can create it without an activity. Each action string
     * maps to one helper, and unknown actions fall through with no effect.
     */
    public static class BlueLightReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.log("MainActivity", "BlueLightReceiver action : " + action);
            // Called first because the helpers read prefs, which may still be null in a process
            // started only for this broadcast.
            initStaticContext();
            switch(action) {
                case "bluelight.intent.action.ACTION_REFRESH_NOTIFICATION":
                    callServiceRefreshNotification();
                    break;
                case "bluelight.intent.action.ACTION_REFRESH_BEFORE_NOTIFICATION":
                    callServiceBeforeRefreshNotification();
                    break;
                case "bluelight.intent.action.ACTION_ENABLE_BLUE_LIGHT_SCHEDULE":
                    callServiceEnableBlueLightSchedule();
                    break;
                case "bluelight.intent.action.ACTION_ENABLE_BLUE_LIGHT_SCHEDULE_ON":
                    callServiceSetBlueLightSchedule(true);
                    break;
                case "bluelight.intent.action.ACTION_ENABLE_BLUE_LIGHT_SCHEDULE_OFF":
                    callServiceSetBlueLightSchedule(false);
                    break;
                case "bluelight.intent.action.ACTION_ENABLE_BLUE_LIGHT_FILTER":
                    callServiceEnableBlueLightFilter();
                    break;
                case "bluelight.intent.action.ACTION_ENABLE_BLUE_LIGHT_FILTER_ON":
                    callServiceSetBlueLightFilter(true);
                    break;
                case "bluelight.intent.action.ACTION_ENABLE_BLUE_LIGHT_FILTER_OFF":
                    callServiceSetBlueLightFilter(false);
                    break;
                case "bluelight.intent.action.ACTION_ENABLE_NOTIFICATION_ICON":
                    callServiceEnableNotificationIcon();
                    break;
                case "bluelight.intent.action.ACTION_ENABLE_QUICK_APP":
                    callServiceEnableQuickApp();
                    break;
                case "bluelight.intent.action.ACTION_ENABLE_QUICK_APP_ON":
                    callServiceSetQuickApp(true);
                    break;
                case "bluelight.intent.action.ACTION_ENABLE_QUICK_APP_OFF":
                    callServiceSetQuickApp(false);
                    break;
                case "bluelight.intent.action.ACTION_ENABLE_QUICK_APP_FLASH_LIGHT":
                    callServiceEnableQuickAppFlashLight();
                    break;
                case "bluelight.intent.action.ACTION_CHANGE_VALUE_BLUE_LIGHT_MODE_CHECKED":
                    callServiceChangeValueBlueLightModeChecked();
                    break;
                case "bluelight.intent.action.ACTION_CHANGE_VALUE_BLUE_LIGHT_SCROLLED":
                    callServiceChangeValueBlueLightScrolled();
                    break;
                case "bluelight.intent.action.ACTION_NOTIFICATION_CHANGE_COLOR_MODE":
                    callServiceNotificationChangeColorMode();
                    break;
                case "bluelight.intent.action.ACTION_NOTIFICATION_SELECT_COLOR_MODE":
                    // A missing extra gives index 0.
                    callServiceNotificationSelectColorMode(intent.getIntExtra("ACTION_EXTRA_VALUE", 0));
                    break;
                case "bluelight.intent.action.ACTION_NOTIFICATION_CHANGE_QUICK_APP_MODE":
                    callServiceNotificationChangeQuickAppMode();
                    break;
                case "bluelight.intent.action.ACTION_NOTIFICATION_SELECT_QUICK_APP_FLASH_LIGHT":
                    // Handled locally through executeFlashLight rather than the service, and
                    // without any permission check at this point.
                    executeFlashLight();
                    break;
            }
        }
    }
}
