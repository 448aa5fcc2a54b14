/*
 * Shows an about screen with the app version and rows for checking for upgrades, rating the app,
 * opening a community page and sending feedback by email. onCreate wires each row to this
 * activity's single onClick, which dispatches by view id to helpers that each build and launch a
 * VIEW or SENDTO intent. The email row appears only when some activity resolves the prepared
 * mailto intent, which is kept in a field and reused on every tap. A tap counter on the version
 * label is reset on resume and pause, and shows the channel ID after ten taps.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.upgrade.util.NetWorkConnectUtil;
import com.cmcm.multiaccount.utils.AppUtils;

import java.util.Iterator;
import java.util.List;

public class AboutActivity extends Activity implements View.OnClickListener {
    /**
     * Built once in onCreate and reused by sendEmail; it only gets a click path when an activity
     * resolves it.
     */
    private Intent emailIntent;
    /**
     * Counts taps on the version label; because it is zeroed in onResume and onPause, the ten taps
     * must all happen while the screen stays in the foreground.
     */
    private int versionClickCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        findViewById(R.id.titleBackView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView title = (TextView) findViewById(R.id.titleTextView);
        title.setText(R.string.title_about);

        LinearLayout checkForUpgrade = (LinearLayout) findViewById(R.id.check_for_upgrade);
        checkForUpgrade.setOnClickListener(this);
        LinearLayout rateFiveStar = (LinearLayout) findViewById(R.id.rate_five_star);
        rateFiveStar.setOnClickListener(this);
        LinearLayout rateGroup = (LinearLayout) findViewById(R.id.rate_group);
        rateGroup.setOnClickListener(this);
        LinearLayout sendEmail = (LinearLayout) findViewById(R.id.send_email);
        View splitEmail = findViewById(R.id.split_under_email);

        // Setup email.
        emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setData(Uri.parse("mailto:" + getString(R.string.our_email_address)));
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        // resolveActivity returns null when no installed activity handles a mailto SENDTO intent;
        // the row and its divider are then hidden and no listener is attached, so sendEmail cannot
        // be reached.
        ComponentName cn = emailIntent.resolveActivity(getPackageManager());
        if (cn == null) {
            sendEmail.setVisibility(View.GONE);
            splitEmail.setVisibility(View.GONE);
        } else {
            sendEmail.setVisibility(View.VISIBLE);
            splitEmail.setVisibility(View.VISIBLE);
            sendEmail.setOnClickListener(this);
        }
        findViewById(R.id.titleBackView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Starts empty so that a failed package lookup still yields a label, namely the version
        // text followed by a lone space.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(AppUtils.getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView txtVersion = (TextView) findViewById(R.id.app_version);
        // For example, a versionName of 1.2 gives the version text, a space, then 1.2.
        txtVersion.setText(getString(R.string.text_version) + " " + version);
        txtVersion.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        versionClickCount = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        versionClickCount = 0;
    }

    @Override
    public void onClick(View view) {
        // Rows without a matching case fall through to default and are ignored; the back view also
        // gets its own anonymous listener in onCreate that calls finish.
        switch (view.getId()) {
            case R.id.titleBackView:
                finish();
                break;
            case R.id.app_version:
                // Tapping the version ten times shows the channel ID.
                versionClickCount++;
                // Using >= together with the reset means the toast fires on the 10th tap, the
                // count returns to 0, and the next toast needs ten more taps.
                if (versionClickCount >= 10) {
                    Toast.makeText(this, "Channel ID:" + AppUtils.getBornChannel(), Toast.LENGTH_SHORT)
                            .show();
                    versionClickCount = 0;
                }
                break;
            case R.id.check_for_upgrade:
                checkForUpgrade();
                break;
            case R.id.rate_five_star:
                rateApp();
                break;
            case R.id.rate_group:
                openCommunity();
                break;
            case R.id.send_email:
                sendEmail();
                break;
            default:
                break;
        }
    }

    private void sendEmail() {
        startActivity(emailIntent);
    }

    /**
     * Tries the store app first, aimed at its URL handler activity with a market URI for this
     * package; if that app has no launch intent, or starting the targeted activity throws, the
     * store's web details page is opened with ACTION_VIEW instead.
     */
    public void rateApp() {
        String appPackageName = getPackageName();
        // Returns null when the store package is missing or has no launchable activity, which
        // selects the web fallback below.
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.android.vending");
        if (intent != null) {
            try {
                ComponentName cn = new ComponentName("com.android.vending", "com.google.android.finsky" +
                        ".activities.LaunchUrlHandlerActivity");
                intent.setComponent(cn);
                intent.setData(Uri.parse("market://details?id=" + appPackageName));
                startActivity(intent);
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Lets any handler open the community page unless the named app is installed, in which case
     * the intent is bound to that package; an exception from startActivity, such as no handler
     * being found, is only logged, so the tap then does nothing.
     */
    public void openCommunity() {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://plus.google.com/communities/000000000000000000000"));
            if (isPackageInstalled("com.google.android.apps.plus", AppUtils
                    .getContext())) {
                intent.setPackage("com.google.android.apps.plus");
            }
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does a linear scan of the installed packages and returns true on the first package name
     * equal to pkgName; pkgName must be non-null, or the resulting exception is caught and
     * reported as false.
     */
    public boolean isPackageInstalled(String pkgName, Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Only currently installed packages are listed. Any exception during the scan is
            // swallowed and the method reports false.
            List<PackageInfo> pakageinfos = packageManager.getInstalledPackages(
                    0);
            Iterator<PackageInfo> iterator = pakageinfos.iterator();
            for (; iterator.hasNext(); ) {
                PackageInfo info = iterator.next();

                String packageName = info.applicationInfo.packageName;
                if (pkgName.equals(packageName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void checkForUpgrade() {
        // Without a network connection only a toast is shown and nothing is launched.
        if (!NetWorkConnectUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, getResources().getText(R.string.upgrade_no_network),
                    Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The market URI is tried first; only when AppUtils.canHandleIntent reports no handler
            // for it is the data replaced by a web page, whose host is chosen by
            // AppUtils.isInvalidChannel.
            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
            if (!AppUtils.canHandleIntent(intent)) {
                if (AppUtils.isInvalidChannel()) {
                    intent.setData(Uri.parse("http://android.myapp.com/myapp/detail" +
                            ".htm?apkName=" + getPackageName()));
                } else {
                    intent.setData(Uri
                            .parse("https://play.google.com/store/apps/details?id="
                                    + getPackageName()));
                }
            }
            startActivity(intent);
        }
    }
}
