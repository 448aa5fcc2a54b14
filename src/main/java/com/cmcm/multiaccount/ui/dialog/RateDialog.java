/*
 * Shows a shared overlay that asks the user to rate the app. Inflating the layout reports a
 * display event, the left button only dismisses, and the right button marks the rating as given,
 * opens the store listing and dismisses. Each choice is reported under the same event name with
 * its own action code. The listing opens in the store app when its launch intent can be
 * re-targeted, and in a browser otherwise.
 */
package com.cmcm.multiaccount.ui.dialog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.cmcm.common.statistics.ReportAgent;
import com.cmcm.multiaccount.GuideManager;
import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.LogUtils;

import java.util.HashMap;

/**
 * 五星好评的dialog
 */
public class RateDialog extends BaseDialog {

    private final static String TAG = LogUtils.buildClassTag(RateDialog.class);

    /**
     * Lazily created single instance that uses GuideManager's handler, the same handler
     * DialogManager uses.
     */
    private static RateDialog instance = null;

    public static synchronized RateDialog getInstance() {
        if (instance == null) {
            instance = new RateDialog(AppUtils.getContext(), GuideManager.getHandler());
        }
        return instance;
    }

    private RateDialog(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    protected void onInflate() {
        contentView = LayoutInflater.from(context).inflate(R.layout.five_star_remind_layout, null);

        contentView.findViewById(R.id.common_dialog_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateDialog.this.dismiss();
                HashMap<String,String> data = new HashMap<String, String>();
                data.put("action", "2");
                ReportAgent.reportEvent("multiapplock_rate", data);
            }
        });

        contentView.findViewById(R.id.common_dialog_right_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is set before any store launch is tried, so it is recorded
                // whichever way the listing opens.
                AppPrefs.setGivenFiveStar(true);

                RateDialog.this.openStoreListing();
                RateDialog.this.dismiss();

                HashMap<String,String> data = new HashMap<String, String>();
                data.put("action", "3");
                ReportAgent.reportEvent("multiapplock_rate", data);
            }
        });

        contentView.setFocusableInTouchMode(true);
        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // 拦截后退键
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    RateDialog.this.dismiss();
                }
                return true;
            }
        });

        // Reported from onInflate, which BaseDialog runs on every show attempt, so each attempt is
        // counted even though this dialog binds no arguments.
        HashMap<String,String> data = new HashMap<String, String>();
        data.put("action", "1");
        ReportAgent.reportEvent("multiapplock_rate", data);
    }

    @Override
    protected void onRelease() {
        // The buttons are not kept in fields, so they are looked up again in the view to drop
        // their listeners before the view reference is cleared.
        contentView.setOnKeyListener(null);
        contentView.findViewById(R.id.common_dialog_left_button).setOnClickListener(null);
        contentView.findViewById(R.id.common_dialog_right_button).setOnClickListener(null);
        contentView = null;
    }

    @Override
    protected void logState() {
        if (isShowing()) {
            LogUtils.debug(TAG, "is showing");
        } else {
            LogUtils.debug(TAG, "is dismissed");
        }
    }

    public void openStoreListing() {

        final String appPackageName = AppUtils.getContext().getPackageName(); // getPackageName()
        // from
        // Context
        // or
        // Activity
        // object

        final Intent rateIntent = AppUtils.getContext().getPackageManager()
                .getLaunchIntentForPackage("com.android.vending");

        // A null launch intent means the store package has no launchable entry, so the web listing
        // is used instead.
        if (rateIntent != null) {
            // Any exception while re-targeting or starting, such as a missing component, falls
            // back to the web listing.
            try {
                // we found the vending package, but we need to use the URI
                // view
                // to open the store listing of the app
                final ComponentName comp = new ComponentName(
                        "com.android.vending",
                        "com.google.android.finsky.activities.LaunchUrlHandlerActivity");
                // Re-targets the store's own launch intent to its URL-handling activity with a
                // market details URI for this package, keeping the flags that the launch intent
                // already carries.
                rateIntent.setComponent(comp);
                rateIntent.setData(Uri.parse("market://details?id="
                        + appPackageName));
                AppUtils.getContext().startActivity(rateIntent);
            } catch (Exception e) {
                // if we can't get the vending package, then use a web URI
                openWebListing(appPackageName);
            }
        } else {
            // if the vending package is not found, fallback to web URI
            openWebListing(appPackageName);
        }
    }

    private void openWebListing(final String appPackageName) {
        final Intent rateIntent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id="
                        + appPackageName));
        // The new-task flag lets startActivity work from AppUtils.getContext() when that context
        // is not an activity.
        rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppUtils.getContext().startActivity(rateIntent);
    }
}
