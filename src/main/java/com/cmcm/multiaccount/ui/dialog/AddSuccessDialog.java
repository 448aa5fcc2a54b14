/*
 * A full-screen confirmation dialog, shared as one lazily created instance, that shows an app's
 * icon on two image views plus a language-specific tag image. The base dialog's hooks do the work:
 * onInflate builds the view and back-key dismissal, bindArguments fills it from a Bundle holding
 * the package name, and onRelease detaches the listeners and drops the view. bindArguments relies
 * on the contentView that onInflate created.
 */
package com.cmcm.multiaccount.ui.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.multiaccount.GuideManager;
import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.application.CMApplication;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.LogUtils;
import com.cmcm.multiaccount.utils.PluginAppUtils;

import java.util.Locale;

public class AddSuccessDialog extends BaseDialog {
    private final static String TAG = LogUtils.buildClassTag(AddSuccessDialog.class);

    /**
     * Created on the first getInstance call and kept afterwards.
     */
    private static AddSuccessDialog instance = null;

    private String packageName;

    private ImageView majorIcon;
    private ImageView minorIcon;
    private TextView accountText;
    private ImageView tagIcon;

    @Override
    protected void logState() {
        if (isShowing()) {
            LogUtils.debug(TAG, "is showing");
        } else {
            LogUtils.debug(TAG, "is dismissed");
        }
    }

    /**
     * synchronized so that concurrent first calls build only one instance, bound to the AppUtils
     * context and GuideManager's handler.
     */
    public static synchronized AddSuccessDialog getInstance() {
        if (instance == null) {
            instance = new AddSuccessDialog(AppUtils.getContext(), GuideManager.getHandler());
        }
        return instance;
    }

    private AddSuccessDialog(Context context, Handler handler) {
        super(context, handler);

        // MATCH_PARENT in both directions with FILL gravity makes the dialog cover the whole
        // screen.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.FILL;
    }

    @Override
    protected void onInflate() {
        contentView = LayoutInflater.from(context).inflate(R.layout.activity_add_success, null);
        // Focus in touch mode lets the view receive key events, so the back key reaches the
        // listener below.
        contentView.setFocusableInTouchMode(true);
        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }
                // Returns true for every key, so no key event passes beyond the dialog; only back
                // dismisses it.
                return true;
            }
        });
    }

    @Override
    protected void onRelease() {
        // After this, contentView is null, so bindArguments cannot run again until onInflate
        // recreates the view.
        contentView.setOnKeyListener(null);
        contentView.findViewById(R.id.btn_confirm).setOnClickListener(null);
        contentView = null;
    }

    @Override
    protected void bindArguments(Bundle args) {
        // Null arguments leave the views unbound and set no confirm handler.
        if (args == null) {
            return;
        }

        packageName = args.getString("key_appclone_package_name");
        majorIcon = (ImageView) contentView.findViewById(R.id.app_icon_on_major);
        minorIcon = (ImageView) contentView.findViewById(R.id.app_icon_on_minor);
        accountText = (TextView) contentView.findViewById(R.id.text_multi_account);
        tagIcon = (ImageView) contentView.findViewById(R.id.img_second_tag);
        LogUtils.debug(TAG, "from package " + packageName);

        // A 14 dp size is converted to pixels for the icon, and the same bitmap goes on both image
        // views.
        Bitmap icon = PluginAppUtils.getAppIconBitmap(packageName, AppUtils.dpToPx(CMApplication.getAppContext(), 14.0F));
        majorIcon.setImageBitmap(icon);
        minorIcon.setImageBitmap(icon);

        // judge language type
        Locale locale = AppUtils.getContext().getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // getLanguage returns a code such as "zh" for Chinese locales, which selects the cn tag;
        // every other language gets the en tag.
        if (language.endsWith("zh")) {
            tagIcon.setImageResource(R.drawable.snd_tag_small_cn);
        } else {
            tagIcon.setImageResource(R.drawable.snd_tag_small_en);
        }

        contentView.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
