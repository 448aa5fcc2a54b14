/*
 * Shows the account screen for one cloned app, named by the "key_appclone_package_name" extra: two
 * avatars launch the app under its rank-1 or rank-2 account, and a power button broadcasts a
 * removal for that app. When AppPrefs reports the app not yet enabled, the screen first plays an
 * install sequence. That sequence starts the plugin install, runs a timer-driven circular progress
 * and a looping triangle animation, and swaps in the avatars only after progress passes 100. The
 * pluginInstalled flag ties these together: once set, progress moves at a steady rate and the
 * triangle loop stops restarting. Receivers, the plugin service connection, the app-ops watcher
 * and the timer are set up in onCreate and released in onDestroy.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.common.statistics.ReportAgent;
import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.monitor.AccountInfo;
import com.cmcm.multiaccount.ui.widget.AvatarView;
import com.cmcm.multiaccount.utils.AccountUtil;
import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.LogUtils;
import com.cmcm.multiaccount.utils.PluginAppUtils;
import com.cmcm.sandbox.pm.PluginManager;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AccountManageActivity extends Activity implements ServiceConnection {

    public static final String TAG = LogUtils.buildClassTag(AccountManageActivity.class);

    private RelativeLayout rootLayout;
    private RelativeLayout appInfoLayout;
    private TextView appLabelView;
    private TextView tipView;
    private LinearLayout installedLayout;
    private RelativeLayout uninstalledLayout;
    private AvatarView mainAvatar;
    private AvatarView subAvatar;
    private RelativeLayout triangleLayout;
    private ImageView triangleImage00;
    private ImageView triangleImage01;
    private ImageView triangleImage02;
    private ImageView triangleImage03;
    private ImageView triangleImage04;
    private ProgressBar progressBar;

    /**
     * Package of the cloned app this screen manages, read from the launch intent and replaced in
     * onNewIntent; it keys the AppPrefs entries, the plugin calls, the account lookup and the
     * per-app SharedPreferences file.
     */
    private String clonePackageName;

    private List<AccountInfo> accounts;
    /**
     * Filled by loadAccounts: the entry with rank 1 and the entry with rank 2, or null when no
     * such entry exists.
     */
    private AccountInfo majorAccount = null;
    private AccountInfo minorAccount = null;

    /**
     * Single timer that drives the install progress; it is cancelled once progress passes 100 and
     * again in onDestroy.
     */
    private Timer progressTimer = new Timer();

    /**
     * Holds an AppOpsManager.OnOpChangedListener, stored as Object and cast back where used; it
     * stays null below Lollipop, which onDestroy checks before stopping the watch.
     */
    private Object opChangedListener;
    /**
     * Set on the main thread (plugin already present, or a successful install result) and read by
     * the timer thread's progress task and by the triangle loop; once true, progress runs at a
     * fixed 0.5 per tick and the triangle loop stops restarting.
     */
    private boolean pluginInstalled = false;
    /**
     * True from the start of the first-visit install animation until the avatars are shown.
     */
    private boolean installAnimating = false;

    private int[] tipStringIds = new int[]{
            R.string.install_plugin_tip2,
            R.string.install_plugin_tip3,
            R.string.install_plugin_tip4,
            R.string.install_plugin_tip5,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_manage);

        // Register the listener for package removing.
        IntentFilter filter = new IntentFilter();
        // ACTION_PACKAGE_REMOVED carries a package: data URI, so the filter needs the package
        // scheme to match it.
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        registerReceiver(packageRemovedReceiver, filter);

        IntentFilter filter0 = new IntentFilter();
        // Local broadcasts from the plugin installer; only install_plugin_result changes state.
        filter0.addAction("start_install_plugin");
        filter0.addAction("install_plugin_result");
        LocalBroadcastManager.getInstance(this).registerReceiver(installResultReceiver, filter0);

        PluginManager.getInstance().addServiceConnection(this);

        findViewById(R.id.layout_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        rootLayout = (RelativeLayout) findViewById(R.id.layout_root);
        appInfoLayout = (RelativeLayout) findViewById(R.id.layout_app_info);

        appLabelView = (TextView) findViewById(R.id.txt_app_label);
        tipView = (TextView) findViewById(R.id.txt_tip);

        mainAvatar = (AvatarView) findViewById(R.id.avatar_main);
        subAvatar = (AvatarView) findViewById(R.id.avatar_sub);

        installedLayout = (LinearLayout) findViewById(R.id.layout_installed);
        uninstalledLayout = (RelativeLayout) findViewById(R.id.layout_uninstalled);
        triangleLayout = (RelativeLayout) findViewById(R.id.layout_triangle);
        triangleImage00 = (ImageView) findViewById(R.id.img_triangle00);
        triangleImage01 = (ImageView) findViewById(R.id.img_triangle01);
        triangleImage02 = (ImageView) findViewById(R.id.img_triangle02);
        triangleImage03 = (ImageView) findViewById(R.id.img_triangle03);
        triangleImage04 = (ImageView) findViewById(R.id.img_triangle04);

        progressBar = (ProgressBar) findViewById(R.id.circularProgressbar);
        progressBar.setSecondaryProgress(100);
        progressBar.setProgress(0);

        Intent intent = getIntent();
        clonePackageName = intent.getStringExtra("key_appclone_package_name");

        // If the cloned package is not installed on the device, the label stays empty and the
        // screen still opens.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(clonePackageName, 0);
            if (packageInfo != null) {
                appLabelView.setText(packageInfo.applicationInfo.loadLabel(getPackageManager()));
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        tipView.setText(R.string.account_select_tip);

        findViewById(R.id.layout_power).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.cmcm.doirplugin.PACKAGE_REMOVED");
                intent.setData(Uri.parse("package://" + clonePackageName));
                sendBroadcast(intent);
                finish();
            }
        });

        loadAccounts();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppOpsManager mOpsManager = (AppOpsManager) AppUtils.getContext().getSystemService(Context.APP_OPS_SERVICE);
            final String cmPkg = AppUtils.getContext().getPackageName();
            // Fires for changes to the usage-stats op of this app's own package. When access is
            // now granted and the guide flag is set, the flag is cleared so this happens once, and
            // the screen is started again for the same clone with CLEAR_TOP.
            opChangedListener = new AppOpsManager.OnOpChangedListener() {
                @Override
                public void onOpChanged(String op, String packageName) {
                    LogUtils.debug(TAG, "op=" + op + " pkg=" + packageName);
                    if (cmPkg.equals(packageName) && AppUtils.hasUsageStatsPermission()) {
                        if (AppPrefs.loadBoolean("key_guide_to_usage_stat", false)) {
                            AppPrefs.saveBoolean("key_guide_to_usage_stat", false);
                            Intent it = new Intent(AccountManageActivity.this, AccountManageActivity.class);
                            it.putExtra("key_appclone_package_name", clonePackageName);
                            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(it);
                        }
                    }
                }
            };

            mOpsManager.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, cmPkg, (AppOpsManager.OnOpChangedListener) opChangedListener);
        }

        // First visit for this clone: the install sequence runs instead of the avatars, and
        // onResume marks the app enabled right after, so a later visit skips this branch unless
        // the app is disabled again.
        if (!AppPrefs.isAppEnabled(clonePackageName)) {

            // Hide the second account layout
            uninstalledLayout.setVisibility(View.VISIBLE);
            installedLayout.setVisibility(View.GONE);
            hideTriangles();
            // Keeps onResume from swapping in the avatars until finishProgressAnimation clears it.
            installAnimating = true;

            // Counts how many times this install sequence has started, under one key shared by all
            // clones.
            int pluginNum = AppPrefs.loadInt("key_plugin_app_num", 0);

            int tip = R.string.install_plugin_tip1;
            AppPrefs.saveInt("key_plugin_app_num", pluginNum + 1);
            tipView.setText(tip);

            // A missing plugin is installed and the outcome arrives later through
            // installResultReceiver. If the plugin already exists, a shortcut install is flagged
            // and progress can run at the steady rate at once.
            if (!PluginAppUtils.isPluginInstalled(clonePackageName)) {
                PluginAppUtils.installPlugin(clonePackageName);

            } else {
                AppPrefs.setNeedsAppShortcutInstall(clonePackageName, true);
                pluginInstalled = true;
            }

            // The floating window for this clone starts enabled only if usage-stats access is
            // already granted.
            AppPrefs.setFloatWinEnabled(clonePackageName, AppUtils.hasUsageStatsPermission());

            // Runs every 20 ms on the timer thread: it posts the current progress to the UI
            // thread, then advances it. While the plugin is not installed, each time progress
            // passes the threshold, the threshold moves halfway to 100 and the target speed
            // halves, reached over 20 ticks. Example: at 50.5 the threshold becomes 75, nextSpeed
            // 0.25 and speedStep 0.0125, so speed goes 0.4875, 0.475 … 0.25. Past 75 the threshold
            // becomes 87.5 and speed heads to 0.125, so progress creeps toward 100.
            final TimerTask task = new TimerTask() {

                double speed = 0.5;
                double threshold = 50;
                double nextSpeed;
                double speedStep;
                double progress = 0;
                boolean speedUp = false;

                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress((int) progress);
                        }
                    });

                    // Eases speed toward nextSpeed by speedStep per tick, clamping at nextSpeed.
                    if (speedUp) {
                        double newSpeed = speed - speedStep;
                        if (newSpeed < nextSpeed) {
                            speed = nextSpeed;
                        } else {
                            speed = newSpeed;
                        }

                    } else {
                        // Until the first threshold is crossed, speed and threshold stay at their
                        // start values.
                        speed = 0.5;
                        threshold = 50;
                    }

                    // An installed plugin overrides any slowdown: 0.5 per 20 ms tick is 25 points
                    // per second, so a full run from 0 takes about 4 seconds.
                    if (pluginInstalled) {
                        speed = 0.5;
                    } else {
                        if (progress > threshold) {
                            speedUp = true;
                            threshold = 100 - (100 - threshold) / 2;
                            nextSpeed = speed / 2;
                            speedStep = (speed - nextSpeed) / 20;
                            LogUtils.debug(TAG, "---------------------------");
                            LogUtils.debug(TAG, "threshold=" + threshold);
                            LogUtils.debug(TAG, "speed=" + speed);
                            LogUtils.debug(TAG, "nextSpeed=" + nextSpeed);
                            LogUtils.debug(TAG, "speedStep=" + speedStep);
                            LogUtils.debug(TAG, "---------------------------");
                        }
                    }

                    progress += speed;

                    // Passing 100 stops the timer from its own thread and hands the finish to
                    // uiHandler, because views must be changed on the main thread.
                    if (progress > 100) {
                        progressTimer.cancel();
                        uiHandler.sendEmptyMessage(0);
                    }
                }
            };

            Animation animation = AnimationUtils.loadAnimation(this, R.anim.progress_fade_in);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Progress and the triangle loop start only once the progress bar has faded
                    // in; the task's first run is immediate.
                    progressTimer.scheduleAtFixedRate(task, 0, 20);
                    startTriangleAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            progressBar.startAnimation(animation);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtils.debug(TAG, "onNewIntent");

        // Only the package and label are refreshed here; accounts, layouts and avatars are updated
        // by the onResume that follows.
        clonePackageName = intent.getStringExtra("key_appclone_package_name");

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(clonePackageName, 0);
            if (packageInfo != null) {
                appLabelView.setText(packageInfo.applicationInfo.loadLabel(getPackageManager()));
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        loadAccounts();
        // Avatars are shown only for an enabled clone with no install sequence running. Otherwise
        // the clone is marked enabled, which is what stops onCreate from replaying the sequence on
        // the next visit.
        if (AppPrefs.isAppEnabled(clonePackageName) && !installAnimating) {
            uninstalledLayout.setVisibility(View.GONE);
            installedLayout.setVisibility(View.VISIBLE);
            bindAvatars();

        } else {
            AppPrefs.setAppEnabled(clonePackageName, true);
        }

        // Asks RefreshApp listeners to refresh this clone every time the screen resumes.
        Intent it = new Intent("com.secondaccount.intent.action.RefreshApp");
        it.putExtra("key_appclone_package_name", clonePackageName);
        sendBroadcast(it);
    }

    @Override
    public void onDestroy() {
        // Releases everything registered in onCreate; the timer is cancelled so its task posts
        // nothing after the activity is gone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && opChangedListener != null) {
            AppOpsManager mOpsManager = (AppOpsManager) AppUtils.getContext().getSystemService(Context.APP_OPS_SERVICE);
            mOpsManager.stopWatchingMode((AppOpsManager.OnOpChangedListener) opChangedListener);
        }

        if (packageRemovedReceiver != null) {
            unregisterReceiver(packageRemovedReceiver);
        }

        PluginManager.getInstance().removeServiceConnection(this);

        if (installResultReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(installResultReceiver);
        }

        if (progressTimer != null) {
            progressTimer.cancel();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Without the plugin the screen closes.
        if(!PluginAppUtils.isPluginInstalled(clonePackageName)) {
            LogUtils.debug(TAG, "package plugin not installed");
            finish();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LogUtils.debug(TAG, "SharedPreferenceUtils.getQuickSwitchEnabled()=" + AppPrefs.isQuickSwitchEnabled());
            LogUtils.debug(TAG, "SharedPreferenceUtils.getFloatWinDisableManualOnce(mPkgName)="
                    + AppPrefs.isFloatWinManualDisabledOnce(clonePackageName));
            LogUtils.debug(TAG, "SharedPreferenceUtils.getFloatWinEnabled(mPkgName)="
                    + AppPrefs.isFloatWinEnabled(clonePackageName));
            LogUtils.debug(TAG, "CommonUtils.isAppUsagePermissionGranted()="
                    + AppUtils.hasUsageStatsPermission());
            LogUtils.debug(TAG, "SharedPreferenceUtils.shouldPopupQuickSwitch()="
                    + AppPrefs.shouldRemindSwitch());
            // On Lollipop and later the screen stays open only when quick switch is on, the
            // floating window is neither enabled nor manually disabled once, usage access is
            // missing and a reminder is due.
            if (AppPrefs.isQuickSwitchEnabled()
                    && !AppPrefs.isFloatWinManualDisabledOnce(clonePackageName)
                    && !AppPrefs.isFloatWinEnabled(clonePackageName)
                    && !AppUtils.hasUsageStatsPermission()
                    && AppPrefs.shouldRemindSwitch()) {
                // The permission guide is no longer shown; the activity stays open
                LogUtils.debug(TAG, "remove the permission guide in new app version");
            } else {
                finish();
            }

        } else {
            finish();
        }
    }

    /**
     * PluginManager gets this activity as a connection in onCreate and loses it in onDestroy;
     * neither callback does anything.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /**
     * Closes the screen when the managed clone's package is uninstalled; a removal that is part of
     * an update (EXTRA_REPLACING true) leaves it open.
     */
    private BroadcastReceiver packageRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                // For data package:com.example.app this yields com.example.app.
                String pkgName = intent.getData().getEncodedSchemeSpecificPart();

                LogUtils.debug(TAG, "package removed: " + pkgName);

                if (pkgName.equals(clonePackageName)) {
                    if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        LogUtils.debug(TAG, "replacing = true");

                    } else {
                        LogUtils.debug(TAG, "replacing = false");
                        finish();
                    }
                }
            }
        }
    };

    private BroadcastReceiver installResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("start_install_plugin")) {
                LogUtils.debug(TAG, "show installing progress dialog");

            } else if (intent.getAction().equals("install_plugin_result")) {
                LogUtils.debug(TAG, "dismiss installing progress dialog, local broadcast");
                String pkgName = intent.getStringExtra("key_plugin_name");
                // A missing result extra also reads as -1 and counts as a failure; the app named
                // in the broadcast, which may differ from clonePackageName, is then marked
                // disabled.
                int installResult = intent.getIntExtra("key_install_result", -1);

                if (installResult == -1) {
                    AppPrefs.setAppEnabled(pkgName, false);

                } else {
                    // Any other result counts as success: progress can reach 100 and the triangle
                    // loop ends.
                    pluginInstalled = true;
                }
            }
        }
    };

    /**
     * Created on the main thread with the default looper, so message 0 from the timer task runs
     * finishProgressAnimation on the UI thread.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    finishProgressAnimation();
                    break;
            }

            super.handleMessage(msg);
        }
    };

    private void loadAccounts() {
        // Both slots are reset first so an account that disappeared does not linger. If several
        // entries share a rank the last one wins; ranks other than 1 and 2 are ignored.
        majorAccount = null;
        minorAccount = null;

        accounts = AccountUtil.getAccountInfos(clonePackageName);
        LogUtils.debug(TAG, "get " + accounts.size() + " accounts in " + clonePackageName);

        for (AccountInfo account : accounts) {
            if (account.getRank() == 1) {
                majorAccount = account;
                LogUtils.debug(TAG, "major account: " + majorAccount.getName());
            }
            if (account.getRank() == 2) {
                minorAccount = account;
                LogUtils.debug(TAG, "minor account: " + minorAccount.getName());
            }
        }
    }

    private void bindAvatars() {
        // Per-clone preferences file named after the package; its last_account entry ("major" or
        // "minor") records which avatar was used last, so a change of side can be reported.
        final SharedPreferences sp = AppUtils.getContext().getSharedPreferences(clonePackageName, Context.MODE_MULTI_PROCESS);
        // A null name is passed when no account of that rank exists; the last argument is the
        // rank.
        mainAvatar.setPackageAndUser(clonePackageName, majorAccount == null ? null : majorAccount.getName(), 1);
        subAvatar.setPackageAndUser(clonePackageName, minorAccount == null ? null : minorAccount.getName(), 2);

        mainAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.debug(TAG, "start major account for " + clonePackageName);
                AppPrefs.saveBoolean("key_jump_from_cmx",true);


                PluginAppUtils.launchApp(clonePackageName, null, false, AccountManageActivity.this, 1);
                // finish only schedules the close, so the reporting below still runs.
                finish();
                int size = AccountUtil.getAccountInfos(clonePackageName).size();
                // page_state is the account count, with 0 and 1 both reported as 1 (3 accounts
                // report 3); action 2 marks a major-avatar click.
                if (size < 2)  size = 1;
                HashMap<String, String> data = new HashMap<>();
                data.put("app_name", clonePackageName);
                data.put("page_state", "" + size);
                data.put("action", "2");
                ReportAgent.reportEvent("multiapplock_account_page", data);

                String lastAccount = sp.getString("last_account", "");
                // A login switch (type 3) is reported only when the previous click was on the
                // other avatar and this account exists.
                if (majorAccount != null && lastAccount.equals("minor")) {
                    HashMap<String, String> reportLoginMap = new HashMap<String, String>();
                    reportLoginMap.put("login_app_type", clonePackageName);
                    reportLoginMap.put("login_switch_type", "3");
                    ReportAgent.reportEvent("multiapplock_account_login_day", reportLoginMap);
                }
                // commit writes synchronously, so the next click reads this value.
                sp.edit().putString("last_account", "major").commit();
            }
        });

        subAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.debug(TAG, "start minor account for " + clonePackageName);
                AppPrefs.saveBoolean("key_jump_from_cmx",true);

                PluginAppUtils.launchApp(clonePackageName, minorAccount == null ? null : minorAccount.getName(), true, AccountManageActivity.this, 1);
                finish();

                // The first minor click for a clone marks its second account activated and
                // broadcasts RefreshApp; later clicks skip this.
                if (!AppPrefs.isSecondAccountActivated(clonePackageName)) {
                    AppPrefs.setSecondAccountActivated(clonePackageName, true);
                    Intent intent = new Intent("com.secondaccount.intent.action.RefreshApp");
                    intent.putExtra("key_appclone_package_name", clonePackageName);
                    sendBroadcast(intent);
                }

                String lastAccount = sp.getString("last_account", "");
                if (minorAccount != null && lastAccount.equals("major")) {
                    HashMap<String, String> reportLoginMap = new HashMap<String, String>();
                    reportLoginMap.put("login_app_type", clonePackageName);
                    reportLoginMap.put("login_switch_type", "3");
                    ReportAgent.reportEvent("multiapplock_account_login_day", reportLoginMap);
                }
                sp.edit().putString("last_account", "minor").commit();
                // Same page report as the major avatar, with action 3.
                int size = AccountUtil.getAccountInfos(clonePackageName).size();
                if (size < 2)  size = 1;
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("app_name", clonePackageName);
                data.put("page_state", "" + size);
                data.put("action", "3");
                ReportAgent.reportEvent("multiapplock_account_page", data);
            }
        });
    }

    private void finishProgressAnimation() {
        // Stops the looping triangle animations before the fade-out.
        triangleImage00.clearAnimation();
        triangleImage01.clearAnimation();
        triangleImage02.clearAnimation();
        triangleImage03.clearAnimation();
        triangleImage04.clearAnimation();

        // One 500 ms fade-out is shared by the progress bar and the triangle layout; when it ends,
        // the install sequence is over.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.progress_fade_out);
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing installAnimating lets later onResume calls show the avatars directly.
                installAnimating = false;
                uninstalledLayout.setVisibility(View.GONE);
                bindAvatars();
                installedLayout.setVisibility(View.VISIBLE);

                // The avatars slide apart and the tip returns to the account prompt.
                Animation animation1 = AnimationUtils.loadAnimation(
                        AccountManageActivity.this, R.anim.avatar_to_left);
                Animation animation0 = AnimationUtils.loadAnimation(
                        AccountManageActivity.this, R.anim.avatar_to_right);
                mainAvatar.startAnimation(animation1);
                subAvatar.startAnimation(animation0);

                tipView.setText(R.string.account_select_tip);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        progressBar.startAnimation(animation);
        triangleLayout.startAnimation(animation);
    }

    /**
     * Hides all five triangles, both before the sequence starts and before each repeat of the
     * loop.
     */
    private void hideTriangles() {
        triangleImage00.setVisibility(View.GONE);
        triangleImage01.setVisibility(View.GONE);
        triangleImage02.setVisibility(View.GONE);
        triangleImage03.setVisibility(View.GONE);
        triangleImage04.setVisibility(View.GONE);
    }

    /**
     * One round of the loop: triangle 00 fades in over 500 ms and is then replaced by 04 and 02
     * moving apart. When 02's move ends, 01 and 03 fade in over 800 ms, and at the end the round
     * restarts unless pluginInstalled is set. Each round loads new Animation objects.
     */
    private void startTriangleAnimation() {
        triangleImage00.setVisibility(View.VISIBLE);
        Animation animation0 = AnimationUtils.loadAnimation(this, R.anim.progress_fade_in);
        animation0.setDuration(500);
        animation0.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                triangleImage00.setVisibility(View.GONE);

                triangleImage04.setVisibility(View.VISIBLE);
                triangleImage02.setVisibility(View.VISIBLE);

                Animation animationToLeft = AnimationUtils.loadAnimation(AccountManageActivity.this, R.anim.triangle_to_left);
                Animation animationToRight = AnimationUtils.loadAnimation(AccountManageActivity.this, R.anim.triangle_to_right);
                // Only triangle 02's animation has a listener, so the next step waits on it.
                animationToLeft.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        triangleImage03.setVisibility(View.VISIBLE);
                        triangleImage01.setVisibility(View.VISIBLE);

                        Animation animation1 = AnimationUtils.loadAnimation(AccountManageActivity.this, R.anim.progress_fade_in);
                        // The same 800 ms animation is started on both 01 and 03; its end callback
                        // decides whether to loop.
                        animation1.setDuration(800);
                        animation1.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Repeat the triangle animation until the plugin is installed
                                if (!pluginInstalled) {
                                    hideTriangles();
                                    startTriangleAnimation();
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        triangleImage01.startAnimation(animation1);
                        triangleImage03.startAnimation(animation1);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                triangleImage04.startAnimation(animationToRight);
                triangleImage02.startAnimation(animationToLeft);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        triangleImage00.startAnimation(animation0);
    }
}
