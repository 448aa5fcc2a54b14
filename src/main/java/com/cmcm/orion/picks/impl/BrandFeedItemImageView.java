/*
 * An image-style brand feed ad item that shows one held ad's text, sends taps on the image to a
 * detail screen or a generic click handler, and reports its impression the first time its window
 * turns visible. The ad data, placement id and extras are fields shared by the click path and the
 * impression path. The getters read the held ad, and the click and impression paths both report to
 * DimenUtil and AdEventTracker. They also notify any registered FeedItemViewListener.
 */
package com.cmcm.orion.picks.impl;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cmcm.orion.adsdk.AdReporter;
import com.cmcm.orion.adsdk.AdResources.AdResourceIds;
import com.cmcm.orion.adsdk.AdResources.AdResourceStrings;
import com.cmcm.orion.picks.api.BrandFeedItemView;
import com.cmcm.orion.picks.click.AdClickHandler;
import com.cmcm.orion.picks.down.DimenUtil;
import com.cmcm.orion.picks.internal.AdEventTracker;
import com.cmcm.orion.picks.internal.loader.AdInfo;
import com.cmcm.orion.utils.NetworkUtils;

import java.util.HashMap;

public class BrandFeedItemImageView extends BrandFeedItemView implements View.OnClickListener {
    private Context context;
    private AdInfo adData;
    private TextView titleText;
    private TextView sponsorText;
    private String placementId;
    /**
     * Set by the first visible-window callback and never cleared in this class, so later
     * visibility changes skip the impression reporting.
     */
    private boolean impressionReported = false;
    private FeedItemViewListener feedItemListener;
    private HashMap<String, String> extras;

    public BrandFeedItemImageView(Context context) {
        this(context, null);
    }

    public BrandFeedItemImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrandFeedItemImageView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    public String getAdName() {
        return adData != null ? adData.getName() : null;
    }

    @Override
    public String getAdTitle() {
        return adData != null ? adData.getTitle() : null;
    }

    @Override
    public String getAdDescription() {
        return adData != null ? adData.getDescription() : null;
    }

    @Override
    public String getAdButtonTxt() {
        return adData != null ? adData.getButtonText() : null;
    }

    @Override
    public String getAdIconUrl() {
        // Image items expose no icon, so this always returns null.
        return null;
    }

    // Hook called after the creative impression has been reported; no-op by default.
    public void onCreativeImpression() {
    }

    @Override
    public void setFeedItemViewListener(FeedItemViewListener listener){
        feedItemListener = listener;
    }

    @Override
    public void onClick(View view) {
        // Clicks from any other view id are ignored entirely, including the listener and tracking
        // calls below.
        if (view.getId() == AdResourceIds.feed_item_image_view) {
            // With a detail URL the item opens the detail activity; without one the click goes to
            // AdClickHandler with an empty extra string.
            if (adData != null && !TextUtils.isEmpty(adData.getDetailUrl())) {

                // FLAG_ACTIVITY_NEW_TASK lets the activity start from a non-Activity context. The
                // data is handed over through a static setter before startActivity, so it is
                // already in place when the activity is created.
                Intent intent = new Intent(context, BrandFeedDetailImageActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BrandFeedDetailImageActivity.setItemData(adData, extras);
                context.startActivity(intent);
                DimenUtil.report("click", adData, placementId, "");
            } else {
                AdClickHandler.handleClick(context, placementId,
                        adData, "", null);
            }

            // Runs after either branch, so the listener and the CLICK event fire for both the
            // detail and the generic click path.
            if (feedItemListener!= null)
                feedItemListener.onClick();

            AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.CLICK;
            AdEventTracker.track(event);
        }
    }

    /**
     * The title takes the trimmed ad title and falls back to the trimmed description; if both are
     * empty, the title view keeps its earlier state. The sponsor line is always shown, as the
     * sponsored string alone or followed by " · " and the trimmed name.
     */
    private void setBrandText(AdInfo ad) {
        String title = ad.getTitle();
        if (TextUtils.isEmpty(title)) {
            String description = ad.getDescription();
            if (!TextUtils.isEmpty(description)) {
                titleText.setVisibility(VISIBLE);
                titleText.setText(description.trim());
            }
        } else {
            titleText.setVisibility(VISIBLE);
            titleText.setText(title.trim());
        }

        String sponsoredName = ad.getName();
        String sponsoredText = context.getString(AdResourceStrings.brand_sponsored_text);
        if (!TextUtils.isEmpty(sponsoredName)) {
            sponsorText.setVisibility(VISIBLE);
            String sponsoredStr = sponsoredText + " \u00b7 " + sponsoredName.trim();
            sponsorText.setText(sponsoredStr);
        } else {
            sponsorText.setVisibility(VISIBLE);
            sponsorText.setText(sponsoredText);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Skips the call when the impression was already reported or the window is not visible.
        if (impressionReported || (visibility != VISIBLE)) {
            return;
        }
        Log.d("BrandFeedItemAd->image:", "to report show");
        if (feedItemListener != null)
            feedItemListener.onShow();
        impressionReported = true;
        DimenUtil.report("view", adData, placementId, "");
        // Third-party impression tracking runs only when the ad's impression URL passes
        // NetworkUtils.isValidUrl.
        if (NetworkUtils.isValidUrl(adData.getImpressionUrl())) {
            AdImpressionTracker.getInstance(AdReporter.getContext(), placementId).trackImpression(adData);
        }

        AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.CREATIVE_IMPRESSION;
        AdEventTracker.track(event);
        // Called last, after the listener, DimenUtil report and tracker event, so subclasses see
        // the impression already recorded.
        onCreativeImpression();
    }

}
