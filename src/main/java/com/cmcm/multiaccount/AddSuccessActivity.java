/*
 * Shows a confirmation screen for the package named in the "key_appclone_package_name" extra: it
 * logs the package, draws that package's icon at 42dp in the main image view, and closes when the
 * confirm button is pressed.
 */
package com.cmcm.multiaccount;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.multiaccount.model.AppConfigInfo;
import com.cmcm.multiaccount.utils.AccountUtils;
import com.cmcm.multiaccount.utils.AppIconUtils;
import com.cmcm.multiaccount.utils.LogConfig;

public class AddSuccessActivity extends Activity {

    public static final String logTag = LogConfig.makeLogTag(AddSuccessActivity.class);

    // intent from whom
    private String targetPackage;

    private ImageView appIcon;
    private TextView accountLabel;
    private ImageView minorIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_success);

        // May be null when the extra is absent; it is passed unchanged to the config lookup and
        // the icon request below.
        targetPackage = getIntent().getStringExtra("key_appclone_package_name");

        appIcon = (ImageView) findViewById(R.id.app_icon_on_major);
        accountLabel = (TextView) findViewById(R.id.text_multi_account);

        LogConfig.log(logTag, "from package " + targetPackage);

        AppConfigInfo appInfo = (AppConfigInfo) AppConfigManager.getInstance().getAppConfigs().get(targetPackage);

        // The 42dp size is converted to pixels for this device before the icon is requested, so
        // the bitmap matches the screen density; the same bitmap is reused for the minor icon.
        Bitmap appBmp = AppIconUtils.getAppIcon(targetPackage, AccountUtils.dpToPx(this, 42f));
        appIcon.setImageBitmap(appBmp);
        // minorIcon is never bound to a view
        if (minorIcon != null) {
            minorIcon.setImageBitmap(appBmp);
        }

        // Confirming only finishes the activity; nothing is saved.
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
