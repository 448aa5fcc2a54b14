/*
 * Turns a tap on a notification-bar icon into an action for one cloned app: -1 opens
 * AccountManageActivity, 0 launches the app under the major account and 1 under the minor one.
 * Each launch sends message 2 to the GuideManager handler and records last_account in the app's
 * preferences file, reporting a login switch when the side changes. Whenever an app name is
 * present, a notification event is reported with the action and the account state from
 * getAccountState, and the activity finishes.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cmcm.common.statistics.ReportAgent;
import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.GuideManager;
import com.cmcm.multiaccount.monitor.AccountInfo;
import com.cmcm.multiaccount.utils.AccountUtil;
import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.LogUtils;
import com.cmcm.multiaccount.utils.PluginAppUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Handles a click on the notification bar and switches the account.
 */
public class AccountSwitchActivity extends Activity {
    private static final String TAG = LogUtils.buildClassTag(AccountSwitchActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_switch2);

        Intent intent = getIntent();
        Handler handler = GuideManager.getHandler();

        // Nothing below runs unless both the intent and the GuideManager handler exist; a tap with
        // no app_name is ignored too.
        if (intent != null && handler != null) {
            // -2 is the default when the extra is missing. It, and any value other than -1, 0 or
            // 1, matches no case, but the report and finish after the switch still run.
            int clickAccountIcon = intent.getIntExtra("ClickAccountIcon", -2);
            String appPkg = intent.getStringExtra("app_name");
            String accountName = intent.getStringExtra("account_name");

            // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade before the app or
            // screen opens.
            Intent closeBaseIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

            LogUtils.debug(TAG, "click notification bar: " + clickAccountIcon + ", app: " + appPkg);

            if (appPkg != null) {
                final SharedPreferences sp = AppUtils.getContext().getSharedPreferences(
                        appPkg, Context.MODE_MULTI_PROCESS);
                HashMap<String, String> reportMap00 = new HashMap<String, String>();
                reportMap00.put("login_app_type", appPkg);
                reportMap00.put("login_switch_type", "2");
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("app_name", appPkg);
                Message message1 = handler.obtainMessage(2);

                switch (clickAccountIcon) {
                    case -1:
                        sendBroadcast(closeBaseIntent);
                        // open multi account setting
                        Intent intent1 = new Intent(AppUtils.getContext(), AccountManageActivity.class);
                        // Opens the account screen for this app, reported as action 4.
                        intent1.putExtra("key_appclone_package_name", appPkg);
                        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent1);
                        data.put("action", "4");
                        break;

                    case 0:
                        sendBroadcast(closeBaseIntent);
                        AppPrefs.saveBoolean("key_jump_from_cmx", true);
                        // Major launch: message 2 goes to the GuideManager handler, and a login
                        // switch (type 2) is reported when the last account was minor.
                        PluginAppUtils.launchApp(appPkg, accountName, false, null, 3);
                        handler.sendMessage(message1);

                        if (sp.getString("last_account", "").equals("minor")) {
                            ReportAgent.reportEvent("multiapplock_account_login_day", reportMap00);
                        }
                        sp.edit().putString("last_account", "major").commit();
                        data.put("action", "2");
                        break;

                    case 1:
                        sendBroadcast(closeBaseIntent);

                        AppPrefs.saveBoolean("key_jump_from_cmx", true);
                        // Minor launch: same steps, reporting a switch when the last account was
                        // major.
                        PluginAppUtils.launchApp(appPkg, accountName, true, null, 3);
                        handler.sendMessage(message1);

                        if (sp.getString("last_account", "").equals("major")) {
                            ReportAgent.reportEvent("multiapplock_account_login_day", reportMap00);
                        }
                        sp.edit().putString("last_account", "minor").commit();
                        data.put("action", "3");
                        break;
                }
                // show_state is 1 when both accounts exist and 2 otherwise.
                data.put("show_state", "" + getAccountState(appPkg));
                ReportAgent.reportEvent("multiapplock_notification_bar", data);
                finish();
            }
        }
    }

    /**
     * @return 1: 双号，2：单号
     */
    private int getAccountState(String pkgName) {
        int state = 1;
        List<AccountInfo> accountInfoList = AccountUtil.getAccountInfos(pkgName);
        AccountInfo mainAccountInfo = null;
        AccountInfo minorAccountInfo = null;
        for (AccountInfo accountInfo : accountInfoList) {
            if (accountInfo.getRank() == 1) {
                mainAccountInfo = accountInfo;
            } else if (accountInfo.getRank() == 2) {
                minorAccountInfo = accountInfo;
            }
        }
        // Example: a list holding only a rank-1 account leaves minorAccountInfo null and returns
        // 2; an empty list also returns 2.
        if (mainAccountInfo == null || minorAccountInfo == null) {
            state = 2;
        }
        return state;
    }
}
