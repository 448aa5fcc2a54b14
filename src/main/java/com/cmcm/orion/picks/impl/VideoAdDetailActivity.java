/*
 * Shows a full-screen end card for a video ad with title, icon, cover, download count and
 * call-to-action, plus replay and close. launch stores the PlaybackTracker and optional bitmaps in
 * static fields, because the Intent carries no extras, then starts the activity; onCreate finishes
 * at once if no tracker was stored. onResume fills the views from the tracker, preferring the
 * passed bitmaps. A click either restarts playback, closes, or hands the click to the tracker and
 * sends click tracking.
 */
package com.cmcm.orion.picks.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.orion.adsdk.AdResources;
import com.cmcm.orion.picks.impl.cache.FrameUrlBuilder;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.Random;

public class VideoAdDetailActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Weak so this screen does not keep the caller's bitmaps alive; onResume falls back when they
	 * are null or collected.
	 */
	private static WeakReference<Bitmap> coverBitmapRef;
	private static WeakReference<Bitmap> iconBitmapRef;
	
	/**
	 * Written by launch and read by the next instance; a later launch overwrites it for any
	 * instance still open.
	 */
	private static PlaybackTracker adData;
	
	private ImageView replayView;
	private ImageView closeView;
	private TextView titleView;
	private ImageView iconView;
	private ImageView coverView;
	private TextView downloadNumView;
	private Button ctaButton;
	
	public static boolean launch(Context context, PlaybackTracker sp,
			Bitmap coverBitmap, Bitmap iconBitmap) {
		if (context == null || sp == null) {
			return false;
		}

		VideoAdDetailActivity.adData = sp;
		
		if (coverBitmap != null) {
			coverBitmapRef = new WeakReference<Bitmap>(coverBitmap);
		} else {
			coverBitmapRef = null;
		}
		
		if (iconBitmap != null) {
			iconBitmapRef = new WeakReference<Bitmap>(iconBitmap);
		} else {
			iconBitmapRef = null;
		}
		
		final Intent intent = new Intent(context, VideoAdDetailActivity.class);
		// NEW_TASK lets launch start the activity from a context that is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(AdResources.AdResourceLayouts.cm_activity_video_detail);
		
		// Happens when the activity is created without a launch call in the current process.
		if (adData == null) {
			finish();
			return;
		}
		
		replayView = (ImageView) findViewById(AdResources.AdResourceIds.iv_replay);
		closeView = (ImageView) findViewById(AdResources.AdResourceIds.iv_close);
		titleView = (TextView) findViewById(AdResources.AdResourceIds.tv_title);
		iconView = (ImageView) findViewById(AdResources.AdResourceIds.iv_icon);
		coverView = (ImageView) findViewById(AdResources.AdResourceIds.iv_cover_image);
		downloadNumView = (TextView) findViewById(AdResources.AdResourceIds.tv_download_num);
		ctaButton = (Button) findViewById(AdResources.AdResourceIds.btn_calltoaction);
		
		replayView.setOnClickListener(this);
		closeView.setOnClickListener(this);
		ctaButton.setOnClickListener(this);
		coverView.setOnClickListener(this);
		
		if (adData.getTrackingData() != null) {
			dispatchEvent(PlaybackTracker.TrackingEvent.CREATE_VIEW);
		}
	}
	
	private static void dispatchEvent(PlaybackTracker.TrackingEvent e) {
		if (adData != null) {
			adData.sendTracking(e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (adData == null || adData.getAdData() == null) {
			return;
		}
		
		Bitmap coverBitmap = null;
		
		if (coverBitmapRef != null && coverBitmapRef.get() != null) {
			coverView.setImageBitmap(coverBitmapRef.get());
			coverBitmap = coverBitmapRef.get();
		} else {
			Bitmap _cover = ScreenUtils.loadBitmap(FrameUrlBuilder.build(adData.getAdData().getCoverUrl(this)));
			if (_cover != null) {
				coverView.setImageBitmap(_cover);
				coverBitmap = _cover;
			}
		}
		
		titleView.setText(adData.getAdData().getTitle());
		
		if (iconBitmapRef != null && iconBitmapRef.get() != null) {
			iconView.setImageBitmap(iconBitmapRef.get());
		} else if (coverBitmap != null) {
			iconView.setImageBitmap(coverBitmap);
		}
		
		String downloadNum = adData.getDownloadNum();
		if (TextUtils.isEmpty(downloadNum)) {
			// No download count available: show a random one and remember it
			int max = 9999999;
	        int min = 1000000;
	        Random rand = new Random();
	        int dNum = rand.nextInt(max) + min;
	        // Grouping follows the default locale: 2345678 gives (2,345,678) in an English locale.
	        downloadNum = "(" + NumberFormat.getInstance().format(dNum) + ")";
	        // Stored on the tracker so later resumes show the same number instead of a new one.
	        adData.setDownloadNum(downloadNum);
		}
		downloadNumView.setText(downloadNum);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == AdResources.AdResourceIds.iv_replay) {
			// The audible setting is read before reset() and reapplied after it, so the replay
			// starts with the sound setting the tracker held.
			Boolean isAudible = adData.isAudible();
			adData.reset();
			adData.setAudible(isAudible.booleanValue());
			IncentiveVideoPlayActivity.start(this, adData);
			finish();
		} else if (id == AdResources.AdResourceIds.iv_close) {
			finish();
		} else if (id == AdResources.AdResourceIds.btn_calltoaction
				|| id == AdResources.AdResourceIds.iv_cover_image) {
			// Both the button and the cover count as an ad click; the tracker handles the click
			// before click tracking is sent.
			adData.handleClick(this);
			dispatchEvent(PlaybackTracker.TrackingEvent.CLICK_TRACKING);
		}
	}
}
