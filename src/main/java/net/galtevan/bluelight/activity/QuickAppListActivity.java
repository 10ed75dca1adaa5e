/*
 * Lets the user pick an installed, launchable app and saves its package name into one of the
 * quick-app preference slots. The slot index comes from the launching intent. Each resume starts a
 * LoadAppsTask that shows the loading view, rebuilds the shared apps list through the adapter on a
 * background thread, and then shows the list. The show-app button is enabled only when the list is
 * idle and no load is running; tapping it opens an upgrade dialog. Tapping a row stores that app
 * and closes the screen, or shows a toast if the app can no longer be launched.
 */
package net.galtevan.bluelight.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.galtevan.bluelight.R;
import net.galtevan.bluelight.classes.AppEntry;
import net.galtevan.bluelight.prefs.PrefKeys;
import net.galtevan.bluelight.util.Logger;
import net.galtevan.bluelight.util.ThemeResources;

public class QuickAppListActivity extends Activity {
    private final String logTag = "QuickAppListActivity";
    private View loadingContainer;           // 로딩 표시 영역

    /**
     * Static, so every instance of this activity shares it; onCreate assigns it before any click
     * handler can read it.
     */
    private static SharedPreferences prefs;

    private PackageManager packageManager;
    private ListView listView;

    /**
     * 유저가 리스트를 넘기고 있는 중인지를 저장
     * SCROLL_STATE_TOUCH_SCROLL : 스크롤 중으로 간주
     */
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private boolean loading = false;                    // 어플 리스트 조회 중인지
    private AppListAdapter adapter = null;
    private LoadAppsTask loadAppsTask;                  // the load started last

    /**
     * Rebuilt in place by reloadApps on the background thread. The adapter and the row click
     * handler read it by position, so row N is always apps.get(N).
     */
    private ArrayList<AppEntry> apps = new ArrayList<AppEntry>();
    private Toast toast;
    /**
     * Index into PrefKeys.quickAppKeys, which has five entries, so it must be 0 to 4 or the save
     * on row click throws ArrayIndexOutOfBoundsException.
     */
    int quickAppIndex = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(logTag, "onCreate");
        setContentView(R.layout.activity_quick_app_list);
        prefs = getSharedPreferences("E2ST_BLUE_LIGHT_FREE", MODE_PRIVATE);
        // A missing extra selects slot 0.
        quickAppIndex = getIntent().getIntExtra("QUICK_APP_INDEX", 0);

        loadingContainer = findViewById(R.id.loading_container);
        listView = (ListView) findViewById(R.id.lv_quick_apps);

        showAppButton = (Button) findViewById(R.id.btn_show_app);

        showAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log(logTag, "btn_show_app");
                // Built fresh on each tap, so every tap shows a new dialog.
                dialogBuilder = new AlertDialog.Builder(QuickAppListActivity.this);
                dialogBuilder.setTitle(getResources().getString(R.string.popup_go_pro_title));
                dialogBuilder.setMessage(getResources().getString(R.string.popup_go_pro_message));

                dialogBuilder.setPositiveButton(getResources().getString(R.string.popup_go_pro_confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the store page with ACTION_VIEW; the dialog itself does not close
                        // the activity.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=net.galtevan.bluelight.pro"));
                        startActivity(intent);
                    }
                });
                dialogBuilder.setNegativeButton(getResources().getString(R.string.popup_go_pro_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialogBuilder.show();

                // Disabled after the dialog opens; it is enabled again only when a scroll settles
                // to idle or a load finishes.
                setShowButtonEnabled(false);
            }
        });

        // Starts disabled; onResume begins a load right after, and that load's completion enables
        // it.
        setShowButtonEnabled(false);

        adapter = new AppListAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppEntry appEntry = apps.get(position);
                Intent checkIntent = getPackageManager().getLaunchIntentForPackage(appEntry.packageName);
                // Null when the package has no launchable activity, for example when it was
                // uninstalled after the list was built. In that case nothing is saved and the
                // screen stays open.
                if (checkIntent == null) {

                    toast = Toast.makeText(QuickAppListActivity.this,
                            getResources().getString(R.string.str_quick_app_list_choose1) + appEntry.label + getResources().getString(R.string.str_quick_app_list_choose2),
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 100);
                    toast.show();
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    // Overwrites any app already stored in this slot; apply() writes
                    // asynchronously, so finish() does not wait for the disk write.
                    editor.putString(PrefKeys.quickAppKeys[quickAppIndex], appEntry.packageName);
                    editor.apply();
                    finish();
                }
            }
        });

        /**
         * 리스트가 스크롤 되는지 아닌지를 판별
         */
        listView.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Every non-idle state, fling included, is stored as SCROLL_STATE_TOUCH_SCROLL, so
                // setShowButtonEnabled only has to compare against idle.
                if (scrollState == SCROLL_STATE_IDLE) {
                    QuickAppListActivity.this.scrollState = OnScrollListener.SCROLL_STATE_IDLE;
                    setShowButtonEnabled(true);
                } else {
                    QuickAppListActivity.this.scrollState = OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
                    setShowButtonEnabled(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }


    @Override
    protected void onPause() {
        // Hides a pending "cannot launch" toast so it does not linger over the next screen.
        if (toast != null) {
            toast.cancel();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including a return from the store page, so the list is rebuilt
        // each time.
        loadApps();
    }

    private void loadApps() {

        // Replacing the reference marks every earlier task as stale; their onLoadFinished returns
        // early.
        loadAppsTask = new LoadAppsTask();
        loadAppsTask.execute();
    }

    private class LoadAppsTask extends AsyncTask<Void, Void, Void> {

        protected Void loadAppsInBackground(Void... args) {

            // perform the relatively slow app loading in a background task
            // so that the UI stays responsive.
            adapter.reloadApps();

            return null;
        }

        protected void onLoadFinished(Void info) {

            // A load started after this one has hidden the list and refills apps after this one
            // ends, so only the latest load shows the list.
            if (this != loadAppsTask) {
                return;
            }

            // Runs on the UI thread after reloadApps has finished mutating apps, so the list view
            // sees a complete list.
            adapter.notifyDataSetChanged();

            setLoadingVisible(false);
            // Cleared before the next call because setShowButtonEnabled(true) does nothing while
            // loading is true.
            loading = false;
            setShowButtonEnabled(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadAppsInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onLoadFinished(result);
        }

        @Override
        protected void onPreExecute() {

            // Runs on the UI thread before doInBackground. The button is disabled and the list is
            // hidden while apps is being cleared and refilled.
            loading = true;
            setShowButtonEnabled(false);
            setLoadingVisible(true);
        }
    }

    /**
     * Shows exactly one of the loading container and the list at a time.
     */
    private void setLoadingVisible(boolean visible) {
        if (visible) {
            loadingContainer.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
            loadingContainer.setVisibility(View.GONE);
        }
    }

    private final int filterAll = 0;
    private final int filterNone = 1;

    /**
     * filterAll selects AppEntry.userAppFilter in reloadApps; any other value applies no filter.
     */
    private int filterMode = filterAll;
    private Button showAppButton;
    AlertDialog.Builder dialogBuilder = null;

    private class AppListAdapter extends BaseAdapter {

        /**
         * Filled on the first reloadApps and reused afterwards, so apps installed after that first
         * load do not appear while this adapter lives.
         */
        private List<ApplicationInfo> installedApps = null;

        public AppListAdapter(Context context) {
            this.context = context;
        }

        public void reloadApps() {

            if (installedApps == null) {
                packageManager = getPackageManager();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    installedApps = packageManager.getInstalledApplications(PackageManager.GET_DISABLED_COMPONENTS);
                else
                    installedApps = packageManager.getInstalledApplications(PackageManager.GET_DISABLED_COMPONENTS);
            }

            // With filterAll, a preinstalled system app that was never updated is skipped. With no
            // filter, every installed app that has a launch intent is kept.
            final AppEntry.AppFilter filter = filterMode == filterAll ? AppEntry.userAppFilter : null;
            if (filter != null)
                filter.reset();

            apps.clear();
            for (ApplicationInfo app : installedApps) {
                if (filter != null && !filter.accepts(app))
                    continue;

                // Apps with no launchable activity are dropped here, so every listed row can
                // normally be launched.
                Intent checkIntent = getPackageManager().getLaunchIntentForPackage(app.packageName);
                if (checkIntent == null)
                    continue;

                AppEntry aPkg = new AppEntry();
                // If loading the icon runs out of memory, the icon is loaded again and copied into
                // a 100x100 scaled bitmap. The retry casts the result to BitmapDrawable.
                try {
                    aPkg.icon = app.loadIcon(packageManager);
                } catch (OutOfMemoryError e) {
                    BitmapDrawable bd = (BitmapDrawable) app.loadIcon(packageManager);
                    aPkg.icon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bd.getBitmap(), 100, 100, true));
                }
                aPkg.label = app.loadLabel(packageManager).toString();
                aPkg.packageName = app.packageName;

                apps.add(aPkg);
            }

            // Sorted with a locale-aware collator on the label, so the row order is alphabetical
            // for the device language.
            Collections.sort(apps, AppEntry.labelComparator);
        }

        private Context context = null;

        @Override
        public int getCount() {

            return apps.size();
        }

        @Override
        public Object getItem(int idx) {
            return null;
        }

        @Override
        public long getItemId(int idx) {
            return 0;
        }

        @Override
        public View getView(int idx, View view, ViewGroup parentView) {
            AppViewHolder holder;

            // A null view means there is no row to recycle. The new row is inflated and its holder
            // is stored as the tag, so later recycled rows skip findViewById.
            if (view == null) {
                holder = new AppViewHolder();
                final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_item_quick_app, null);

                holder.icon = (ImageView) view.findViewById(R.id.iv_app_icon);
                holder.label = (TextView) view.findViewById(R.id.tv_app_name);
                view.setTag(holder);
            } else {
                // get holder back...much faster than inflate
                holder = (AppViewHolder) view.getTag();
            }

            final AppEntry aPkg = apps.get(idx);

            // When the entry has no icon, the image view is left as it was.
            if (aPkg.icon != null) {
                holder.icon.setImageDrawable(aPkg.icon);
            }
            holder.label.setText(aPkg.label);
            return view;
        }
    }

    /**
     * Disabling always applies, but enabling applies only when the list is idle and no load is
     * running. For example, a load finishing during a fling calls this with true while scrollState
     * is TOUCH_SCROLL, so the button stays gray until the scroll goes idle. A call with true in
     * that state changes nothing, because the else branch handles only false.
     */
    public void setShowButtonEnabled(boolean enabled) {
        if (enabled && scrollState == OnScrollListener.SCROLL_STATE_IDLE && loading == false) {
            showAppButton.setEnabled(true);
            showAppButton.setTextColor(ThemeResources.getColorCompat(getApplicationContext(), R.color.color_white));
        } else if (!enabled) {
            showAppButton.setEnabled(false);
            showAppButton.setTextColor(ThemeResources.getColorCompat(getApplicationContext(), R.color.color_gray));
        }
    }

    /**
     * Caches a row's two child views in the row's tag so getView can rebind recycled rows.
     */
    private class AppViewHolder {
        public ImageView icon;
        public TextView label;
    }
}
