/*
 * Shows two global switches for cloned apps, a floating window and a notification bar, each stored
 * as an AppPrefs flag, with up to three icons and a count of the cloned apps that have each
 * feature on. A toggle click writes the flag through setFloatWindowSwitch or setNotifyBarSwitch,
 * which also rebuild the icon rows, then updateSwitchLayout restyles the card and an event is
 * reported. On API 21+, enabling the floating window needs usage access, so the user is sent to
 * system settings and an AppOps listener turns the flag on once access is granted.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.common.statistics.ReportAgent;
import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.GuideManager;
import com.cmcm.multiaccount.ui.dialog.DialogManager;
import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.LogUtils;
import com.cmcm.multiaccount.utils.PluginAppUtils;

import java.util.HashMap;
import java.util.Iterator;

public class NewSwitchSettingActivity extends Activity {

    /**
     * Read from the launch intent; together with windowAppName it decides in onBackPressed whether
     * a message goes to the GuideManager handler.
     */
    private boolean jumpFromWindow = false;
    private String windowAppName = "";

    private ImageView winSwitchButton;

    private ImageView notifySwitchButton;

    private TextView winEnabledCountText;

    private TextView notifyEnabledCountText;

    private ImageView phoneWinImage;

    // Holds an AppOpsManager.OnOpChangedListener on API 21+
    private Object opChangedListener;
    public static final String TAG = LogUtils.buildClassTag(NewSwitchSettingActivity.class);

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_new_switch_setting);
        findViewById(R.id.titleBackView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewSwitchSettingActivity.this.onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.titleTextView)).setText(R.string.new_switch_setting);
        // Both extras are read once here; a missing package-name extra makes getStringExtra return
        // null, replacing the empty default above.
        this.jumpFromWindow = getIntent().getBooleanExtra("key_jump_from_window", false);
        this.windowAppName = getIntent().getStringExtra("key_appclone_package_name");
        LogUtils.debug(TAG, "mJumpFromWindow=" + this.jumpFromWindow);
        LogUtils.debug(TAG, "mWindowAppName=" + this.windowAppName);
        this.winSwitchButton = (ImageView) findViewById(R.id.btn_win);
        this.notifySwitchButton = (ImageView) findViewById(R.id.btn_notify);
        this.winEnabledCountText = (TextView) findViewById(R.id.cnt_enabled_floating_win);
        this.notifyEnabledCountText = (TextView) findViewById(R.id.cnt_enabled_notify_bar);
        this.phoneWinImage = (ImageView) findViewById(R.id.img_phone_win);
        // onResume always follows onCreate and also calls initViews, so on first start the views
        // are set up twice.
        initViews();
    }

    /**
     * Wires the click areas, registers the usage-access watcher, and syncs switch images, icon
     * rows and card styles from AppPrefs. Each call replaces the click listeners and stops the
     * previous AppOps watcher before registering a new one.
     */
    private void initViews() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.btn_win_click_area);
        LinearLayout linearLayout2 = (LinearLayout) findViewById(R.id.btn_notify_click_area);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Report payload: key 1 marks the floating-window toggle; status 2 means turned
                // off, 1 means an enable attempt.
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("key", "1");
                if (AppPrefs.isQuickSwitchEnabled()) {
                    NewSwitchSettingActivity.this.setFloatWindowSwitch(false);
                    hashMap.put("status", "2");
                } else {
                    // On API 21+ the feature needs usage access; without it the switch stays off
                    // and the user is sent to the system usage-access screen instead.
                    if (Build.VERSION.SDK_INT >= 21) {
                        if (!AppUtils.hasUsageStatsPermission()) {
                            LogUtils.debug(NewSwitchSettingActivity.TAG, "disable -> enable | above API 21 | usage access off : guide user to enable permission");
                            try {
                                Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                                AppPrefs.saveBoolean("key_dialog_to_usage_stat", true);
                                NewSwitchSettingActivity.this.startActivity(intent);
                                // new Handler() binds to the main looper because this click runs
                                // on the UI thread; the guide toast fires 400 ms after the
                                // settings screen is launched.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppUtils.showGuideToast();
                                    }
                                }, 400L);
                            } catch (ActivityNotFoundException e) {
                                // Devices without the usage-access settings screen end here: the
                                // switch stays off and no guide toast is posted.
                                LogUtils.debug(NewSwitchSettingActivity.TAG, "not found usage access setting activity");
                                e.printStackTrace();
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        } else {
                            NewSwitchSettingActivity.this.setFloatWindowSwitch(true);
                        }
                    } else {
                        NewSwitchSettingActivity.this.setFloatWindowSwitch(true);
                    }
                    // status 1 is recorded even when only the settings screen was opened; in that
                    // case the flag is turned on later by the AppOps listener.
                    hashMap.put("status", "1");
                }
                // Restyles the card from the stored flag, so after a redirect to settings the card
                // still shows the disabled look.
                NewSwitchSettingActivity.this.updateSwitchLayout(R.id.layout_win_enable);
                ReportAgent.reportEvent("multiapplock_switch_set", hashMap);
            }
        });
        findViewById(R.id.goto_win_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the per-app screen in floating-window mode; report key 3 with status 0
                // marks navigation rather than a toggle.
                Intent intent = new Intent(NewSwitchSettingActivity.this, AppSwitchSettingActivity.class);
                intent.putExtra("key_startup_type", "float_win");
                // FLAG_ACTIVITY_CLEAR_TOP
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NewSwitchSettingActivity.this.startActivity(intent);
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("key", "3");
                hashMap.put("status", "0");
                ReportAgent.reportEvent("multiapplock_switch_set", hashMap);
            }
        });
        if (Build.VERSION.SDK_INT >= 21) {
            // The watcher is registered on the application context's AppOpsManager and is stopped
            // in onDestroy and before each re-registration below.
            final AppOpsManager appOpsManager = (AppOpsManager) AppUtils.getContext().getSystemService("appops");
            final String packageName = AppUtils.getContext().getPackageName();
            // initViews runs on every resume, so the previous watcher is stopped first; otherwise
            // listeners would pile up.
            if (this.opChangedListener != null) {
                appOpsManager.stopWatchingMode((AppOpsManager.OnOpChangedListener) this.opChangedListener);
            }
            // Turns the floating window on once the user grants usage access
            this.opChangedListener = new AppOpsManager.OnOpChangedListener() {
                @Override
                public void onOpChanged(String op, String changedPackage) {
                    LogUtils.debug(NewSwitchSettingActivity.TAG, "op=" + op + " pkg=" + changedPackage);
                    // Only changes for this app's package count; the permission is checked again
                    // because the callback gets only the op and package name, not whether access
                    // was granted or revoked.
                    if (packageName.equals(changedPackage)) {
                        if (AppUtils.hasUsageStatsPermission()) {
                            // A grant turns the feature on directly in prefs; the visible switch
                            // catches up when initViews runs again on resume.
                            AppPrefs.setQuickSwitchEnabled(true);
                            AppPrefs.saveBoolean("key_jump_from_cmx", false);
                            // One-shot flag: cleared before relaunching this activity with
                            // CLEAR_TOP, so the jump back happens once per guided grant.
                            if (AppPrefs.loadBoolean("key_guide_to_usage_stat", false)) {
                                AppPrefs.saveBoolean("key_guide_to_usage_stat", false);
                                Intent intent = new Intent(NewSwitchSettingActivity.this, NewSwitchSettingActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                NewSwitchSettingActivity.this.startActivity(intent);
                            }
                        }
                    }
                }
            };
            appOpsManager.startWatchingMode("android:get_usage_stats", packageName, (AppOpsManager.OnOpChangedListener) this.opChangedListener);
        }
        linearLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, String> hashMap = new HashMap<>();
                // key 2 marks the notification-bar toggle; it needs no permission, so status 1
                // here always means the bar was turned on.
                hashMap.put("key", "2");
                if (AppPrefs.isAllAppsNotifyBarEnabled()) {
                    NewSwitchSettingActivity.this.setNotifyBarSwitch(false);
                    hashMap.put("status", "2");
                } else {
                    NewSwitchSettingActivity.this.setNotifyBarSwitch(true);
                    hashMap.put("status", "1");
                }
                NewSwitchSettingActivity.this.updateSwitchLayout(R.id.layout_notify_enable);
                ReportAgent.reportEvent("multiapplock_switch_set", hashMap);
            }
        });
        findViewById(R.id.goto_notify_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NewSwitchSettingActivity.this, AppSwitchSettingActivity.class);
                intent.putExtra("key_startup_type", "notify_bar");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NewSwitchSettingActivity.this.startActivity(intent);
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("key", "4");
                hashMap.put("status", "0");
                ReportAgent.reportEvent("multiapplock_switch_set", hashMap);
            }
        });
        // The icon rows are built here and then rebuilt by each of the two setters below.
        refreshEnabledApps();
        // The setters must run after the setOnClickListener calls above, since setOnClickListener
        // makes a view clickable again and would undo setClickable(false) on the settings rows.
        setFloatWindowSwitch(AppPrefs.isQuickSwitchEnabled());
        setNotifyBarSwitch(AppPrefs.isAllAppsNotifyBarEnabled());
        updateSwitchLayout(R.id.layout_win_enable);
        updateSwitchLayout(R.id.layout_notify_enable);
    }

    /**
     * Rebuilds both icon rows from scratch: at most three icons per row, while the count covers
     * every matching app. Example: five apps with the floating window on give three icons and
     * count 5 with a "..." prefix; exactly three give three icons and no prefix.
     */
    private void refreshEnabledApps() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.list_enabled_floating_win);
        LinearLayout linearLayout2 = (LinearLayout) findViewById(R.id.list_enabled_notify_bar);
        linearLayout.removeAllViews();
        linearLayout2.removeAllViews();
        int winCount = 0;
        int notifyCount = 0;
        for (String pkgName : AppPrefs.getEnabledClonedApps()) {
            // The icon is loaded only for apps that appear in at least one row, and that bitmap
            // and one LayoutParams object are shared by both rows.
            if (AppPrefs.isNotifyBarEnabled(pkgName) || AppPrefs.isFloatWinEnabled(pkgName)) {
                Bitmap icon = PluginAppUtils.getAppIconBitmap(pkgName, (int) getResources().getDimension(R.dimen.switch_setting_app_icon_diameter));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.switch_setting_app_icon_diameter), (int) getResources().getDimension(R.dimen.switch_setting_app_icon_diameter));
                layoutParams.leftMargin = 0;
                // 12 dp gap to the right of each icon; width and height both come from the icon
                // diameter dimension.
                layoutParams.rightMargin = AppUtils.dpToPx(this, 12.0f);
                if (AppPrefs.isFloatWinEnabled(pkgName)) {
                    if (winCount < 3) {
                        ImageView imageView = new ImageView(this);
                        imageView.setImageBitmap(icon);
                        imageView.setLayoutParams(layoutParams);
                        linearLayout.addView(imageView);
                    }
                    winCount++;
                }
                if (AppPrefs.isNotifyBarEnabled(pkgName)) {
                    if (notifyCount < 3) {
                        ImageView imageView2 = new ImageView(this);
                        imageView2.setImageBitmap(icon);
                        imageView2.setLayoutParams(layoutParams);
                        linearLayout2.addView(imageView2);
                    }
                    notifyCount++;
                }
            }
        }
        String format = String.format(getResources().getString(R.string.floating_win_enabled_apps), Integer.valueOf(winCount));
        if (winCount > 3) {
            format = "..." + format;
        }
        this.winEnabledCountText.setText(format);
        String format2 = String.format(getResources().getString(R.string.notify_bar_enabled_apps), Integer.valueOf(notifyCount));
        if (notifyCount > 3) {
            format2 = "..." + format2;
        }
        this.notifyEnabledCountText.setText(format2);
    }

    /**
     * Styles one card by its layout id, reading the state from AppPrefs rather than from the
     * switch image; any other id returns with no change. A disabled card gets the disabled
     * background, its icon row drops to 0.3 alpha and its count text to 0.6; an enabled card
     * restores full opacity.
     */
    private void updateSwitchLayout(int layoutId) {
        boolean enabled;
        TextView textView;
        LinearLayout linearLayout;
        if (layoutId == R.id.layout_win_enable) {
            linearLayout = (LinearLayout) findViewById(R.id.list_enabled_floating_win);
            RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.goto_win_setting);
            textView = (TextView) findViewById(R.id.cnt_enabled_floating_win);
            boolean winEnabled = AppPrefs.isQuickSwitchEnabled();
            if (winEnabled) {
                ((ImageView) findViewById(R.id.img_phone_win)).setImageResource(R.drawable.phone_window_switching);
            } else {
                ((ImageView) findViewById(R.id.img_phone_win)).setImageResource(R.drawable.phone_window_disable);
            }
            enabled = winEnabled;
        } else if (layoutId != R.id.layout_notify_enable) {
            return;
        } else {
            linearLayout = (LinearLayout) findViewById(R.id.list_enabled_notify_bar);
            RelativeLayout relativeLayout2 = (RelativeLayout) findViewById(R.id.goto_notify_setting);
            textView = (TextView) findViewById(R.id.cnt_enabled_notify_bar);
            enabled = AppPrefs.isAllAppsNotifyBarEnabled();
            if (enabled) {
                ((ImageView) findViewById(R.id.img_phone_notify)).setImageResource(R.drawable.phone_notification_switching);
            } else {
                ((ImageView) findViewById(R.id.img_phone_notify)).setImageResource(R.drawable.phone_window_disable);
            }
        }
        if (!enabled) {
            findViewById(layoutId).setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_quick_switch_disable, null));
            linearLayout.setAlpha(0.3f);
            textView.setAlpha(0.6f);
            return;
        }
        findViewById(layoutId).setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_quick_switch_enable, null));
        linearLayout.setAlpha(1.0f);
        textView.setAlpha(1.0f);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On API 21+, when usage access is missing while the window switch is still on, dialog
        // type 3 is shown, but only if at least one enabled cloned app has its floating window on.
        if (Build.VERSION.SDK_INT >= 21 && !AppUtils.hasUsageStatsPermission() && AppPrefs.isQuickSwitchEnabled()) {
            boolean oneAppEnabledQuickSwitch = false;
            Iterator<String> it = AppPrefs.getEnabledClonedApps().iterator();
            // Stops at the first matching app; an empty app set leaves the flag false and no
            // dialog is shown.
            while (true) {
                if (it.hasNext()) {
                    if (AppPrefs.isFloatWinEnabled(it.next())) {
                        oneAppEnabledQuickSwitch = true;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (oneAppEnabledQuickSwitch) {
                Bundle bundle = new Bundle();
                bundle.putInt("key_dialog_type", 3);
                bundle.putString("call_in_app", "");
                DialogManager.getInstance().show(bundle);
            }
        }
        // Rebuilds everything on each resume so prefs changed while away, such as by the AppOps
        // listener, are shown.
        initViews();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in initViews; the anonymous listener holds a reference to
        // this activity, so it must be stopped before the activity goes away.
        if (Build.VERSION.SDK_INT >= 21 && this.opChangedListener != null) {
            ((AppOpsManager) AppUtils.getContext().getSystemService("appops")).stopWatchingMode((AppOpsManager.OnOpChangedListener) this.opChangedListener);
        }
        super.onDestroy();
    }

    /**
     * Writes the flag even when it is unchanged, updates the switch image and whether the settings
     * row takes clicks, and always ends by rebuilding the icon rows.
     */
    private void setFloatWindowSwitch(boolean enabled) {
        if (enabled) {
            this.winSwitchButton.setImageResource(R.drawable.switch_on);
            AppPrefs.setQuickSwitchEnabled(true);
            findViewById(R.id.goto_win_setting).setClickable(true);
        } else {
            this.winSwitchButton.setImageResource(R.drawable.switch_off);
            AppPrefs.setQuickSwitchEnabled(false);
            findViewById(R.id.goto_win_setting).setClickable(false);
        }
        refreshEnabledApps();
    }

    /**
     * Same pattern as setFloatWindowSwitch plus a broadcast: RefreshAll when turning on, ClearAll
     * when turning off. initViews calls it with the stored value, so every resume sends one of
     * these broadcasts again.
     */
    private void setNotifyBarSwitch(boolean enabled) {
        if (enabled) {
            this.notifySwitchButton.setImageResource(R.drawable.switch_on);
            AppPrefs.setAllAppsNotifyBarEnabled(true);
            findViewById(R.id.goto_notify_setting).setClickable(true);
            Intent intent = new Intent("com.secondaccount.intent.action.RefreshAll");
            sendBroadcast(intent);
        } else {
            this.notifySwitchButton.setImageResource(R.drawable.switch_off);
            AppPrefs.setAllAppsNotifyBarEnabled(false);
            findViewById(R.id.goto_notify_setting).setClickable(false);
            Intent intent2 = new Intent("com.secondaccount.intent.action.ClearAll");
            sendBroadcast(intent2);
        }
        refreshEnabledApps();
    }

    @Override
    public void onBackPressed() {
        Handler handler;
        // Message 1 carrying the app name goes out only when opened from the window, a
        // GuideManager handler exists and the floating window is still on; the activity finishes
        // in every case.
        if (this.jumpFromWindow && (handler = GuideManager.getHandler()) != null && AppPrefs.isQuickSwitchEnabled()) {
            Message obtainMessage = handler.obtainMessage(1);
            obtainMessage.obj = this.windowAppName;
            LogUtils.debug(TAG, "show window: " + this.windowAppName);
            handler.sendMessage(obtainMessage);
        }
        finish();
    }
}
