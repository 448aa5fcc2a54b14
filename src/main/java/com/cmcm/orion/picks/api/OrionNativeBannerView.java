/*
 * Banner ad container that stores a position id, one of two fixed sizes and a listener, and has a
 * private helper that reports an ad's status through ThreadUtil.execute.
 */
package com.cmcm.orion.picks.api;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.cmcm.orion.adsdk.AdStatus;
import com.cmcm.orion.picks.down.DimenUtil;
import com.cmcm.orion.picks.internal.loader.AdInfo;
import com.cmcm.orion.utils.ThreadUtil;

public class OrionNativeBannerView extends RelativeLayout {

    private Context context;
    private String posId;
    private NativeBannerViewSize bannerViewSize ;
    private NativeBannerListener listener;
    private boolean shown;


    public OrionNativeBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shown = false;
        this.context = context;
    }

    public OrionNativeBannerView(Context context) {
        this(context, null);
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }


    public void setBannerViewSize(NativeBannerViewSize viewSize) {
        this.bannerViewSize = viewSize;
    }

    public void setNativeBannerAdListener(NativeBannerListener listener) {
        this.listener = listener;
    }

    public enum NativeBannerViewSize {
        BANNER_320_50,
        BANNER_300_250
    }

    public interface NativeBannerListener {

    }


    /**
     * Despite the name, the report sends AdStatus.ABANDON (mValue 1) for the ad's id; adInfo is
     * final so the anonymous Runnable can capture it, and a null adInfo would fail inside the task
     * rather than here.
     */
    private void setAdShown(final AdInfo adInfo) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                DimenUtil.reportAdStatus(adInfo.getAdId(), adInfo, AdStatus.ABANDON);
            }
        });
    }
}
