/*
 * Shows one ad inside a RelativeLayout: setAd takes a native ad plus an optional view, builds an
 * ImageView that loads the ad's image URL when no view is given, and showView swaps that view in
 * as the only child, stretched to fill and centered.
 */
package com.cmcm.adsdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cmcm.ad.base.NativeAd;

/**
 * 展示广告视图的view容器，自动填充。
 * <p/>
 * 调用CMMediaView.setAd, 传入广告和控件自己的视图；视图为空时显示广告大图。
 */
public class CMMediaView extends RelativeLayout {

    /**
     * Hash of the ad last shown, -1 until setAd first accepts an ad; each later ad is compared
     * against it, so repeating the same ad leaves the current child untouched.
     */
    private int adHash = -1;

    public CMMediaView(Context context) {
        super(context);
    }

    public CMMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CMMediaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置广告，同一个广告不会重复设置
     */
    public void setAd(final NativeAd ad, View titleView) {

        if (ad != null && adHash != ad.hashCode()) {
            adHash = ad.hashCode();
            if (titleView == null) {
                titleView = createImageView(ad);
            }
            if (titleView != null) showView(titleView);
        }
    }
    private View createImageView(NativeAd ad) {
        ImageView iv = new ImageView(getContext());
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        ImageLoader.load(iv, ad.getImageUrl());

        return iv;
    }
    /**
     * 将视图居中铺满显示出来
     */
    private void showView(View titleView) {

        if (titleView != null) {
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            titleView.setLayoutParams(lp);
            titleView.setVisibility(View.VISIBLE);

            // Clearing first keeps a single child, so a new ad replaces the old view instead of
            // stacking on it.
            removeAllViews();
            addView(titleView);
        }

    }
}
