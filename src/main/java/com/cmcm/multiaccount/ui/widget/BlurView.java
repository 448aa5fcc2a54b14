package com.cmcm.multiaccount.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.PluginAppUtils;

/**
 * Background of the splash and of the account window: while started, the blurred icon of the
 * package, or the default linear gradient when asked for it or when no package is set.
 */
public class BlurView extends FrameLayout {
    /**
     * The icon is shrunk to this many pixels a side and stretched back with filtering, which
     * blurs it.
     */
    private static final int BLUR_SIZE = 8;

    private String packageName;
    private boolean defaultLinearLayout;
    private boolean blurring;
    private Bitmap blurBitmap;

    public BlurView(Context context) {
        this(context, null);
    }

    public BlurView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateBackground();
    }

    public void startBlur() {
        blurring = true;
        updateBackground();
    }

    /**
     * Drops the blurred picture; the default gradient shows until the next start.
     */
    public void stopBlur() {
        blurring = false;
        updateBackground();
    }

    public void setDefaultLinearLayout(boolean useDefault) {
        defaultLinearLayout = useDefault;
        updateBackground();
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
        updateBackground();
    }

    private void updateBackground() {
        Bitmap oldBitmap = blurBitmap;
        blurBitmap = null;
        if (blurring && !defaultLinearLayout && packageName != null) {
            Bitmap icon = AppUtils.drawableToBitmap(PluginAppUtils.getPackageIcon(packageName));
            blurBitmap = Bitmap.createScaledBitmap(icon, BLUR_SIZE, BLUR_SIZE, true);
            if (icon != blurBitmap) {
                icon.recycle();
            }
            BitmapDrawable blurred = new BitmapDrawable(getResources(), blurBitmap);
            blurred.setFilterBitmap(true);
            setBackground(blurred);
        } else {
            setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    getResources().getColor(R.color.blur_default_top),
                    getResources().getColor(R.color.blur_default_bottom)}));
        }
        if (oldBitmap != null) {
            oldBitmap.recycle();
        }
    }
}
