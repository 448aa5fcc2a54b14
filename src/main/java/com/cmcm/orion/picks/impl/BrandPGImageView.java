/*
 * Shows an image ad described by an AdInfo, exposing its text through getters and opening the ad
 * through AdClickHandler when the image is tapped. Impression reporting is guarded by
 * showReported, so it runs at most once per view instance, on the first time the window becomes
 * visible.
 */
package com.cmcm.orion.picks.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.cmcm.orion.adsdk.AdResources;
import com.cmcm.orion.adsdk.AdStatus;
import com.cmcm.orion.picks.api.BrandPGView;
import com.cmcm.orion.picks.click.AdClickHandler;
import com.cmcm.orion.picks.down.DimenUtil;
import com.cmcm.orion.picks.internal.AdEventTracker;
import com.cmcm.orion.picks.internal.loader.AdInfo;
import com.cmcm.orion.utils.ThreadUtil;

public class BrandPGImageView extends BrandPGView implements View.OnClickListener {
    private Context context;

    private PGViewListener feedItemListener;

    private AdInfo adInfo;
    private String placementId;
    private boolean showReported;


    public BrandPGImageView(Context context) {
        this(context,null);
    }

    public BrandPGImageView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public BrandPGImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    public int getAppShowType() {
        // Returns 0 when no ad is set.
        return null != adInfo ? adInfo.getAppShowType() : 0;
    }

    @Override
    public String getAdName() {
        return adInfo != null ? adInfo.getName() : null;
    }

    @Override
    public String getAdTitle() {
        return adInfo != null ? adInfo.getTitle() : null;
    }

    @Override
    public String getAdDescription() {
        return adInfo != null ? adInfo.getDescription() : null;
    }

    @Override
    public String getAdButtonTxt() {
        return adInfo != null ? adInfo.getButtonText() : null;
    }

    @Override
    public String getAdIconUrl() {
        // No icon URL is offered; this always returns null.
        return null;
    }

    @Override
    public void setFeedItemViewListener(PGViewListener listener) {
        this.feedItemListener = listener;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the view with the feed image id reacts; the click is handled first, then the
        // listener is told and the CLICK event tracked.
        if(id == AdResources.id.feed_item_image_view){
            AdClickHandler.handleClick(context, placementId, adInfo, "", null);
            if(feedItemListener != null){
                feedItemListener.onClick();
            }
            AdEventTracker.TrackingEvent trackingEvent = AdEventTracker.TrackingEvent.CLICK;
            AdEventTracker.track(trackingEvent);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Checked before visibility, so after the first show later changes do nothing.
        if(showReported){
            return;
        }

        if(visibility == View.VISIBLE){
            Log.d("BrandPGImageView", "to report show");
            if(feedItemListener != null){
                feedItemListener.onShow();
            }
            // Set before the background task starts, so a second visible callback cannot report
            // the show again.
            showReported = true;
            ThreadUtil.runInBackground(new Runnable() {
                @Override
                public void run() {
                    // Stats use placementId, while the status update uses the ad's own posId; both
                    // run off the UI thread.
                    DimenUtil.reportStats("view", adInfo, placementId, "");
                    // Ads of type 1 are marked ABANDON once they have been shown.
                    if(null != adInfo && adInfo.getAdType() == 1){
                        DimenUtil.updateStatus(adInfo.getPosId(), adInfo, AdStatus.ABANDON);
                    }
                }
            });
            AdEventTracker.TrackingEvent trackingEvent = AdEventTracker.TrackingEvent.CREATIVE_IMPRESSION;
            AdEventTracker.track(trackingEvent);
        }
    }
}
