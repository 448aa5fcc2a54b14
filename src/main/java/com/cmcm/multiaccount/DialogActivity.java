/*
 * Shows a two-button dialog whose text and actions depend on the "DialogActivityType" extra and
 * the package in "call_in_app". Type 1 offers to set up the caller's app: confirming sends a local
 * "broadcast_app_enabled" broadcast, records the confirmation, asks SecondaryAccountService to
 * monitor the package and opens AccountManageActivity. Types 2 and 3 mark the alarm dialog as
 * shown; their left button turns that dialog off in AppPrefs, and their right button opens the
 * permission settings. Every button press finishes the activity.
 */
package com.cmcm.multiaccount;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.multiaccount.application.CMApplication;
import com.cmcm.multiaccount.model.AppConfigInfo;
import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.multiaccount.utils.BitmapUtils;
import com.cmcm.multiaccount.utils.LogConfig;

public class DialogActivity extends Activity {
    private static final String logTag = LogConfig.makeLogTag(DialogActivity.class);

    // 1: 添加应用; 2: 切换模式; 3: 打开相关权限
    private int dialogType = 0;
    /**
     * Read from the "call_in_app" extra; without it, the text and icon keep their layout defaults,
     * but the buttons still act on dialogType.
     */
    private String callerPackage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        // Outside touches don't close the dialog, so every exit goes through a button handler or
        // Back.
        setFinishOnTouchOutside(false);

        LinearLayout mLayoutRoot = (LinearLayout)findViewById(R.id.dialog_activity_layout_root);
        TextView mDialogTitle = (TextView)mLayoutRoot.findViewById(R.id.common_dialog_title);
        TextView mDialogContent = (TextView)mLayoutRoot.findViewById(R.id.common_dialog_content);
        TextView mDialogLeftButton = (TextView)mLayoutRoot.findViewById(R.id.common_dialog_left_button);
        TextView mDialogRightButton = (TextView)mLayoutRoot.findViewById(R.id.common_dialog_right_button);
        ImageView mDialogAppIcon = (ImageView)mLayoutRoot.findViewById(R.id.app_icon_on_dialog);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // getInt returns 0 when the key is missing; 0 matches no type, so the buttons then
                // only close the dialog.
                dialogType = bundle.getInt("DialogActivityType");
                callerPackage = bundle.getString("call_in_app");

                LogConfig.log(logTag, "call in app name: " + callerPackage + ", label: "
                        + AppInfoHelper.getAppLabel(callerPackage));

                if (callerPackage != null) {
                    if (dialogType == 1) {
                        String title = getResources().getString(R.string.common_dialog_text_title);
                        String content = getResources().getString(R.string.common_dialog_text_content);
                        // Both strings are format templates, and the caller's app label fills
                        // them.
                        title = String.format(title, AppInfoHelper.getAppLabel(callerPackage));
                        content = String.format(content, AppInfoHelper.getAppLabel(callerPackage));
                        mDialogTitle.setText(title);
                        mDialogContent.setText(content);
                    } else if (dialogType == 2) {
                        String title = getResources().getString(R.string.alarm_dialog_switch_text_title);
                        String content = getResources().getString(R.string.alarm_dialog_switch_text_content);
                        mDialogTitle.setText(title);
                        mDialogContent.setText(content);
                        // The dialog is marked as shown when it is displayed, before the user
                        // picks a button.
                        AppPrefs.markAlarmDialogShown();
                    } else if (dialogType == 3) {
                        String title = getResources().getString(R.string.alarm_dialog_enable_permission_text_title);
                        String content = getResources().getString(R.string.alarm_dialog_switch_text_content);
                        mDialogTitle.setText(title);
                        mDialogContent.setText(content);
                        AppPrefs.markAlarmDialogShown();
                    }
                    // The icon is decoded from the file path in the caller's app config; packages
                    // without a config show a generic info icon.
                    AppConfigInfo appConfigInfo = (AppConfigInfo) AppConfigManager.getInstance().getAppConfigs().get(callerPackage);
                    if (appConfigInfo != null) {
                        Bitmap bmp = BitmapUtils.decodeFile(appConfigInfo.iconPath);
                        mDialogAppIcon.setImageBitmap(bmp);
                    } else {
                        mDialogAppIcon.setImageResource(R.drawable.info);
                    }
                }
            }
        }

        mDialogLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For type 1 the left button only closes the dialog; types 2 and 3 also turn off
                // future alarm dialogs.
                if (dialogType == 1) {
                } else if (dialogType == 2) {
                    AppPrefs.setAlarmDialogEnabled(false);
                } else if (dialogType == 3) {
                    AppPrefs.setAlarmDialogEnabled(false);
                }
                finish();
            }
        });

        mDialogRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogType == 1) {
                    Intent intent1 = new Intent("broadcast_app_enabled");
                    intent1.putExtra("key_appclone_package_name", callerPackage);
                    // LocalBroadcastManager delivers only to receivers registered with it inside
                    // this app, not to other apps.
                    LocalBroadcastManager.getInstance(CMApplication.getContext()).sendBroadcast(intent1);

                    AppPrefs.setAddDialogConfirmed(callerPackage, true);

                    Intent intentForService = new Intent(DialogActivity.this, SecondaryAccountService.class);
                    intentForService.putExtra("add_app_monitor_target", callerPackage);
                    startService(intentForService);

                    Intent intent2 = new Intent(DialogActivity.this, AccountManageActivity.class);
                    intent2.putExtra("key_appclone_package_name", callerPackage);
                    startActivity(intent2);
                    LogConfig.log(logTag, "dialog: guide user to use MultiAccount for " + callerPackage);
                } else if (dialogType == 2) {
                    // Types 2 and 3 share this action; only their text differs.
                    AppInfoHelper.openPermissionSettings(DialogActivity.this);
                } else if (dialogType == 3) {
                    AppInfoHelper.openPermissionSettings(DialogActivity.this);
                }
                finish();
            }
        });
    }
}
