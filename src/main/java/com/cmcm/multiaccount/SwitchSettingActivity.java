/*
 * Shows and toggles an on/off feature flag kept in AppPrefs.isSwitchEnabled(). On API 21 and
 * above, turning it on requires usage access. If access is missing, the user is sent to the
 * usage-access settings and a guide appears shortly after. An AppOps listener for the app's own
 * package turns the flag on once access is granted and can bring this screen back to the front.
 * onResume redraws from the stored flag and raises a dialog if the flag is on but access is gone.
 * onDestroy removes the listener.
 */
package com.cmcm.multiaccount;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.multiaccount.ui.widget.DialogManager;
import com.cmcm.multiaccount.utils.AccountUtils;
import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.multiaccount.utils.LogConfig;

import java.util.Locale;

public class SwitchSettingActivity extends Activity {

    public static final String TAG = LogConfig.getTag(SwitchSettingActivity.class);

    private ImageView phoneImage;
    private ImageView disableStamp;
    private ImageView switchButton;
    private TextView switchTip;
    /**
     * Held as Object and cast at each use; it is set only on API 21 and above, and onDestroy
     * unregisters it only when it was set.
     */
    private Object opListener;

    private boolean jumpFromWindow = false;
    private String windowAppName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_setting);

        findViewById(R.id.titleBackView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView titleText = (TextView) findViewById(R.id.titleTextView);
        titleText.setText(R.string.title_switch_setting);

        jumpFromWindow = getIntent().getBooleanExtra("key_jump_from_window", false);
        windowAppName = getIntent().getStringExtra("key_appclone_package_name");

        LogConfig.log(TAG, "mJumpFromWindow=" + jumpFromWindow);
        LogConfig.log(TAG, "mWindowAppName=" + windowAppName);

        LinearLayout clickArea = (LinearLayout) findViewById(R.id.btn_click_area);
        switchButton = (ImageView) findViewById(R.id.switch_button);
        switchTip = (TextView) findViewById(R.id.switch_tip);
        phoneImage = (ImageView) findViewById(R.id.img_phone);
        disableStamp = (ImageView) findViewById(R.id.img_disable);

        clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An enabled switch turns off with no permission check.
                if (AppPrefs.isSwitchEnabled()) {
                    updateSwitchState(false);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (AccountUtils.hasUsageAccess()) {
                        updateSwitchState(true);
                    } else {
                        LogConfig.log(TAG, "disable -> enable | above API 21 | usage access off : guide user to enable permission");
                        try {
                            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                            // The flag is written before the settings screen opens, so it is
                            // already stored when control leaves this activity.
                            AppPrefs.putBoolean("key_dialog_to_usage_stat", true);
                            startActivity(intent);
                            Handler handler = new Handler();
                            // The guide is posted 400 ms later, so it appears after the settings
                            // activity has been started.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AccountUtils.showUsageAccessGuide();
                                }
                            }, 400);
                        } catch (ActivityNotFoundException activityNotFoundException) {
                            activityNotFoundException.printStackTrace();
                        }
                    }
                } else {
                    // Below API 21 no usage access is needed, so the switch turns on directly.
                    updateSwitchState(true);
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppOpsManager mOpsManager = (AppOpsManager) AccountUtils.getContext()
                    .getSystemService(Activity.APP_OPS_SERVICE);
            final String cmPkg = AccountUtils.getContext().getPackageName();
            opListener = new AppOpsManager.OnOpChangedListener() {

                @Override
                public void onOpChanged(String op, String packageName) {
                    LogConfig.log(TAG, "op=" + op + " pkg=" + packageName);
                    // The callback is filtered to this package and to access actually being
                    // granted; other op changes only get logged.
                    if (cmPkg.equals(packageName) && AccountUtils.hasUsageAccess()) {
                        AppPrefs.setSwitchEnabled(true);
                        AppPrefs.putBoolean("key_jump_from_cmx", false);

                        // This flag is cleared before the relaunch, so the screen is brought back
                        // once per guide flow.
                        if (AppPrefs.getBoolean("key_guide_to_usage_stat",
                                    false)) {
                            AppPrefs.putBoolean("key_guide_to_usage_stat",
                                    false);
                            // bring app to top
                            Intent it = new Intent(SwitchSettingActivity.this, SwitchSettingActivity.class);
                            // CLEAR_TOP brings this activity's existing instance to the front,
                            // finishing any activities above it in the same task.
                            it.addFlags(Intent
                                        .FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(it);
                            }
                    }
                }
            };
            // Watches the get-usage-stats op for this package; the matching stopWatchingMode call
            // is in onDestroy.
            mOpsManager.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, cmPkg,
                    (AppOpsManager.OnOpChangedListener) opListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag may have been changed while the screen was hidden, for example by the listener,
        // so the views are redrawn from the stored value.
        updateSwitchState(AppPrefs.isSwitchEnabled());
        if (Build.VERSION.SDK_INT >= 21) {
            // The dialog with type 3 is raised whenever the stored flag is on but usage access is
            // missing, and it appears again on each resume until one of them changes.
            if (!AccountUtils.hasUsageAccess()
                    && AppPrefs.isSwitchEnabled()) {
                Intent it = new Intent(this, DialogActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("DialogActivityType", 3);
                bundle.putString("call_in_app", "");
                it.putExtras(bundle);
                DialogManager.getInstance().showDialog(it);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && opListener != null) {
            AppOpsManager mOpsManager = (AppOpsManager) AccountUtils.getContext().getSystemService(Activity.APP_OPS_SERVICE);
            mOpsManager.stopWatchingMode((AppOpsManager.OnOpChangedListener) opListener);
        }
        super.onDestroy();
    }

    /**
     * Sets the phone image, switch image and disabled stamp for flag and also writes flag to
     * AppPrefs, so each call both redraws and persists.
     */
    private void updateSwitchState(boolean flag) {
        Configuration configuration = getResources().getConfiguration();
        Locale locale = configuration.locale;
        String language = locale.getLanguage();
        if (flag) {
            // Locale.getLanguage() gives "zh" for Chinese locales, so "zh_CN" and "zh_TW" both get
            // the _cn images and everything else gets _en.
            if (language.endsWith("zh")) {
                phoneImage.setImageResource(R.drawable.phone_enable_cn);
            } else {
                phoneImage.setImageResource(R.drawable.phone_enable_en);
            }

            switchButton.setImageResource(R.drawable.switch_on);
            disableStamp.setVisibility(View.GONE);
            AppPrefs.setSwitchEnabled(true);
        } else {
            if (language.endsWith("zh")) {
                phoneImage.setImageResource(R.drawable.phone_disable_cn);
                disableStamp.setImageResource(R.drawable.diable_stamp_cn);
            } else {
                phoneImage.setImageResource(R.drawable.phone_disable_en);
                disableStamp.setImageResource(R.drawable.diabled_stamp_en);
            }

            switchButton.setImageResource(R.drawable.switch_off);
            disableStamp.setVisibility(View.VISIBLE);
            AppPrefs.setSwitchEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        if (jumpFromWindow) {
            Handler mHanler = AppInfoHelper.getHandler();
            // Unlike the feedback screen, the window is notified only when the switch is on.
            if (mHanler != null && AppPrefs.isSwitchEnabled()) {
                Message msg = mHanler.obtainMessage(1);
                msg.obj = windowAppName;
                LogConfig.log(TAG, "show window: " + windowAppName);
                mHanler.sendMessage(msg);
            }
        }
        finish();
    }

}
