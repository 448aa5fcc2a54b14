/*
 * Shows a grid of configured apps and lets the user switch each installed, supported app on or off
 * for secondary accounts. onCreate builds the appInfos rows from AppConfigManager entries, with
 * installed and enabled flags. AppAdapter renders those rows, and two receivers update them in
 * place as packages change or an app is enabled from a guide dialog, then refresh the adapter. A
 * toggle notifies SecondaryAccountService, records the state in EnableStore and a per-package
 * preferences file, broadcasts a clear or refresh action, and reports statistics. On first launch
 * it also asks the launcher for a home-screen shortcut unless a shortcut titled with the app name
 * already exists.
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
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcm.common.statistics.Statistics;
import com.cmcm.multiaccount.util.AccountUtil;
import com.cmcm.multiaccount.util.DensityUtil;
import com.cmcm.multiaccount.util.EnableStore;
import com.cmcm.multiaccount.util.LogUtil;
import com.cmcm.multiaccount.util.PackageHelper;
import com.cmcm.multiaccount.language.LanguageActivity;
import com.cmcm.multiaccount.model.AppConfigInfo;
import com.cmcm.multiaccount.model.RecommendAppInfo;
import com.cmcm.multiaccount.ui.widget.PopupMenu;
import com.cmcm.multiaccount.ui.widget.ViewFinder;
import com.cmcm.sandbox.pm.SandboxPackageManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends Activity {
    public static final String TAG = LogUtil.getTag(MainActivity.class);

    private GridView gridView;
    /**
     * Single list behind the grid. It is built once in onCreate and changed only by flag updates
     * on its rows, so adapter positions keep matching list indexes.
     */
    private List<RecommendAppInfo> appInfos;
    private AppAdapter adapter;
    /**
     * Settings entry; it opens the popup menu and is also the anchor it is shown against.
     */
    private RelativeLayout settingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs first in onCreate. A preference flag and a launcher query stop it from requesting
        // the shortcut more than once.
        createShortcut();

        // The return value is discarded; the next line fetches the same instance again to read the
        // configs.
        AppConfigManager.getInstance();
        appInfos = new ArrayList<RecommendAppInfo>();
        List<AppConfigInfo> appConfigInfoList = AppConfigManager.getInstance().getAppConfigs();
        for (AppConfigInfo configInfo : appConfigInfoList) {
            RecommendAppInfo appInfo = new RecommendAppInfo(
                    configInfo.pkgName,
                    configInfo.appLabel,
                    configInfo.iconPath,
                    configInfo.supported
            );
            // These flags are snapshots taken at creation. Later changes reach the rows only
            // through the two receivers, while getView reads EnableStore directly for the switch
            // state.
            appInfo.isInstalled = PackageHelper.isInstalled(configInfo.pkgName);
            appInfo.isEnabled = EnableStore.isEnabled(configInfo.pkgName);
            appInfos.add(appInfo);
        }

        gridView = (GridView) this.findViewById(R.id.grid_app);
        adapter = new AppAdapter();
        gridView.setAdapter(adapter);

        settingLayout = (RelativeLayout) findViewById(R.id.layout_setting);
        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu();
            }
        });

        // register package broadcast
        IntentFilter filter = new IntentFilter();
        // The filter has a data scheme of package, so only intents carrying a package: URI match,
        // and the system and plugin actions share that form.
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction("com.cmcm.doirplugin.PACKAGE_ADDED");
        filter.addAction("com.cmcm.doirplugin.PACKAGE_REMOVED");
        filter.addAction("com.cmcm.doirplugin.PACKAGE_REPLACED");
        filter.addDataScheme("package");
        registerReceiver(packageReceiver, filter);

        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction("broadcast_app_enabled");
        // Registered with LocalBroadcastManager, so enableReceiver only sees broadcast_app_enabled
        // intents sent inside this process.
        LocalBroadcastManager.getInstance(this).registerReceiver(enableReceiver, localFilter);

        // check account
        for (RecommendAppInfo appInfo : appInfos) {
            // Only installed, supported apps are checked. For each account AccountUtil returns
            // that has no stored password in EnableStore, one AccountLoadTask starts. For example,
            // two accounts with one saved password start one task.
            if (appInfo.isSupported && appInfo.isInstalled) {
                List<String> accounts = AccountUtil.getAccounts(appInfo.pkgName);
                for (String account : accounts) {
                    if (TextUtils.isEmpty(EnableStore.getAccountPassword(appInfo.pkgName, account))) {
                        new AccountLoadTask(appInfo.pkgName, account).execute();
                    }
                }
            }
        }

        // MODE_MULTI_PROCESS lets this read pick up a language written by another process of the
        // app.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(
                "language_setting", Context.MODE_MULTI_PROCESS);

        //Automatically switches to the recorded language.
        String strLanguage = sharedPreferences.getString("language", "");
        String strCountry = getResources().getConfiguration().locale.getCountry();

        // The saved language is reapplied only when both strings are non-empty. A saved language
        // under a locale with an empty country skips the call.
        if (!strLanguage.isEmpty() && !strCountry.isEmpty()) {
            LanguageActivity.applyLanguage(getApplicationContext(), true);
        }
    }

    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.log(TAG, "package action = " + action);
            // System add, remove and changed actions update the matching row. The plugin actions
            // in the else branch are only logged and change no state.
            if (action.equals(Intent.ACTION_PACKAGE_ADDED) || action.equals(Intent.ACTION_PACKAGE_REMOVED)
                    || action.equals(Intent.ACTION_PACKAGE_CHANGED)) {
                // For a URI such as package:com.example.app, the scheme-specific part is the bare
                // package name used to match rows.
                String pkgName = intent.getData().getEncodedSchemeSpecificPart();
                LogUtil.log(TAG, "package changed: " + pkgName);
                for (RecommendAppInfo appInfo : appInfos) {
                    LogUtil.log(TAG, "check app " + appInfo.pkgName);
                    if (!TextUtils.isEmpty(appInfo.pkgName) && appInfo.pkgName.equals(pkgName)) {
                        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                            appInfo.isInstalled = true;
                        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                            // A removal with EXTRA_REPLACING set is part of an update, so the row
                            // stays installed; the add that follows sets it installed again
                            // anyway.
                            if(intent.getBooleanExtra(Intent.EXTRA_REPLACING,false)){
                                LogUtil.log(TAG, "replacing = true");
                            }else
                            {
                                LogUtil.log(TAG, "replacing = false");
                                appInfo.isInstalled = false;
                            }
                        }
                        // The refresh re-runs getItemViewType, so a row moves between the
                        // installed and uninstalled layouts after an add or remove.
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        // Stops at the first row with that package, so only one row per package is
                        // ever updated.
                        return;
                    }
                }
            } else if(action.equals("com.cmcm.doirplugin.PACKAGE_ADDED")
                    || action.equals("com.cmcm.doirplugin.PACKAGE_REMOVED")
                    || action.equals("com.cmcm.doirplugin.PACKAGE_REPLACED")){
                String pkgName = intent.getData().getEncodedSchemeSpecificPart();
                LogUtil.log(TAG, "host = "+intent.getData().getHost());
                LogUtil.log(TAG, "plugin changed: " + pkgName);
            }
        }
    };

    private BroadcastReceiver enableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the first row whose package equals the extra is marked enabled. A null or
            // unknown package changes no row, but the adapter is still refreshed.
            if(intent.getAction().equals("broadcast_app_enabled")){
                String pkgName = intent.getStringExtra("key_package_name");
                LogUtil.log(TAG, pkgName + " is enabled from guide dialog");
                for (RecommendAppInfo appInfo : appInfos) {
                    if (appInfo.pkgName.equals(pkgName)) {
                        appInfo.isEnabled = true;
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Sent on every resume, including a return from any activity this page opened, as a page
        // view with app_name 0, click_type 0 and action 1.
        HashMap<String, String> infocValues = new HashMap<String, String>();
        infocValues.put("app_name", "0");
        infocValues.put("click_type", "0");
        infocValues.put("action", "1");
        Statistics.report("multiapplock_mainpage",infocValues);
    }

    @Override
    public void onDestroy() {
        // Both receivers are registered in onCreate and the fields are never reassigned, so each
        // unregister pairs with one registration and runs before super.onDestroy.
        if(packageReceiver!=null){
            unregisterReceiver(packageReceiver);
        }
        if(enableReceiver !=null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(enableReceiver);
        }
        super.onDestroy();
    }

    private void openAccountManage(String pkgName) {
        // The target package travels in the key_package_name extra, the same key the toggle
        // broadcasts use.
        Intent intent = new Intent(this, AccountManageActivity.class);
        intent.putExtra("key_package_name", pkgName);
        startActivity(intent);
    }

    private void showMenu() {
        List<PopupMenu.PopupMenuItem> items = new ArrayList<PopupMenu.PopupMenuItem>();
        // One listener serves all five items and dispatches on v.getId(), matched against the ids
        // 0 to 4 given to the items below. A new item needs both a new id and a matching case. The
        // popup is dismissed after any click, including an unmatched id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case 0:
                        Intent intent = new Intent(MainActivity.this, SuggestionFeedbackActivity.class);
                        startActivity(intent);
                        break;
                    case 1:
                        Intent i = new Intent(MainActivity.this, SwitchSettingActivity.class);
                        startActivity(i);
                        break;
                    case 2:
                        Intent lang = new Intent(MainActivity.this, LanguageActivity.class);
                        startActivity(lang);
                        break;
                    case 3:
                        Intent faq = new Intent(MainActivity.this, FAQActivity.class);
                        startActivity(faq);
                        break;
                    case 4:
                        Intent about = new Intent(MainActivity.this, AboutActivity.class);
                        startActivity(about);
                        break;
                    default:
                        break;
                }
                PopupMenu.dismiss();
            }
        };
        PopupMenu.PopupMenuItem item = new PopupMenu.PopupMenuItem(0, getString(R.string.menu_feedback), clickListener);
        items.add(item);
        item = new PopupMenu.PopupMenuItem(1, getString(R.string.menu_switch_setting), clickListener);
        items.add(item);
        item = new PopupMenu.PopupMenuItem(2, getString(R.string.menu_language), clickListener);
        items.add(item);
        item = new PopupMenu.PopupMenuItem(3, getString(R.string.menu_faq), clickListener);
        items.add(item);
        item = new PopupMenu.PopupMenuItem(4, getString(R.string.menu_about), clickListener);
        items.add(item);
        PopupMenu.show(settingLayout, items);
    }

    /**
     * Renders appInfos by position, with one of three layouts per row chosen by getItemViewType.
     */
    public class AppAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return appInfos == null ? 0 : appInfos.size();
        }

        @Override
        public Object getItem(int i) {
            RecommendAppInfo app = appInfos.get(i);
            return app;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values getItemViewType returns (0, 1 and 2). The
            // adapter view then recycles a convertView only into a row of the same type, which
            // lets getView reuse a non-null view without checking its layout.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is supported and installed, type 1 is supported but not installed, and type 2
            // is unsupported whether installed or not.
            RecommendAppInfo appInfo = appInfos.get(position);
            if (appInfo.isSupported) {
                if (appInfo.isInstalled) {
                    return 0;
                } else {
                    return 1;
                }
            } else {
                return 2;
            }
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final RecommendAppInfo appInfo = appInfos.get(i);

            int type = getItemViewType(i);
            if (type == 0) {
                // A layout is inflated only when no recycled view is passed in. It is inflated
                // with no parent, so no layout params from the grid are applied at inflation.
                if (view == null) {
                    LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                    view = inflater.inflate(R.layout.item_app_installed, null);
                }
            } else if (type == 1) {
                if (view == null) {
                    LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                    view = inflater.inflate(R.layout.item_app_uninstalled, null);
                }
            } else if (type == 2) {
                if (view == null) {
                    LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                    view = inflater.inflate(R.layout.item_app_unsupported, null);
                }
            }

            // The icon, label, both click areas and the mask are used for every type, so each of
            // the three layouts must contain these ids.
            ImageView imgAppIcon = (ImageView) ViewFinder.find(view, R.id.img_app_icon);
            TextView txtAppLabel = (TextView) ViewFinder.find(view, R.id.txt_app_name);
            RelativeLayout layoutApp = (RelativeLayout) ViewFinder.find(view, R.id.layout_app_info);
            RelativeLayout layoutOps = (RelativeLayout) ViewFinder.find(view, R.id.layout_operation);
            ImageView imgMask = (ImageView) ViewFinder.find(view, R.id.view_mask);

            // iconPath is relative to the app's assets folder, and Picasso loads it from the
            // android_asset file URI.
            Picasso.with(MainActivity.this).load("file:///android_asset/" + appInfo.iconPath).into(imgAppIcon);
            txtAppLabel.setText(appInfo.appLabel);

            // circle view
            Paint paint = new Paint();
            paint.setColor(getResources().getColor(R.color.app_icon_mask));
            paint.setAntiAlias(true);
            // A new bitmap is drawn on every bind. With a diameter of 96 px the circle is centred
            // at (48, 48) with radius 48. An odd size such as 97 uses integer division, giving
            // centre 48 and radius 48.
            int diameter = getResources().getDimensionPixelSize(R.dimen.app_icon_size);
            Bitmap bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.TRANSPARENT);
            canvas.drawCircle(diameter / 2, diameter / 2, diameter / 2, paint);
            imgMask.setImageBitmap(bitmap);

            if (type == 0) {
                final ImageView imgEnable = (ImageView) ViewFinder.find(view, R.id.swt_app_enabled);

                // show enable status
                if (EnableStore.isEnabled(appInfo.pkgName)) {
                    Intent intentTmp = new Intent(MainActivity.this, SecondaryAccountService.class);
                    intentTmp.putExtra("add_app_monitor_target", appInfo.pkgName);
                    startService(intentTmp);
                    imgEnable.setImageResource(R.drawable.switch_on);
                    imgMask.setVisibility(View.INVISIBLE);
                } else {
                    imgEnable.setImageResource(R.drawable.switch_off);
                    imgMask.setVisibility(View.VISIBLE);
                }

                layoutApp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the row opens account management only for an enabled app, but
                        // the click is reported either way.
                        if (EnableStore.isEnabled(appInfo.pkgName)) {
                            openAccountManage(appInfo.pkgName);
                        }

                        HashMap<String, String> infocValues = new HashMap<String, String>();
                        infocValues.put("app_name", appInfo.pkgName);
                        infocValues.put("click_type", "1");
                        infocValues.put("action", "2");
                        Statistics.report("multiapplock_mainpage",infocValues);
                    }
                });

                // Final aliases let the click listener update this row's switch and mask directly
                // instead of going through notifyDataSetChanged. appInfo.isEnabled is left
                // unchanged by the toggle.
                final ImageView imgDelegate = imgEnable;
                final View viewDelegate = imgMask;
                layoutOps.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reported as the app version when package info can't be read, for example
                        // if the app was removed after the row was drawn.
                        String appVer = "0.0.0";
                        PackageManager apk = getPackageManager();
                        PackageInfo packageInfo = null;
                        // Per-package preferences file, named by the package name, holding the
                        // enabled and disabled markers written below.
                        SharedPreferences sp = getSharedPreferences(appInfo.pkgName, Context.MODE_MULTI_PROCESS);
                        try {
                            packageInfo = apk.getPackageInfo(appInfo.pkgName, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.e(TAG, "getPackageInfo " + appInfo.pkgName + " failed!");
                        }
                        if (null != packageInfo) {
                            appVer = packageInfo.versionName;
                        }

                        HashMap<String, String> infocValues = new HashMap<String, String>();
                        infocValues.put("support_app", appInfo.pkgName);
                        infocValues.put("app_ver", appVer);

                        // Disabling removes the monitor target, stores false, shows the off switch
                        // and the mask, and marks disabled with 1. It then kills the app in the
                        // sandbox, where a RemoteException is only printed and the rest still
                        // runs, and broadcasts ClearApp. action_type 2 marks a disable.
                        if (EnableStore.isEnabled(appInfo.pkgName)) {
                            LogUtil.log(TAG, appInfo.pkgName + ": enabled -> disabled");
                            Intent intentTmp = new Intent(MainActivity.this, SecondaryAccountService.class);
                            intentTmp.putExtra("remove_app_monitor_target", appInfo.pkgName);
                            startService(intentTmp);
                            EnableStore.setEnabled(appInfo.pkgName, false);
                            imgDelegate.setImageResource(R.drawable.switch_off);
                            viewDelegate.setVisibility(View.VISIBLE);
                            // commit writes synchronously, so the marker is on disk before the
                            // kill and the broadcast.
                            sp.edit().putInt("disabled", 1).commit();
                            try {
                                SandboxPackageManager.getInstance().killApp(appInfo.pkgName);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            Intent intent = new Intent("com.secondaccount.intent.action.ClearApp");
                            intent.putExtra("key_package_name", appInfo.pkgName);
                            sendBroadcast(intent);
                            infocValues.put("action_type", "2");
                        } else {
                            // Enabling adds the monitor target and stores true before opening
                            // account management. It then broadcasts RefreshApp and writes enabled
                            // 1 and disabled 0. action_type 1 marks an enable.
                            LogUtil.log(TAG, appInfo.pkgName + ": disabled -> enabled");
                            Intent intentTmp = new Intent(MainActivity.this, SecondaryAccountService.class);
                            intentTmp.putExtra("add_app_monitor_target", appInfo.pkgName);
                            startService(intentTmp);
                            EnableStore.setEnabled(appInfo.pkgName, true);
                            imgDelegate.setImageResource(R.drawable.switch_on);
                            viewDelegate.setVisibility(View.INVISIBLE);
                            openAccountManage(appInfo.pkgName);
                            Intent intent = new Intent("com.secondaccount.intent.action.RefreshApp");
                            intent.putExtra("key_package_name", appInfo.pkgName);
                            sendBroadcast(intent);
                            sp.edit().putInt("enabled", 1)
                                    .putInt("disabled", 0)
                                    .commit();
                            infocValues.put("action_type", "1");
                        }
                        // Each toggle sends two reports: the switch event with its details and a
                        // plain active event.
                        Statistics.report("multiapplock_switch", infocValues);
                        Statistics.report("multiapplock_app_active");
                    }
                });
            } else if (type == 1) {
                layoutOps.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // For a supported app that isn't installed, the operation area opens the
                        // store page for its package.
                        PackageHelper.openStorePage(appInfo.pkgName);
                    }
                });
                layoutApp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HashMap<String, String> infocValues = new HashMap<String, String>();
                        infocValues.put("app_name", appInfo.pkgName);
                        infocValues.put("click_type", "1");
                        infocValues.put("action", "2");
                        Statistics.report("multiapplock_mainpage",infocValues);
                    }
                });
            } else if (type == 2) {
                final ImageView imgEnable = (ImageView) ViewFinder.find(view, R.id.swt_app_enabled);
                final ImageView imgDelegate = imgEnable;
                // Unsupported apps can't be enabled. The switch shows on, a coming-soon toast
                // appears, and after 200 ms the switch returns to off; nothing is stored. The
                // Handler is created inside a click callback, so the reset runs on the main
                // thread.
                layoutOps.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        imgDelegate.setImageResource(R.drawable.switch_on);
                        Toast.makeText(MainActivity.this, R.string.coming_soon, Toast.LENGTH_SHORT).show();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                imgDelegate.setImageResource(R.drawable.switch_off);
                            }
                        }, 200);
                        HashMap<String, String> infocValues = new HashMap<String, String>();
                        infocValues.put("app_name", appInfo.pkgName);
                        infocValues.put("click_type", "2");
                        infocValues.put("action", "2");
                        Statistics.report("multiapplock_mainpage",infocValues);
                    }
                });
                layoutApp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HashMap<String, String> infocValues = new HashMap<String, String>();
                        infocValues.put("app_name", appInfo.pkgName);
                        infocValues.put("click_type", "1");
                        infocValues.put("action", "2");
                        Statistics.report("multiapplock_mainpage",infocValues);
                    }
                });
            }

            return view;
        }
    }

    /**
     * The flag is set after the broadcast whether or not the launcher adds the shortcut. If
     * hasShortcut finds an existing one, the flag stays false and the launcher is queried again on
     * the next launch.
     */
    public void createShortcut() {
        //Create shortcuts only once
        SharedPreferences sp = getSharedPreferences("shortcut", Context.MODE_MULTI_PROCESS);
        boolean hasCreateShortcut = sp.getBoolean("shortcut", false);

        // Finds the launcher settings provider by the permission that guards it. hasShortcut falls
        // back to built-in authorities when this returns null.
        String auth = getProviderAuthority(getApplicationContext(), "com.android.launcher.permission.READ_SETTINGS");

        if (!hasCreateShortcut && !hasShortcut(auth)) {
            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            Intent intentMain = new Intent("android.intent.action.MAIN");
            intentMain.addCategory("android.intent.category.LAUNCHER");
            // The shortcut targets this activity with the MAIN action and LAUNCHER category, like
            // the launcher's own icon. The duplicate extra is false, so a launcher that honours it
            // won't add a second copy.
            intentMain.setClass(MainActivity.this, MainActivity.class);

            //Configuration the shortcut properties
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentMain);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
            shortcut.putExtra("duplicate", false);
            Parcelable icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.main_icon);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

            //Send broadcast
            sendBroadcast(shortcut);

            //Hint that shortcut has been created.
            sp.edit().putBoolean("shortcut", true).commit();
        }
    }

    /**
     * Looks for a launcher favourite titled with the app name. Any matching row means a shortcut
     * exists. A null cursor, which happens when no provider answers the URI, counts as none.
     */
    private boolean hasShortcut(String auth) {
        boolean hasShortCut = false;

        String url;
        if (auth == null) {
            // Without an authority, the provider is chosen by SDK level: below 8 the launcher one,
            // 8 to 18 the launcher2 one, and 19 and up the launcher3 one. For example, SDK 21
            // queries launcher3.
            if (getSdkInt() < 8) {
                url = "content://com.android.launcher.settings/favorites?notify=true";
            } else if (getSdkInt() < 19) {
                url = "content://com.android.launcher2.settings/favorites?notify=true";
            } else {
                url = "content://com.android.launcher3.settings/favorites?notify=true";
            }
        } else {
            url = "content://" + auth + "/favorites?notify=true";
        }

        ContentResolver resolver = getContentResolver();

        Cursor cursor = resolver.query(Uri.parse(url), null, "title=?", new String[]{getString(R.string.app_name)}, null);

        if (cursor != null && cursor.moveToFirst()) {
            cursor.close();
            hasShortCut = true;
        } else if (cursor != null) {
            cursor.close();
        }
        return hasShortCut;
    }

    /**
     * Scans every installed package's providers and returns the authority of the first one whose
     * read or write permission equals perm. It returns null when perm is null or nothing matches,
     * since authority itself is never assigned.
     */
    public static String getProviderAuthority(Context ctx, String perm) {
        String authority = null;
        if (perm != null) {
            List<PackageInfo> packInfos = ctx.getPackageManager()
                    .getInstalledPackages(PackageManager.GET_PROVIDERS);
            if (packInfos != null) {
                for (PackageInfo info : packInfos) {
                    ProviderInfo[] proInfos = info.providers;
                    if (proInfos != null) {
                        for (ProviderInfo pro : proInfos) {
                            if (perm.equals(pro.readPermission)) {
                                return pro.authority;
                            }
                            if (perm.equals(pro.writePermission)) {
                                return pro.authority;
                            }
                        }
                    }
                }
            }
        }
        return authority;
    }

    /**
     * Wraps Build.VERSION.SDK_INT for the launcher version checks in hasShortcut.
     */
    private static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }
}
