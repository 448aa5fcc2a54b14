/*
 * Activity with no UI that serves as a shortcut target. It reads a package name from the intent,
 * launches that app under its rank-2 account when the app is installed and enabled, and otherwise
 * shows a toast. In both cases it reports a click event with a state code and finishes at once.
 */
package com.cmcm.multiaccount;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.cmcm.common.statistics.ReportAgent;
import com.cmcm.multiaccount.monitor.AccountInfo;
import com.cmcm.multiaccount.utils.AccountUtil;
import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.multiaccount.utils.LogUtils;
import com.cmcm.multiaccount.utils.PluginAppUtils;

import java.util.HashMap;
import java.util.List;

/**
 * 双开快捷方式的入口：点击快捷方式后以副账号启动对应应用。
 */
public class LaunchDelegateActivity extends Activity {

    public static final String LOG_TAG = LogUtils.buildClassTag(LaunchDelegateActivity.class);
    private String packageName;
    private boolean isInstalled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packageName = getIntent().getStringExtra("key_appclone_package_name");
        isInstalled = PluginAppUtils.isPackageInstalled(packageName);
        byte state;
        // The state codes are 1 for a launch, 2 for an app that is installed but not enabled, and
        // 3 for an app that is not installed.
        if (isInstalled && AppPrefs.isAppEnabled(packageName)) {
            List<AccountInfo> mAccounts = AccountUtil.getAccountInfos(packageName);
            LogUtils.debug(LOG_TAG, "get " + mAccounts.size() + " accounts in " + packageName);
            AccountInfo minorAccount = null;
            // If several accounts have rank 2, the last one wins; if none does, the app is
            // launched with a null account name.
            for (AccountInfo accountInfo : mAccounts) {
                if (accountInfo.getRank() == 2) {
                    minorAccount = accountInfo;
                }
            }

            AppPrefs.saveBoolean("key_jump_from_cmx", true);
            PluginAppUtils.launchApp(packageName, minorAccount == null ? null : minorAccount.getName(), true,
                    null, 2);
            // 增加通知
            if (!AppPrefs.isSecondAccountActivated(packageName) && AppPrefs.isNotifyBarEnabled(packageName)) {
                AppPrefs.setSecondAccountActivated(packageName, true);
                Intent notifyIntent = new Intent("com.secondaccount.intent.action.RefreshApp");
                notifyIntent.putExtra("key_appclone_package_name", packageName);
                sendBroadcast(notifyIntent);
            }
            state = 1;
        } else {
            Toast.makeText(getApplicationContext(), R.string.app_shortcut_cannot_work, Toast.LENGTH_LONG).show();
            state = (byte) (!isInstalled ? 3 : 2);
        }

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("state", "" + state);
        data.put("app_name", packageName);
        ReportAgent.reportEvent("multiapplock_shortcut_click", data);
        // Called inside onCreate so the activity never stays on screen or in the back stack.
        finish();
    }
}
