/*
 * An image-based brand screen card that reports one impression once the view is actually on
 * screen, and routes taps to BrandScreenDetailImageActivity or to the click-through URL.
 * onWindowVisibilityChanged posts visibilityChecker, which polls each second until
 * DimenUtil.isViewVisible is true and then calls reportShow. onClick drops taps within 200 ms of
 * the last accepted tap, and passes image taps to handleClick only when externalOpenLandingPage is
 * false. The mute, skip, replay, learn-more, countdown and auto-replay setters are no-ops, and
 * several getters return null or 0.
 */
package com.cmcm.orion.picks.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cmcm.orion.adsdk.AdResources.AdResourceIds;
import com.cmcm.orion.adsdk.AdResources.AdResourceStrings;
import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.picks.AdPlaybackListener;
import com.cmcm.orion.picks.api.AdModel;
import com.cmcm.orion.picks.api.BrandScreenCardView;
import com.cmcm.orion.picks.click.AdClickHandler;
import com.cmcm.orion.picks.down.DimenUtil;
import com.cmcm.orion.picks.internal.AdEventTracker;
import com.cmcm.orion.picks.internal.MarketContext;
import com.cmcm.orion.picks.internal.loader.AdInfo;
import com.cmcm.orion.picks.webview.PicksBrowser;
import com.cmcm.orion.utils.LogUtil;
import com.cmcm.orion.utils.NetworkUtils;
import com.cmcm.orion.utils.internal.ApkDownloadHelper;

import java.util.HashMap;

public class BrandScreenCardImageView extends BrandScreenCardView implements
		View.OnClickListener {

	private Context context;

	private ScreenCardViewListener screenCardListener;

	AdInfo ad;

	private HashMap<String, String> extras;

	private AdModel adApi;

	private TextView sponsoredView, countDownView;

	private String slotId;

	/**
	 * Created in the constructor; visibilityChecker is posted to and removed from it.
	 */
	private Handler handler;

	/**
	 * Ensures reportShow sends its reports only once per view instance.
	 */
	private boolean showReported;

	private boolean sponsoredVisible = true;

	/**
	 * Selects the detail-page branch in handleClick. The landing-URL branch runs only when this is
	 * false and openLandingFallback is true.
	 */
	private boolean openDetailPage = true;

	private boolean openLandingFallback = true;

    /**
     * When true, handleClick still reports the click but starts no activity or URL. onClick also
     * ignores taps entirely.
     */
    private boolean externalOpenLandingPage = false;

    /**
     * Time of the last accepted tap; 0 at first, so the first tap always passes the debounce.
     */
    private long lastClickTime = 0;

    public BrandScreenCardImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		// A Handler built with no argument binds to the Looper of the constructing thread, so the
		// view must be created on a Looper thread such as the main thread.
		handler = new Handler();
	}

	public BrandScreenCardImageView(Context context) {
		this(context, null);
	}

	public BrandScreenCardImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	public String getAdName() {
		return ad != null ? ad.getAdName() : null;
	}

	@Override
	public String getAdTitle() {
		// Falls back to the video_title_text string resource when the ad or its title is null or
		// empty.
		String def = getResources().getString(
				AdResourceStrings.video_title_text);
		String ret = null;
		if (ad != null && (ret = ad.getTitle()) != null && !TextUtils.isEmpty(ret)) {
			return ret;
		}
		return def;
	}

	@Override
	public String getAdDescription() {
		// Uses the same title resource as its fallback, not a separate description string.
		String def = getResources().getString(
				AdResourceStrings.video_title_text);
		String ret = null;
		if (ad != null && (ret = ad.getDescription()) != null && !TextUtils.isEmpty(ret)) {
			return ret;
		}
		return def;
	}

	@Override
	public String getAdButtonTxt() {
		return ad != null ? ad.getButtonText() : null;
	}

	@Override
	public String getAdIconUrl() {
		return null;
	}

	@Override
	public String getBackgroundImageUrl() {
		return ad != null ? ad.getBackgroundImageUrl() : null;
	}

	@Override
	public Bitmap getBackgroundImageBitMap() {
		return null;
	}

	@Override
	public int getMtType() {
		return ad != null ? ad.getMtType() : 0;
	}

	@Override
	public String getLandingUrl() {
		// Prefers the landing URL and uses the click-through URL when the landing URL is empty;
		// returns null with no ad.
		String result = null;
		if (ad != null) {
			result = ad.getLandingUrl();
			String url = ad.getClickThroughUrl();
			result = TextUtils.isEmpty(result) ? url : result;
		}
		return result;
	}

	@Override
	public AdModel getAd() {
		return adApi;
	}

	@Override
	public long getVideoSize() {
		return 0;
	}

	@Override
	public long getVideoDuration() {
		return 0;
	}

	@Override
	public void setVerticalCardLearnMoreVisibility(boolean visible) {
	}

	@Override
	public void setScreenCardViewListener(ScreenCardViewListener listener) {
		this.screenCardListener = listener;
	}

	@Override
	public void onClick(View v) {
		// A tap 150 ms after the last accepted one is dropped, and lastClickTime is not moved, so
		// a burst of quick taps counts once.
		long clickTime = System.currentTimeMillis() - lastClickTime;
		if (clickTime < 200)
			return;
		lastClickTime = System.currentTimeMillis();

        if (!externalOpenLandingPage) {
            int id = v.getId();
            if (id == AdResourceIds.feed_item_image_view) {
                handleClick();
            }
        }
	}

    @Override
    public void setExternalOpenLandingPage(boolean value) {
        externalOpenLandingPage = value;
    }

	/**
	 * 处理点击逻辑：优先打开详情页，否则打开点击地址
	 */
	private void handleClick() {
		boolean jumpDetail = false;

		// The listener hears the click before any report or navigation.
		if (screenCardListener != null) {
			screenCardListener.onClick();
		}

		// Both branches send the same three click reports; setting jumpDetail here keeps the
		// fallback from reporting a second time.
		if (openDetailPage) {
			DimenUtil.reportAction("click", ad, slotId, "");
			AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.CLICK;
			AdEventTracker.track(event);
			adApi.reportEvent(Const.Event.CLICKED);

			if (!externalOpenLandingPage) {
				Intent intent = new Intent(context,
						BrandScreenDetailImageActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				BrandScreenDetailImageActivity.setData(ad, extras);
				context.startActivity(intent);
			}
			jumpDetail = true;
		}

		if (!jumpDetail && openLandingFallback) {
			DimenUtil.reportAction("click", ad, slotId, "");
			AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.CLICK;
			AdEventTracker.track(event);
			adApi.reportEvent(Const.Event.CLICKED);

			if (!externalOpenLandingPage) {
				String clickThroughUrl = ad.getClickThroughUrl();

				final MarketContext marketContext = new MarketContext(
						getContext());
				// The URL is trimmed before the NetworkUtils check. URLs that NetworkUtils says
				// can open directly go straight out. Otherwise an .apk URL on an ad with mtType 8
				// goes through a download confirmation, and anything else opens in PicksBrowser.
				String url = clickThroughUrl.trim();
				LogUtil.log("ORIONADSDK", "vast:click through url =" + url);
				if (NetworkUtils.canOpenDirectly(url)) {
					NetworkUtils.openDirectly(url, marketContext);
				} else {
					jumpDetail = ad != null && ad.getMtType() == 8
							&& url.endsWith(".apk");
					if (jumpDetail) {
						ApkDownloadHelper.confirmDownload(marketContext,
								new AdPlaybackListener() {
									@Override
									public void onConfirmed() {
										// The app name is set from the title before AdClickHandler
										// runs; cancelling does nothing.
										ad.setAppName(ad.getTitle());
										AdClickHandler.handleClick(
												marketContext,
												BrandScreenCardImageView.this.ad
														.getSlotId(),
												BrandScreenCardImageView.this.ad,
												"", "vast_click");
									}

									@Override
									public void onCancelled() {
									}
								});
					} else {
						PicksBrowser.open(marketContext, url);
					}
				}
			}
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (handler != null) {
			// Existing callbacks are removed first so at most one checker is pending; it is
			// reposted each time the window becomes visible.
			handler.removeCallbacks(visibilityChecker);
			if (visibility == View.VISIBLE) {
				handler.post(visibilityChecker);
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms until the view is visible, then reports once and stops.
	 */
	private Runnable visibilityChecker = new Runnable() {
		@Override
		public void run() {
			if (handler != null) {
				if (DimenUtil.isViewVisible(getContext(), BrandScreenCardImageView.this)) {
					reportShow();
					handler.removeCallbacks(this);
				} else {
					handler.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Calls the listener's onProgress(0), then reports the view and stat only when ad is set, and
	 * always tracks the impression and SHOW_SUCCESS.
	 */
	protected final void reportShow() {
		if (!showReported) {
			Log.d("BrandFeedItemAd->image:", "to report show");
			if (screenCardListener != null) {
				screenCardListener.onProgress(0);
			}
			showReported = true;
			if (ad != null) {
				DimenUtil.reportAction("view", ad, slotId, "");
				AdStatReporter.getInstance(getContext(), ad.getSlotId()).report(ad);
			}
			// BURRY_POINT
			AdEventTracker.TrackingEvent event = AdEventTracker.TrackingEvent.CREATIVE_IMPRESSION;
			AdEventTracker.track(event);

			adApi.reportEvent(Const.Event.SHOW_SUCCESS);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cmcm.orion.picks.api.BrandScreenCardView#setShowMuteButton(boolean)
	 */
	@Override
	public void setShowMuteButton(boolean show) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cmcm.orion.picks.api.BrandScreenCardView#setShowSkipButton(boolean)
	 */
	@Override
	public void setShowSkipButton(boolean show) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cmcm.orion.picks.api.BrandScreenCardView#setShowCountDownView(boolean
	 * )
	 */
	@Override
	public void setShowCountDownView(boolean show) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cmcm.orion.picks.api.BrandScreenCardView#setShowReplayButton(boolean
	 * )
	 */
	@Override
	public void setShowReplayButton(boolean show) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cmcm.orion.picks.api.BrandScreenCardView#setShowLearnMoreButton
	 * (boolean)
	 */
	@Override
	public void setShowLearnMoreButton(boolean show) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cmcm.orion.picks.api.BrandScreenCardView#setShowSponsoredView(boolean
	 * )
	 */
	@Override
	public void setShowSponsoredView(boolean visible) {
		// A true value reapplies the view's current visibility, so it never turns a GONE view back
		// on; only false changes it.
		sponsoredVisible = visible;

		View sponsoredView = this.sponsoredView;
		boolean visible_ = sponsoredVisible;
		if (sponsoredView != null) {
			final int visibility = sponsoredView.getVisibility();
			if (visible_) {
				sponsoredView.setVisibility(visibility);
			} else {
				sponsoredView.setVisibility(View.GONE);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cmcm.orion.picks.api.BrandScreenCardView#setAutoReplay(boolean)
	 */
	@Override
	public void setAutoReplay(boolean replay) {

	}

	@Override
	public void setClickNotToFull(boolean notToFull) {

	}

	@Override
	public View getSkipView() {
		return null;
	}

	@Override
	public View getCountDownView() {
		return countDownView;
	}

	@Override
	public View getMuteView() {
		return null;
	}

	@Override
	public View getReplayView() {
		return null;
	}

	@Override
	public View getLearnMoreView() {
		return null;
	}

	@Override
	public View getSponsoredView() {
		return sponsoredView;
	}

}
