/*
 * Shows a grid of installed apps that can run a second account, keeps that grid in step with
 * plugin install and removal broadcasts, and creates or removes launcher shortcuts for the app and
 * its clones. onCreate makes sure a launcher shortcut to this screen exists, fills the grid on a
 * background thread in three passes, and wires the grid's click, long-click and drag handling, the
 * menu and the more-apps button. It also registers the package receiver and re-applies the
 * language setting. The shared state is packageItems, shown on the grid padded to full rows of
 * three, and hiddenPkgNames, the other candidate apps handed to the more-apps list; adding or
 * removing a plugin moves a package between them. Background threads pass UI updates back through
 * handler, and most user actions are also reported as statistics events.
 */
package com.cmcm.multiaccount;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcm.common.statistics.ReportAgent;
import com.cmcm.helper.Logger;
import com.cmcm.multiaccount.application.AppListManager;
import com.cmcm.multiaccount.application.CMApplication;
import com.cmcm.multiaccount.model.AppConfigInfo;
import com.cmcm.multiaccount.model.PackageItem;
import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.ui.ViewHolderUtils;
import com.cmcm.multiaccount.ui.activity.AboutActivity;
import com.cmcm.multiaccount.ui.activity.AccountManageActivity;
import com.cmcm.multiaccount.ui.activity.FAQActivity;
import com.cmcm.multiaccount.ui.activity.LanguageActivity;
import com.cmcm.multiaccount.ui.activity.NewSwitchSettingActivity;
import com.cmcm.multiaccount.ui.activity.PackageListActivity;
import com.cmcm.multiaccount.ui.activity.SuggestionFeedbackActivity;
import com.cmcm.multiaccount.ui.activity.WelcomeActivity;
import com.cmcm.multiaccount.ui.widget.NonScrollableGridView;
import com.cmcm.multiaccount.ui.widget.PopupMenuHelper;
import com.cmcm.multiaccount.ui.widget.dragdrop.AppCell;
import com.cmcm.multiaccount.ui.widget.dragdrop.DragController;
import com.cmcm.multiaccount.ui.widget.dragdrop.DragLayer;
import com.cmcm.multiaccount.ui.widget.dragdrop.DragSource;
import com.cmcm.multiaccount.upgrade.ui.UpgradeDialogWrapper;
import com.cmcm.multiaccount.utils.AccountUtil;
import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.DisplayUtils;
import com.cmcm.multiaccount.utils.LogUtils;
import com.cmcm.multiaccount.utils.PluginAppUtils;
import com.cmcm.multiaccount.utils.RecommendationUtil;
import com.cmcm.sandbox.pm.PluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class HomeActivity extends Activity {

    public final static String TAG = LogUtils.buildClassTag(HomeActivity.class);
    /**
     * Apps shown as grid cells, in display order; grid position i maps to packageItems.get(i), and
     * positions past its size are empty padding cells.
     */
    private ArrayList<PackageItem> packageItems;
    /**
     * Installed user or popular system apps not on the grid; this list is what the more-apps
     * button passes on, and packages move into it on removal and out of it on plugin install.
     */
    private ArrayList<String> hiddenPkgNames;
    private NonScrollableGridView appGrid;
    private GridAdapter gridAdapter;
    private DragController dragController;
    private RelativeLayout settingButton;
    /**
     * Created when the activity is constructed, so posted runnables run on the thread that builds
     * the activity, where the adapter and views are used.
     */
    private Handler handler = new Handler();
    private ScrollView scrollView;
    private DragLayer dragLayer;
    private RelativeLayout moreAppsLayout;
    private RelativeLayout moreAppsButton;
    private LinearLayout shortcutLayout;
    /**
     * Listens for the package-scheme actions registered in onCreate; the package name is the host
     * of the intent's data URI.
     */
    private BroadcastReceiver pkgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.debug(TAG, "package action = " + action);
            Uri uri = intent.getData();
            String pkgName = uri.getHost();
            LogUtils.debug(TAG, "package name = " + pkgName);
            // This action is registered but returns here without changing any state.
            if (action.equals("CMX_ACTION_PACKAGE_ADDED")) {
                return;
            } else if (action.equals("com.cmcm.doirplugin.PACKAGE_ADDED")) {
                // Only react once the plugin is really installed; a null host or an uninstalled
                // plugin leaves the grid unchanged.
                if (pkgName == null || !PluginAppUtils.isPluginInstalled(pkgName)) {
                    LogUtils.debug(TAG, "ignore added action, plugin not installed: " + pkgName);
                    return;
                }
                // Duplicate check so a repeated install broadcast does not add a second cell for
                // the same package.
                boolean exist = false;
                for (PackageItem item : packageItems) {
                    if (item.mPkgName.equals(pkgName)) {
                        LogUtils.debug(TAG, pkgName + " already in hot app list");
                        exist = true;
                    }
                }
                if (!exist) {
                    try {
                        // Label and icon come from the device's own package info, so a package
                        // missing from the system is skipped via the caught exception.
                        PackageInfo pkg = getPackageManager().getPackageInfo(pkgName, 0);
                        if (pkg != null) {
                            packageItems.add(new PackageItem(HomeActivity.this, pkg));
                            LogUtils.debug(TAG, "add new enabled app " + pkgName);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // The package is now on the grid, so it is taken out of the more-apps list to
                // avoid showing it in both places.
                String hiddenPkg = null;
                for (String pkg : hiddenPkgNames) {
                    if (pkg.equals(pkgName)) {
                        hiddenPkg = pkg;
                        break;
                    }
                }
                if (hiddenPkg != null) {
                    hiddenPkgNames.remove(hiddenPkg);
                }
                if (gridAdapter != null) {
                    gridAdapter.notifyDataSetChanged();
                }

                //if user create app shortcut before installed, will deal with it after installed.
                if(AppPrefs.needsAppShortcutInstall(pkgName)){
                    LogUtils.debug(TAG, "add app shortcut when receive ACTION_PACKAGE_ADDED for " +pkgName);
                    addAppShortcut(pkgName);
                    AppPrefs.setNeedsAppShortcutInstall(pkgName,false);
                }

            } else if (action.equals("com.cmcm.doirplugin.PACKAGE_REMOVED")) {
                // Skips removal when the plugin is still installed or when the package is already
                // in the hidden list, which removePlugin itself adds to, so a second broadcast is
                // a no-op.
                if (pkgName == null || PluginAppUtils.isPluginInstalled(pkgName) || hiddenPkgNames.contains(pkgName)) {
                    LogUtils.debug(TAG, "ignore removed action, plugin still installed or already removed: " + pkgName);
                    return;
                }
                removePlugin(pkgName);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        LogUtils.debug(TAG, "onCreate");

        // The flag defaults to true, so the welcome screen opens on the first launch only and the
        // flag is cleared before it starts.
        if (AppPrefs.loadBoolean("key_first_launch_app", true)) {
            AppPrefs.saveBoolean("key_first_launch_app", false);
            startActivity(new Intent(this, WelcomeActivity.class));
        }

        // Runs before the grid is built; see initShortcut for when a home-screen shortcut to this
        // activity is broadcast.
        initShortcut();

        // Reload the recommendation list if it changed.
        if (RecommendationUtil.hasRecommendationChanged()) {
            AppListManager.getInstance().reload();
        }

        settingButton = (RelativeLayout) findViewById(R.id.layout_setting);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu();
            }
        });

        // Starts the background fill of packageItems; the adapter created just below reads the
        // same list, so cells appear as the loader posts additions.
        loadApps();

        appGrid = (NonScrollableGridView) findViewById(R.id.grid_app);
        gridAdapter = new GridAdapter();
        appGrid.setAdapter(gridAdapter);

        appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // getCount pads the grid with empty cells, so taps on those positions fall outside
                // packageItems and are ignored.
                if (i < packageItems.size()) {
                    PackageItem pkgItem = packageItems.get(i);
                    String strClkApp = pkgItem.mPkgName;
                    Intent intent = new Intent(HomeActivity.this, AccountManageActivity.class);
                    intent.putExtra("key_appclone_package_name", pkgItem.mPkgName);
                    startActivity(intent);
                    // Opening an app from the grid clears its deleted flag and asks the monitoring
                    // service to watch it again.
                    if (AppPrefs.isAppDeleted(pkgItem.mPkgName) == true) {
                        AppPrefs.setAppDeleted(pkgItem.mPkgName, false);
                    }
                    startMonitor(pkgItem.mPkgName);

                    ReportAgent.reportEvent("multiapplock_app_active", new HashMap<String, String>());

                    HashMap<String, String> map = new HashMap<>();
                    map.put("app_name", strClkApp);
                    map.put("click_type", "1");
                    map.put("action", "2");
                    map.put("icon_num", "" + 0);
                    ReportAgent.reportEvent("multiapplock_mainpage", map);

                    // Reported page state is the account count floored at 1, e.g. 0 accounts
                    // reports "1" and 3 accounts reports "3".
                    int nAccCount = AccountUtil.getAccountInfos(strClkApp).size();
                    if (nAccCount < 2) {
                        nAccCount = 1;
                    }

                    map = new HashMap<>();
                    map.put("app_name", strClkApp);
                    map.put("page_state", "" + nAccCount);
                    map.put("action", "1");
                    ReportAgent.reportEvent("multiapplock_account_page", map);
                }
            }
        });

        appGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only real cells start a drag; padding cells consume the long press by returning
                // true without dragging.
                if (i < packageItems.size()) {
                    PackageItem pkgItem = packageItems.get(i);
                    // Grid cells are AppCell views built in getView, passed to the drag controller
                    // as the drag source with the PackageItem as drag data.
                    DragSource dragSource = (DragSource) view;
                    dragController.startDrag(view, dragSource, pkgItem, DragController.DEFAULT_DRAG_ACTION);
                }
                return true;
            }
        });

        // The long-click listener reads dragController when it fires, so creating it after the
        // listener is set is enough; the layer and controller reference each other and the layer
        // is told which grid it serves.
        dragController = new DragController(this);
        dragLayer = (DragLayer) findViewById(R.id.drag_layer);
        dragLayer.setDragController(dragController);
        dragLayer.setGridView(appGrid);
        dragController.setDragLayer(dragLayer);

        moreAppsLayout = (RelativeLayout) findViewById(R.id.layout_more_apps);
        shortcutLayout = (LinearLayout) findViewById(R.id.layout_add_shortcut_and_delete);

        moreAppsButton = (RelativeLayout) findViewById(R.id.btn_more_apps);
        moreAppsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this, PackageListActivity.class);
                // Hands the current hidden package names to the list screen; the list may still be
                // filling if loadApps has not finished.
                intent.putExtra("key_more_app_list", hiddenPkgNames);
                startActivity(intent);

                HashMap<String, String> map = new HashMap<>();
                map.put("app_name", "0");
                map.put("click_type", "3");
                map.put("action", "2");
                map.put("icon_num", "" + 0);
                ReportAgent.reportEvent("multiapplock_mainpage", map);
            }
        });

        scrollView = (ScrollView) findViewById(R.id.scroll_layout);

        // The "package" data scheme is needed for these broadcasts to match, and their package
        // name travels as the URI host read in the receiver.
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction("CMX_ACTION_PACKAGE_ADDED");
        packageFilter.addAction("com.cmcm.doirplugin.PACKAGE_ADDED");
        packageFilter.addAction("com.cmcm.doirplugin.PACKAGE_REMOVED");
        packageFilter.addDataScheme("package");
        registerReceiver(pkgReceiver, packageFilter);

        // Re-apply the language setting when the app locale no longer matches it
        String appLocal = this.getResources().getConfiguration().locale.getCountry();
        if (appLocal.equals("HK"))
            appLocal = "TW";
        if(appLocal != null && !appLocal.equals("")) {
            SharedPreferences sp = getApplicationContext().getSharedPreferences("language_setting", MODE_MULTI_PROCESS);
            String alLocal = sp.getString("current_language", "");
            String phoneLocal ;
            String phoneLanguage;
            if (Locale.getDefault().getCountry().equals("HK"))
                phoneLocal = "TW";
            else
                phoneLocal = Locale.getDefault().getCountry();
            phoneLanguage = Locale.getDefault().getLanguage();
            String appLanguage = this.getResources().getConfiguration().locale.getLanguage();

            // Re-applies the language in two cases: no saved choice and the app's country differs
            // from the phone's (or the country is IN and the languages differ), or a saved choice
            // that differs from the app's current country, e.g. saved "TW" with app country "US".
            if(( alLocal.equals("") && (!phoneLocal.equals(appLocal) || ( phoneLocal.equals("IN") && !phoneLanguage.equals(appLanguage) ) ) ) ||
                    ( !alLocal.equals("") && !alLocal.equals(appLocal))){
                LanguageActivity.applyLanguage(getApplicationContext(),true);
            }
        }

        // Runs the upgrade check off the main thread; any dialog is shown later via handler.
        checkUpgrade();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.debug(TAG, "onResume");

        // Redraws cells on return, since enabled, badge and cloned state are read from preferences
        // in getView and may have changed on other screens.
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
        long currentTime = System.currentTimeMillis();
        long feedbackTime = AppPrefs.getFeedbackCheckedTime();
        long oneDayTime = 24 * 60 * 60 * 1000;
        // Seven days is 7 × 86,400,000 = 604,800,000 ms; once that long has passed since the last
        // feedback check, feedback is turned off and the logger reset.
        if (currentTime - feedbackTime > (oneDayTime * 7)) {
            AppPrefs.setFeedbackEnabled(false);
            Logger.reset();
        }

        // New day, new avatar!
        // The avatar will be fetched every 24 hours, when HomeActivity is visible.
        long lastCheck = AppPrefs.getAvatarFetchTime();
        // The fetch time is stored before any task starts, so fetches run at most once per 24
        // hours of visits regardless of task outcome.
        if (currentTime - lastCheck > oneDayTime) {
            AppPrefs.setAvatarFetchTime(currentTime);
            List<AppConfigInfo> appConfigInfos = AppListManager.getInstance().getAppConfigs();
            for (AppConfigInfo appConfigInfo : appConfigInfos) {
                // Only configs with this avatar state get a fetch task, one per account name of
                // that package.
                if (appConfigInfo.avatarState == 2) {
                    List<String> accNames = AccountUtil.getAccountNames(appConfigInfo.pkgName);
                    for (String accName : accNames) {
                        ProfileFetchTask task = new ProfileFetchTask(appConfigInfo.pkgName, accName);
                        task.execute();
                    }
                }
            }
        }

        // getCount returns the padded cell count, e.g. 4 apps gives 6, which is what gets stored
        // and reported as icon_num.
        int homePageNum = gridAdapter.getCount();
        if (homePageNum == 0) {
            homePageNum = AppPrefs.getHomePageIconNum();
        } else {
            AppPrefs.setHomePageIconNum(homePageNum);
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("app_name", "0");
        map.put("click_type", "" + 0);
        map.put("action", "1");
        map.put("icon_num", homePageNum + "");
        ReportAgent.reportEvent("multiapplock_mainpage", map);

        int screenWidth = DisplayUtils.getScreenWidth(this);
        int screenHeight = DisplayUtils.getScreenHeight(this);

        LogUtils.debug(TAG, "screen width(px) = " + screenWidth);
        LogUtils.debug(TAG, "screen height(px) = " + screenHeight);
        LogUtils.debug(TAG, "screen width(dp) = " + DisplayUtils.pxToDp(this, screenWidth));
        LogUtils.debug(TAG, "screen height(dp) = " + DisplayUtils.pxToDp(this, screenHeight));
    }

    @Override
    public void onDestroy() {
        // Pairs with registerReceiver in onCreate so the receiver does not outlive the activity.
        if (pkgReceiver != null) {
            unregisterReceiver(pkgReceiver);
        }
        LogUtils.debug(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Takes an app off the grid and undoes its clone: updates preferences, hides it, stops
     * monitoring, uninstalls the plugin, tells other components to clear it and asks the launcher
     * to drop its shortcut.
     */
    public void removePlugin(String pkgName) {
        LogUtils.debug(TAG, "remove plugin " + pkgName);
        removePackageItem(this.packageItems, pkgName);
        this.gridAdapter.notifyDataSetChanged();
        // Only apps that were not enabled lower the recommend count, floored at 0, e.g. 2 becomes
        // 1 and 0 stays 0; the loader uses this count to cap recommended apps.
        if (!AppPrefs.isAppEnabled(pkgName)) {
            AppPrefs.setRecommendNum(Math.max(0, AppPrefs.getRecommendNum() - 1));
        }
        AppPrefs.setAppEnabled(pkgName, false);
        AppPrefs.setAppDeleted(pkgName, true);
        // Blacklisting keeps the loader from putting this package back among the recommended apps
        // on the next load.
        AppPrefs.setAppBlacklisted(pkgName, true);
        // Adding to the hidden list here is also what makes a repeated removal broadcast be
        // ignored by the receiver.
        this.hiddenPkgNames.add(pkgName);
        Intent stopIntent = new Intent(this, SecondaryAccountService.class);
        stopIntent.putExtra("remove_app_monitor_target", pkgName);
        this.startService(stopIntent);

        try {
            PluginManager.getInstance().uninstallPlugin(pkgName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Intent bdIntent = new Intent("com.secondaccount.intent.action.ClearApp");
        bdIntent.putExtra("key_appclone_package_name", pkgName);
        sendBroadcast(bdIntent);

        // The shortcut of delegate activity
        Intent launchIntent = new Intent();
        launchIntent.setClassName(this.getPackageName(), LaunchDelegateActivity.class.getName());
        launchIntent.setAction("android.intent.action.MAIN");
        launchIntent.putExtra("key_appclone_package_name", pkgName);
        Intent shortcut = new Intent(
                "com.android.launcher.action.UNINSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                getString(R.string.app_shortcut_prefix) + AppUtils.getAppLabel(pkgName)
                        + getString(R.string.app_shortcut_suffix));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
        getBaseContext().sendBroadcast(shortcut);

        HashMap<String, String> map = new HashMap<>();
        map.put("app_name", pkgName);
        map.put("click_type", "4");
        map.put("action", "2");
        map.put("icon_num", "" + 0);
        ReportAgent.reportEvent("multiapplock_mainpage", map);
    }

    /**
     * Enables cloning for a package from a user request: a newly enabled app gets its plugin
     * installed if missing and is monitored, while an already enabled app gets its launcher
     * shortcut added at once.
     */
    public void createPluginShortcut(String pkgName) {
        LogUtils.debug(TAG, "create plugin shortcut" + pkgName);
        // Set before either branch so the first shortcut added afterwards shows the success toast
        // once.
        AppPrefs.setNeedShowToast(true);
        if (!AppPrefs.isAppEnabled(pkgName)) {
            AppPrefs.setAppEnabled(pkgName, true);
            this.gridAdapter.notifyDataSetChanged();
            if (AppPrefs.isAppDeleted(pkgName)) {
                AppPrefs.setAppDeleted(pkgName, false);
            }
            // A missing plugin is installed; when the plugin is already present, the shortcut is
            // flagged as pending for the package-added handling in the receiver instead of being
            // added here.
            if (!PluginAppUtils.isPluginInstalled(pkgName)) {
                PluginAppUtils.installPlugin(pkgName);
            } else {
                AppPrefs.setNeedsAppShortcutInstall(pkgName, true);
            }
            startMonitor(pkgName);
        }else{
            LogUtils.debug(TAG, "add app shortcut for "+ pkgName+" immediately by user.");
            addAppShortcut(pkgName);
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("app_name", pkgName);
        map.put("click_type", "5");
        map.put("action", "2");
        map.put("icon_num", "" + 0);
        ReportAgent.reportEvent("multiapplock_mainpage", map);
    }

    /**
     * Finds the cell by package name and removes it; if several share a name, the last match is
     * the one removed, and no match or a null list leaves things unchanged.
     */
    private void removePackageItem(List<PackageItem> packageItems, String app) {
        PackageItem toBeRemove = null;
        if (packageItems != null) {
            for (PackageItem item : packageItems) {
                if (item.mPkgName.equals(app)) {
                    toBeRemove = item;
                }
            }
        }

        if (toBeRemove != null) {
            packageItems.remove(toBeRemove);
        }
    }

    /**
     * Clears both lists on the calling thread, then fills them on a worker thread in three passes:
     * recommended apps, enabled apps with installed plugins, then everything else into the hidden
     * list, refreshing the grid between passes.
     */
    private void loadApps() {
        if (packageItems == null) {
            packageItems = new ArrayList<PackageItem>();
        } else {
            packageItems.clear();
        }

        if (hiddenPkgNames == null) {
            hiddenPkgNames = new ArrayList<String>();
        } else {
            hiddenPkgNames.clear();
        }

        // Grid additions go through addPackageItem so the list the adapter reads changes on the
        // handler's thread; hiddenPkgNames is filled directly from this thread.
        new Thread() {
            @Override
            public void run() {
                try {

                    // First refresh shows the emptied grid right away, before the slower package
                    // queries.
                    refreshGridView();

                    // Get all package infos
                    List<PackageInfo> installedPackageInfoList = getPackageManager().getInstalledPackages(0);
                    // Indexed by package name so later passes can check for and fetch system
                    // package info in one lookup each.
                    Map<String, PackageInfo> mapInstalledPackage = new HashMap<>();
                    if (installedPackageInfoList != null) {
                        LogUtils.debug(TAG, "installed apps number : " + installedPackageInfoList.size());
                        for (PackageInfo info : installedPackageInfoList) {
                            mapInstalledPackage.put(info.packageName, info);
                        }
                    } else {
                        installedPackageInfoList = new ArrayList<PackageInfo>();
                    }


                    // Get apps in config list.
                    int hotAppNum = 0;
                    LogUtils.debug(TAG, "process apps in config file...");
                    List<AppConfigInfo> hotAppList = AppListManager.getInstance().getAppConfigs();
                    Set<String> recommendPkgSet = new HashSet<>();
                    Set<String> hotAppPkgSet = new HashSet<>();
                    // Recommended apps are taken in config order, skipping ones that are not
                    // installed, blacklisted, or absent from the installed map.
                    for (AppConfigInfo recommendApp : hotAppList) {
                        if (!PluginAppUtils.isPackageInstalled(recommendApp.pkgName)) {
                            continue;
                        }
                        if (AppPrefs.isAppBlacklisted(recommendApp.pkgName)) {
                            continue;
                        }
                        PackageInfo packageInfo = mapInstalledPackage.get(recommendApp.pkgName);
                        if (packageInfo == null) {
                            continue;
                        }
                        PackageItem pkgItem = new PackageItem(HomeActivity.this, packageInfo);
                        LogUtils.debug(TAG, "[recommend] add " + recommendApp.pkgName);
                        addPackageItem(pkgItem);
                        recommendPkgSet.add(recommendApp.pkgName);
                        hotAppPkgSet.add(recommendApp.pkgName);
                        startMonitor(recommendApp.pkgName);
                        hotAppNum++;
                        // The cap is checked after each addition, e.g. a recommend count of 3
                        // stops after the third app; with a count of 0 the first qualifying app is
                        // still added.
                        if (hotAppNum >= AppPrefs.getRecommendNum()) {
                            break;
                        }
                    }

                    refreshGridView();


                    // Add the enabled apps whose plugins are installed.
                    LogUtils.debug(TAG, "process apps whose plugin installed...");
                    // Waits at most 10 × 250 ms = 2.5 s for the plugin manager, then queries it
                    // whether ready or not.
                    int tryTime = 10;
                    while (!PluginManager.getInstance().isReady() && tryTime > 0) {
                        Thread.sleep(250);
                        --tryTime;
                        LogUtils.debug(TAG, "try time = " + tryTime);
                    }

                    List<PackageInfo> pluginPackageInfoList = PluginManager.getInstance().getInstalledPackages(0);
                    Map<String, PackageInfo> mapPluginPackage = new HashMap<>();
                    if (pluginPackageInfoList != null) {
                        LogUtils.debug(TAG, "plugin apps number : " + pluginPackageInfoList.size());
                        for (PackageInfo info : pluginPackageInfoList) {
                            mapPluginPackage.put(info.packageName, info);
                        }
                    } else {
                        pluginPackageInfoList = new ArrayList<PackageInfo>();
                    }

                    // Adds enabled plugins not already placed as recommended, and only if the
                    // package is also installed on the device, since the cell is built from the
                    // system package info.
                    for (PackageInfo info : pluginPackageInfoList) {
                        if (AppPrefs.isAppEnabled(info.packageName)) {
                            if (!recommendPkgSet.contains(info.packageName) && mapInstalledPackage.get(info.packageName) != null) {
                                LogUtils.debug(TAG, "[installed] add " + info.packageName);
                                PackageItem pkgItem = new PackageItem(HomeActivity.this, mapInstalledPackage.get(info.packageName));
                                addPackageItem(pkgItem);
                                hotAppPkgSet.add(pkgItem.mPkgName);
                                startMonitor(pkgItem.mPkgName);
                            }
                        }
                    }

                    refreshGridView();

                    // Add all the other apps to the hidden list
                    LogUtils.debug(TAG, "process apps which are installed...");
                    // Any user app or popular system app not already on the grid goes to the
                    // hidden list, excluding this app's own package.
                    for (PackageInfo info : installedPackageInfoList) {
                        if (PluginAppUtils.isUserApp(info) || PluginAppUtils.isPopularSystemApp(info)) {
                            if (!AppUtils.getContext().getPackageName().equals(info.packageName)) {
                                if (!hotAppPkgSet.contains(info.packageName)) {
                                    hiddenPkgNames.add(info.packageName);
                                }
                            }
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Adds the item on the thread that owns handler, so the adapter only sees the list change there.
     */
    private void addPackageItem(final PackageItem pkgItem) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                packageItems.add(pkgItem);
            }
        });
    }

    /**
     * Posted so the adapter refresh and the scroll back to the top run on the handler's thread,
     * whichever thread calls this.
     */
    private void refreshGridView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gridAdapter != null) {
                    gridAdapter.notifyDataSetChanged();
                }
                // Scrolls back to the top each time the grid is refreshed through here, including
                // each loader pass.
                scrollView.smoothScrollTo(0, 0);
            }
        });
    }

    // Show the menu
    private void showMenu() {
        List<PopupMenuHelper.MenuItem> menuItems = new ArrayList<PopupMenuHelper.MenuItem>();

        View.OnClickListener menuItemClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches on the clicked view's id, matched against the ids 0 to 4 given to each
                // MenuItem below; the popup is dismissed for any id.
                switch (view.getId()) {
                    case 0:
                        Intent intentSuggestion = new Intent(HomeActivity.this, SuggestionFeedbackActivity.class);
                        startActivity(intentSuggestion);
                        break;
                    case 1:
                        Intent intentSwitchSetting = new Intent(HomeActivity.this, NewSwitchSettingActivity.class);
                        startActivity(intentSwitchSetting);
                        break;
                    case 2:
                        Intent intentWhitelist = new Intent(HomeActivity.this, LanguageActivity.class);
                        startActivity(intentWhitelist);
                        break;
                    case 3:
                        Intent intentFAQ = new Intent(HomeActivity.this, FAQActivity.class);
                        startActivity(intentFAQ);
                        break;
                    case 4:
                        Intent intentAbout = new Intent(HomeActivity.this, AboutActivity.class);
                        startActivity(intentAbout);
                        break;
                    default:
                        break;
                }
                PopupMenuHelper.dismiss();
            }
        };

        PopupMenuHelper.MenuItem suggestionFeedback = new PopupMenuHelper.MenuItem(0, getString(R.string.menu_feedback), menuItemClicked);
        menuItems.add(suggestionFeedback);

        PopupMenuHelper.MenuItem switchSetting = new PopupMenuHelper.MenuItem(1, getString(R.string.menu_switch_setting), menuItemClicked);
        menuItems.add(switchSetting);

        PopupMenuHelper.MenuItem applicationLanguage = new PopupMenuHelper.MenuItem(2, getString(R.string.menu_language), menuItemClicked);
        menuItems.add(applicationLanguage);

        PopupMenuHelper.MenuItem faqItem = new PopupMenuHelper.MenuItem(3, getString(R.string.menu_faq), menuItemClicked);
        menuItems.add(faqItem);

        PopupMenuHelper.MenuItem aboutItem = new PopupMenuHelper.MenuItem(4, getString(R.string.menu_about), menuItemClicked);
        menuItems.add(aboutItem);

        PopupMenuHelper.show(settingButton, menuItems);
    }

    /**
     * Lays out packageItems as fixed-size cells in rows of three and pads the end with empty
     * cells.
     */
    public class GridAdapter extends BaseAdapter {
        private AbsListView.LayoutParams itemLayoutParams;

        public GridAdapter() {
            int screenWidth = DisplayUtils.getScreenWidth(HomeActivity.this);
            int columnSpacing = 0;
            // Each cell is a third of the screen width with no spacing and 4:3 height to width,
            // e.g. a 1080 px screen gives 360 × 480 px cells.
            int itemWidth = (screenWidth - columnSpacing * 2) / 3;
            int gridItemWidthHeightRatio = 3;
            int itemHeight = itemWidth * 4 / gridItemWidthHeightRatio;
            itemLayoutParams = new AbsListView.LayoutParams(itemWidth, itemHeight);
        }

        @Override
        public int getCount() {
            // At least 6 cells (two rows), otherwise rounded up to a multiple of 3, e.g. 4 items
            // gives 6, 7 gives 9 and 9 stays 9.
            int packageItemCount = packageItems == null ? 0 : packageItems.size();
            if (packageItemCount <= 6) {
                packageItemCount = 6;
            } else {
                packageItemCount = packageItemCount % 3 == 0 ? packageItemCount : packageItemCount + (3 - packageItemCount % 3);
            }
            return packageItemCount;
        }

        @Override
        public Object getItem(int position) {
            // Padding positions return null, so callers must handle a null item past packageItems.
            if (position < packageItems.size()) {
                return packageItems.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a fresh AppCell on every call rather than reusing convertView, so each cell
            // is also a DragSource for the long-click drag.
            View item = new AppCell(HomeActivity.this);
            ImageView imgClonedTag = (ImageView) ViewHolderUtils.findView(item, R.id.img_cloned);
            ImageView imgAppIcon = (ImageView) ViewHolderUtils.findView(item, R.id.img_app_icon);
            TextView txtAppLabel = (TextView) ViewHolderUtils.findView(item, R.id.txt_app_name);
            ImageView imgBadge = (ImageView) ViewHolderUtils.findView(item, R.id.img_app_icon_badge);

            if (position < packageItems.size()) {
                PackageItem pkgItem = packageItems.get(position);
                // The cloned tag shows only for enabled apps; languages ending in "en" or "zh"
                // pick a tag image, others keep whatever image the cell already has.
                if (AppPrefs.isAppEnabled(pkgItem.mPkgName)) {
                    Locale lc = getResources().getConfiguration().locale;
                    String language = lc.getLanguage();
                    if (language.endsWith("en")) {
                        imgClonedTag.setImageResource(R.drawable.cloned_tag);
                    } else if (language.endsWith("zh")) {
                        imgClonedTag.setImageResource(R.drawable.cloned_tag_cn);
                    }
                    imgClonedTag.setVisibility(View.VISIBLE);
                } else {
                    imgClonedTag.setVisibility(View.INVISIBLE);
                }

                txtAppLabel.setText(pkgItem.mLabel);
                imgAppIcon.setBackground(PluginAppUtils.getPackageIcon(pkgItem.mPkgName));
                imgAppIcon.setVisibility(View.VISIBLE);
                txtAppLabel.setVisibility(View.VISIBLE);
                if (AppPrefs.isShowBadge(pkgItem.mPkgName)) {
                    imgBadge.setVisibility(View.VISIBLE);
                }
                else {
                    imgBadge.setVisibility(View.INVISIBLE);
                }
            } else {
                // Padding cells keep their size but hide all content, so rows stay aligned.
                imgClonedTag.setVisibility(View.INVISIBLE);
                imgAppIcon.setVisibility(View.INVISIBLE);
                txtAppLabel.setVisibility(View.INVISIBLE);
                imgBadge.setVisibility(View.INVISIBLE);
            }

            // Applies the size computed in the constructor, so every cell, real or padding, is the
            // same size.
            item.setLayoutParams(itemLayoutParams);

            return item;
        }
    }



    /**
     * Decides whether to broadcast a home-screen shortcut to this activity, based on the
     * launcher's settings authority and stored flags.
     */
    private void initShortcut() {
        String authority = findLauncherAuthority(getApplicationContext());
        if (isNewLauncherVersion(authority)) {
            createShortcut();
        } else {
            // When the version check is false, a launcher whose authority contains both "huawei"
            // and "launcher" never gets a shortcut from here.
            if (authority != null && authority.contains("huawei") && authority.contains("launcher")) {
                return;
            } else {
                // 添加快捷方式之前，check一下
                boolean userAddShortcut = AppPrefs.isLauncherShortcutAdded();
                // Otherwise the shortcut is created only if it was not already recorded as added
                // and the launcher's favorites show no existing entry with either title.
                if (!userAddShortcut && !hasLauncherFavorite(authority)) {
                    createShortcut();
                }
            }
        }
    }

    /**
     * Reads the stored version name, then stores the current one before deciding, so within one
     * installed version only the first call after an update can return true.
     */
    private boolean isNewLauncherVersion(String authority) {
        String curappVersionName = "";
        String oldappVersionName = AppPrefs.getAppVersionName();
        try {
            PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(AppUtils.getContext().getPackageName(), 0);
            curappVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        AppPrefs.setAppVersionName(curappVersionName);
        // True only when the authority contains "launcher" plus "sec" or "huawei", the version
        // changed, and a previous version was stored; a fresh install with no stored version gives
        // false.
        return authority != null && (authority.contains("sec") && authority.contains("launcher") || authority.contains("huawei") && authority.contains("launcher"))
                && !curappVersionName.equals(oldappVersionName) && !oldappVersionName.equals("");
    }

    /**
     * Broadcasts the launcher's install-shortcut request for this activity with the app name and
     * icon, then records the shortcut as added.
     */
    private void createShortcut() {
        Intent addShortcut = new Intent(
                "com.android.launcher.action.INSTALL_SHORTCUT");
        Intent it = new Intent(Intent.ACTION_MAIN);
        it.addCategory(Intent.CATEGORY_LAUNCHER);
        it.setClass(this, HomeActivity.class);
        addShortcut.putExtra("android.intent.extra.shortcut.INTENT", it);
        addShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                getString(R.string.app_name));
        // Asks the launcher not to create a second copy when an identical shortcut already exists.
        addShortcut.putExtra("duplicate", false);
        Intent.ShortcutIconResource sir = Intent.ShortcutIconResource.fromContext(
                getApplicationContext(), R.drawable.main_icon);
        addShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, sir);
        this.sendBroadcast(addShortcut);
        AppPrefs.setLauncherShortcutStatus(true);
    }

    /**
     * Checks the launcher's favorites table for a shortcut under either of two titles; true if any
     * row matches or if the query throws.
     */
    private boolean hasLauncherFavorite(String authority) {
        String readPermission;
        // With no known authority the URI is chosen by SDK level: below FROYO (8) the first path,
        // below 19 the second, otherwise the third.
        if (authority == null) {
            if (getSdkVersion() < Build.VERSION_CODES.FROYO) {
                readPermission = "content://com.android.launcher.settings/favorites?notify=true";
            } else if (getSdkVersion() < 19) {
                readPermission = "content://com.android.launcher2.settings/favorites?notify=true";
            } else {
                readPermission = "content://com.android.launcher3.settings/favorites?notify=true";
            }
        } else {
            readPermission = "content://" + authority + "/favorites?notify=true";
        }
        Cursor c_en = null, c_cn = null;
        ContentResolver resolver = getContentResolver();
        try {
            c_en = resolver.query(Uri.parse(readPermission), null,
                    "title=?", new String[]{"CM AppClone"}, null);
            c_cn = resolver.query(Uri.parse(readPermission), null,
                    "title=?", new String[]{"开小号"}, null);
        } catch (Exception e) {
            e.printStackTrace();
            AppPrefs.setLauncherShortcutStatus(true);
            return true;
        }
        boolean value = false;
        // moveToFirst succeeds only for a non-empty cursor, so a single matching row under either
        // title makes the result true.
        if ((c_en != null && c_en.moveToFirst()) || (c_cn != null && c_cn.moveToFirst())) {
            if (c_en != null) {
                c_en.close();
                c_en = null;
            }
            if (c_cn != null) {
                c_cn.close();
                c_cn = null;
            }
            value = true;
        }
        return value;
    }

    /**
     * Scans installed packages with their providers and returns the authority of the first
     * provider whose read permission contains both "launcher" and "READ_SETTINGS", or null if none
     * does.
     */
    public static String findLauncherAuthority(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packs = packageManager
                .getInstalledPackages(PackageManager.GET_PROVIDERS);
        if (packs != null) {
            for (PackageInfo pack : packs) {
                if (pack == null) {
                    continue;
                }
                ProviderInfo[] ps = pack.providers;
                if (ps == null) {
                    continue;
                }
                for (ProviderInfo p : ps) {
                    if (p == null) {
                        continue;
                    }
                    String readPermission = p.readPermission;
                    if (readPermission != null
                            && readPermission.contains("launcher")
                            && readPermission.contains("READ_SETTINGS")) {
                        return p.authority;
                    }
                }
            }
        }
        return null;
    }

    private static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Asks the monitoring service to add the package as a target; removePlugin sends the matching
     * removal extra.
     */
    private void startMonitor(String pkgName) {
        Intent intent = new Intent(this, SecondaryAccountService.class);
        intent.putExtra("add_app_monitor_target", pkgName);
        startService(intent);
    }

    /**
     * The upgrade decision runs on a new thread; only the dialog itself is posted to handler with
     * this activity as its context.
     */
    private void checkUpgrade() {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final UpgradeDialogWrapper upgradeDialogWrapper = UpgradeDialogWrapper.getInstance();
                if (upgradeDialogWrapper.shouldShowUpgradeDialog()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            upgradeDialogWrapper.showUpgradeDialog(HomeActivity.this);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Static so the receiver and createPluginShortcut can use it; it builds everything from the
     * application context, targeting the delegate activity with the package as an extra.
     */
    public static void addAppShortcut(String pkgName){
        final Context ct = AppUtils.getContext();
        Intent it = new Intent(Intent.ACTION_MAIN);
        it.putExtra("key_appclone_package_name", pkgName);
        String strClz = LaunchDelegateActivity.class.getName();
        String strpkg = CMApplication.getAppContext().getPackageName();
        it.setClassName(strpkg, strClz);
        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, it);
        // The name is prefix + app label + suffix; removePlugin rebuilds exactly this string when
        // asking the launcher to remove it.
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                ct.getString(R.string.app_shortcut_prefix) + AppUtils.getAppLabel(pkgName)
                        + ct.getString(R.string.app_shortcut_suffix));

        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON,
                createShortcutIcon(AppUtils.getAppIcon(pkgName)));

        ct.sendBroadcast(intent);

        // The success toast appears only when a caller has set the flag, and the flag is cleared
        // so it shows once per request.
        if (AppPrefs.needShowToast()) {
            Toast.makeText(ct, R.string.app_shortcut_create_success,
                    Toast.LENGTH_SHORT).show();
            AppPrefs.setNeedShowToast(false);
        }

        // Tells the monitoring service which package just got a shortcut, then records the
        // shortcut as installed in preferences.
        Intent shortCutintent = new Intent(ct, SecondaryAccountService.class);
        shortCutintent.putExtra("shortcut_added", pkgName);
        ct.startService(shortCutintent);

        AppPrefs.setAppShortcutInstalled(pkgName, true);
    }

    /**
     * Draws a square icon of the system app-icon size in three layers: white background, the app
     * icon, and a region frame on top.
     */
    private static Bitmap createShortcutIcon(Drawable draw) {
        int icon_size = (int) AppUtils.getContext().getResources().getDimension(android.R.dimen.app_icon_size);
        Bitmap contactIcon = Bitmap.createBitmap(icon_size, icon_size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(contactIcon);
        Paint iconPaint = new Paint();
        iconPaint.setDither(true);
        iconPaint.setFilterBitmap(true);

        BitmapDrawable bitmapDrawableBg = (BitmapDrawable) AppUtils.getContext().getResources().getDrawable(R.drawable.frame_bg_white);
        Bitmap bg = bitmapDrawableBg.getBitmap();
        Rect src = new Rect(0, 0, bg.getWidth(), bg.getHeight());
        // The background is inset 2 px on each side and the app icon 20 px, e.g. with a 144 px
        // icon size they fill 2–142 and 20–124.
        Rect dst = new Rect(2, 2, icon_size - 2, icon_size - 2);
        canvas.drawBitmap(bg, src, dst, iconPaint);

        Bitmap appIcon = AppUtils.drawableToBitmap(draw);
        Rect src2 = new Rect(0, 0, appIcon.getWidth(), appIcon.getHeight());
        Rect dst2 = new Rect(20, 20, icon_size - 20, icon_size - 20);
        canvas.drawBitmap(appIcon, src2, dst2, iconPaint);


        // Uses the app configuration's country, or the default locale's country when that is
        // empty; only "CN" selects the CN frame, every other country gets the EN frame.
        String appLanguage = AppUtils.getContext().getResources().getConfiguration().locale.getCountry();
        String myLanguage;
        if (appLanguage != null && !appLanguage.equals(""))
            myLanguage = appLanguage;
        else
            myLanguage = Locale.getDefault().getCountry();

        BitmapDrawable bitmapDrawableSign;
        if (myLanguage.equals("CN"))
            bitmapDrawableSign = (BitmapDrawable) AppUtils.getContext().getResources().getDrawable(R.drawable.frame_cn);
        else
            bitmapDrawableSign = (BitmapDrawable) AppUtils.getContext().getResources().getDrawable(R.drawable.frame_en);
        Bitmap sign = bitmapDrawableSign.getBitmap();
        Rect src3 = new Rect(0, 0, sign.getWidth(), sign.getHeight());
        Rect dst3 = new Rect(0, 0, icon_size, icon_size);
        // The frame is drawn last over the full square, so it overlays both earlier layers.
        canvas.drawBitmap(sign, src3, dst3, iconPaint);

        return contactIcon;
    }
}
