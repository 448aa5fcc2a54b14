/*
 * Shows one shared overlay dialog whose texts, icon and button actions depend on an integer type
 * read from the show bundle. Type 1 suggests cloning an app, types 2 and 3 send the user to usage
 * access settings, and type 4 asks for notification listener access. bindArguments stores the type
 * and package in fields that the click listeners from onInflate read later, so a click acts on the
 * arguments of the latest show. For type 4 a background thread then polls for the permission and,
 * once it is granted, launches the app saved in preferences and clears that entry.
 */
package com.cmcm.multiaccount.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.common.statistics.ReportAgent;
import com.cmcm.multiaccount.GuideManager;
import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.application.CMApplication;
import com.cmcm.multiaccount.monitor.AccountInfo;
import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.ui.activity.AccountManageActivity;
import com.cmcm.multiaccount.utils.AccountUtil;
import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.LogUtils;
import com.cmcm.multiaccount.utils.PluginAppUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Overlay dialog whose texts and button actions depend on the dialog type passed in the arguments:
 * clone suggestion, usage access guide, or notification listener access guide.
 */
public class DialogManager extends BaseDialog {

    private final static String TAG = LogUtils.buildClassTag(DialogManager.class);

    /**
     * Lazily created single instance built on AppUtils.getContext() and GuideManager's handler, so
     * every show and dismiss goes through that handler.
     */
    private static DialogManager instance = null;

    /**
     * At most one poller is kept: a new type 4 confirmation interrupts the previous thread before
     * replacing it.
     */
    private PermissionWaitThread waitThread;

    /**
     * Read from key_dialog_type in bindArguments. It is 0 when the key is absent, which matches no
     * branch, so the layout's own texts stay and both buttons only dismiss.
     */
    private int dialogType = 0;

    private ImageView appIcon;

    private TextView titleView;
    private TextView contentText;
    private TextView leftButton;
    private TextView rightButton;

    private String appPackage;

    private DialogManager(Context context, Handler handler) {
        super(context, handler);
    }

    public static synchronized DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager(AppUtils.getContext(), GuideManager.getHandler());
        }
        return instance;
    }

    @Override
    protected void onInflate() {
        contentView = LayoutInflater.from(context).inflate(R.layout.common_dialog, null);

        titleView = (TextView) contentView.findViewById(R.id.common_dialog_title);
        contentText = (TextView) contentView.findViewById(R.id.common_dialog_content);
        leftButton = (TextView) contentView.findViewById(R.id.common_dialog_left_button);
        rightButton = (TextView) contentView.findViewById(R.id.common_dialog_right_button);
        appIcon = (ImageView) contentView.findViewById(R.id.app_icon_on_dialog);

        // Types 1 and 4 report an event, types 2 and 3 turn the quick switch preference off, and
        // every type then dismisses.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dialogType == 1){
                    HashMap<String,String> data = new HashMap<String, String>();
                    data.put("action", "2");
                    data.put("suggest_app", appPackage);
                    ReportAgent.reportEvent("multiapplock_clone_suggest", data);
                }else if (dialogType == 2) {
                    AppPrefs.setQuickSwitchEnabled(false);
                } else if (dialogType == 3) {
                    AppPrefs.setQuickSwitchEnabled(false);
                } else if (dialogType == 4) {
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("source", "1");
                    data.put("action", "3");
                    ReportAgent.reportEvent("multiapplock_pop_info", data);
                }
                DialogManager.this.dismiss();
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 1 announces the package on a local broadcast, asks SecondaryAccountService
                // to monitor it, then opens the account screen for it.
                if(dialogType == 1){
                    Intent intent = new Intent("broadcast_app_enabled");
                    intent.putExtra("key_appclone_package_name", appPackage);
                    LocalBroadcastManager.getInstance(CMApplication.getAppContext()).sendBroadcast(intent);

                    Intent intent_ = new Intent(DialogManager.this.context, SecondaryAccountService.class);
                    intent_.putExtra("add_app_monitor_target", appPackage);
                    DialogManager.this.context.startService(intent_);

                    Intent settingintent = new Intent(DialogManager.this.context, AccountManageActivity.class);
                    settingintent.putExtra("key_appclone_package_name", appPackage);
                    // The new-task flag lets startActivity work when the dialog's context is not
                    // an activity.
                    settingintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    DialogManager.this.context.startActivity(settingintent);
                    LogUtils.debug(TAG, "dialog: guide user to use MultiAccount for " + appPackage);

                    HashMap<String,String> data = new HashMap<String, String>();
                    data.put("action", "3");
                    data.put("suggest_app", appPackage);
                    ReportAgent.reportEvent("multiapplock_clone_suggest", data);

                }else if (dialogType == 2) {
                    GuideManager.openUsageAccessSettings(context);
                    // Remembers which app led to the usage access guide; type 3 opens the same
                    // settings without saving a package.
                    AppPrefs.saveString("key_app_guide_quick_switch", appPackage);
                } else if (dialogType == 3) {
                    GuideManager.openUsageAccessSettings(context);
                } else if (dialogType == 4) {
                    // Saves the package before opening settings, so that launchPendingApp in the
                    // poller can find it once access is granted.
                    AppPrefs.saveString("key_app_guide_noti_listener_access", appPackage);
                    GuideManager.openNotificationSettings(context);
                    // Interrupting stops an earlier poller at its next interrupt check or sleep,
                    // leaving the new thread to do the waiting.
                    if (waitThread != null) {
                        waitThread.interrupt();
                    }
                    waitThread = new PermissionWaitThread();
                    waitThread.start();
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("source", "1");
                    data.put("action", "2");
                    ReportAgent.reportEvent("multiapplock_pop_info", data);
                }
                DialogManager.this.dismiss();
            }
        });

        // Focusable in touch mode so the overlay can receive key events. The listener returns true
        // for every key and so consumes them all, and back dismisses. One back press delivers a
        // down and an up event, so dismiss is posted twice, and the second post finds shown false.
        contentView.setFocusableInTouchMode(true);
        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // 拦截后退键
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    DialogManager.this.dismiss();
                }
                return true;
            }
        });

    }

    /**
     * Drops the listeners and view references after removal so the next show inflates a fresh
     * layout; dialogType and appPackage stay set until the next bindArguments overwrites them.
     */
    @Override
    protected void onRelease() {
        contentView.setOnKeyListener(null);
        leftButton.setOnClickListener(null);
        rightButton.setOnClickListener(null);

        titleView = null;
        contentText = null;
        leftButton = null;
        rightButton = null;
        appIcon = null;

        contentView = null;
    }

    @Override
    protected void bindArguments(Bundle bundle) {
        if (bundle != null) {
            // call_in_app holds the package the dialog is about; when it is null, no text or icon
            // is bound below.
            dialogType = bundle.getInt("key_dialog_type");
            appPackage = bundle.getString("call_in_app");
            LogUtils.debug(TAG, "call in app name: " + appPackage + ", label: " + GuideManager.getAppName(appPackage));
            // For type 4 the handler's thread sleeps 1.5 s here, before addDialog, so the dialog
            // appears that much later and other runnables on the same handler wait too.
            if (dialogType == 4) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (appPackage != null) {
                if (dialogType == 1) {
                    String appName = AppUtils.getAppLabel(appPackage);
                    String title = context.getResources().getString(R.string.common_dialog_text_title);
                    // The title and content resources are format patterns; String.format puts the
                    // app label into their placeholder.
                    String titleFormat = String.format(title,appName);
                    titleView.setText(titleFormat);
                    String content = context.getResources().getString(R.string.common_dialog_text_content);
                    String contentFormat = String.format(content,appName);
                    contentText.setText(contentFormat);

                    HashMap<String,String> data = new HashMap<String, String>();
                    data.put("action", "1");
                    data.put("suggest_app", appPackage);
                    ReportAgent.reportEvent("multiapplock_clone_suggest", data);

                }else if (dialogType == 2) {
                    String title = context.getResources().getString(R.string.alarm_dialog_switch_text_title);
                    String content = context.getResources().getString(R.string.alarm_dialog_switch_text_content);
                    titleView.setText(title);
                    contentText.setText(content);
                    // Types 2 and 3 share the content string and both record that the switch
                    // reminder was shown; they differ only in title here and in what the right
                    // button does.
                    AppPrefs.recordSwitchSetting();
                } else if (dialogType == 3) {
                    String title = context.getResources().getString(R.string.alarm_dialog_enable_permission_text_title);
                    String content = context.getResources().getString(R.string.alarm_dialog_switch_text_content);
                    titleView.setText(title);
                    contentText.setText(content);
                    AppPrefs.recordSwitchSetting();
                } else if (dialogType == 4) {
                    String appName = AppUtils.getAppLabel(appPackage);

                    String content = context.getResources().getString(R.string.alarm_dialog_notification_listene_text_content);
                    String strContent = String.format(content, appName);
                    contentText.setText(strContent);

                    String title = context.getResources().getString(R.string.alarm_dialog_enable_notification_listener_permission_text_title);
                    String left = context.getResources().getString(R.string.alarm_dialog_right_button);
                    String right = context.getResources().getString(R.string.alarm_dialog_letf_button);

                    titleView.setText(title);
                    leftButton.setText(right);
                    rightButton.setText(left);
                    // Records that the notification permission reminder was shown, then reports
                    // the display with action 1.
                    AppPrefs.recordNotificationPermissionReminder();

                    HashMap<String,String> data = new HashMap<String, String>();
                    data.put("source", "1");
                    data.put("action", "1");
                    ReportAgent.reportEvent("multiapplock_pop_info", data);
                }

                // Reached only with a non-null package, so the info drawable appears only for an
                // empty string; otherwise the app icon is drawn at 70 dp converted to pixels.
                if (TextUtils.isEmpty(appPackage)) {
                    appIcon.setImageResource(R.drawable.info);
                } else {
                    appIcon.setImageBitmap(PluginAppUtils.getAppIconBitmap(appPackage,
                            AppUtils.dpToPx(CMApplication.getAppContext(), 70.0F)));
                }
            }
        }
    }

    @Override
    protected void logState() {
        if (isShowing()) {
            LogUtils.debug(TAG, "is showing");
        } else {
            LogUtils.debug(TAG, "is dismissed");
        }
    }

    /**
     * Scans every account of the package and keeps the last one whose rank is 2, returning null
     * when none has that rank.
     */
    private static AccountInfo getMinorAccount(String pkgName) {
        AccountInfo minorAccount = null;
        List<AccountInfo> mAccounts = AccountUtil.getAccountInfos(pkgName);
        for (AccountInfo accountInfo : mAccounts){
            if (accountInfo.getRank() == 2) {
                minorAccount = accountInfo;
            }
        }
        return minorAccount;
    }
    /**
     * An empty stored value means nothing is pending. After a launch the entry is reset to empty,
     * so a later call finds nothing to launch.
     */
    private static void launchPendingApp() {
        String pkgName = AppPrefs.loadString("key_app_guide_noti_listener_access", "");
        if (!pkgName.equals("")) {
            AccountInfo minorAccount = getMinorAccount(pkgName);
            PluginAppUtils.launchApp(pkgName,
                    minorAccount == null ? null : minorAccount.getName(),
                    true,
                    null,
                    1);
            AppPrefs.saveString("key_app_guide_noti_listener_access", "");
        }
    }

    /**
     * Polls the permission once per second for up to 30 tries. Each try reads the setting, then
     * checks the interrupt flag, which interrupted() also clears. On success it launches the
     * pending app, shows a toast, reports the grant and stops. If the permission is never granted,
     * the loop ends after about 30 s, because a failed last check still sleeps once.
     */
    private static class PermissionWaitThread extends Thread {
        private boolean granted = false;

        @Override
        public void run() {
            try {
                for (int i = 0; i < 30; i++) { // at most 30s
                    granted = AppUtils.isNotificationListenerEnabled();
                    if (interrupted()) {
                        return;
                    } else {
                        if (granted) {
                            launchPendingApp();
                            // This thread has no looper, so the toast is posted to the main looper
                            // rather than shown from here.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtils.showPermissionToast(2);
                                }
                            });
                            HashMap<String, String> data = new HashMap<String, String>();
                            data.put("permission_type", "1");
                            data.put("source", "1");
                            ReportAgent.reportEvent("multiapplock_permission_info", data);
                            break;
                        } else {
                            Thread.sleep(1000);
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt during sleep ends the thread quietly, the same as the flag check
                // above.
                return;
            }
        }
    }


}
