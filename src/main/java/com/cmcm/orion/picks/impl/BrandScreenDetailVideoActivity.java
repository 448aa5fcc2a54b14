/*
 * A full-screen, portrait-only activity that plays a cached video ad, starting muted, above a web
 * page for the ad's click URL, and shows an end card with replay and learn-more controls once
 * playback completes. setData stores the ad, a media path map and a PlaybackTracker in static
 * fields; onCreate finishes if any of them is missing or the tracker has no ad data. The Mp4Viewer
 * calls back into this activity for state changes, progress, system volume changes and errors.
 * Those callbacks fire tracker and AdEventTracker events, update a countdown, and switch between
 * the playing controls and the end card through setControlsVisible. Completion is kept in the
 * tracker, so onStart, onResume and onPause show the end card again instead of resuming a finished
 * video.
 */
package com.cmcm.orion.picks.impl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.orion.adsdk.AdReporter;
import com.cmcm.orion.adsdk.AdResources.AdResourceDrawables;
import com.cmcm.orion.adsdk.AdResources.AdResourceIds;
import com.cmcm.orion.adsdk.AdResources.AdResourceLayouts;
import com.cmcm.orion.adsdk.AdResources.AdResourceStrings;
import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.adsdk.InternalAdError;
import com.cmcm.orion.picks.AdPlaybackListener;
import com.cmcm.orion.picks.down.DimenUtil;
import com.cmcm.orion.picks.impl.player.Mp4Viewer;
import com.cmcm.orion.picks.impl.cache.FrameUrlBuilder;
import com.cmcm.orion.picks.internal.AdEventTracker;
import com.cmcm.orion.picks.internal.AdEventTracker.TrackingEvent;
import com.cmcm.orion.picks.internal.loader.AdInfo;
import com.cmcm.orion.picks.webview.BaseWebView;

import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
public class BrandScreenDetailVideoActivity extends Activity implements OnClickListener,AdPlaybackListener
{
    private BaseWebView webView;
    private Mp4Viewer videoPlayer;
    private ImageButton muteButton;
    private ImageView coverImage,replayButton;
    private RelativeLayout replayLayout;
    private TextView learnMoreText;
    private TextView secondsText;
    /**
     * playerState holds the last state passed to onPlayerStateChanged and is -1 before the first
     * one. Per the code's own comment, 3 means playing and 5 means completed. videoDuration and
     * playPosition are in milliseconds, as the countdown's division by 1000 shows.
     */
    private int playerState = -1, videoDuration, playPosition;
    /**
     * Refers to the running instance from the start of onCreate until finish sets it back to null.
     */
    public static BrandScreenDetailVideoActivity currentActivity = null;
    static AdInfo adData;
    private static HashMap<String, String> mediaPaths; 
    private boolean autoPlay = true;
    AdData vastAd;
    private long lastClickTime = 0;
    /**
     * Starts true to match the zero volume that onCreate sets on the player.
     */
    private boolean muted = true;
    /**
     * Shared by all instances; it holds completion state, play position and mute state across
     * activity restarts.
     */
    static PlaybackTracker tracker;
    private boolean replayed = false;
    
    /**
     * Each quartile flag lets the matching AdEventTracker event fire once per activity instance;
     * replay does not reset them.
     */
    private boolean firstQuartileFired = false;
    private boolean midpointFired = false;
    private boolean thirdQuartileFired = false;
    
    /**
     * Must be called before the activity starts, because onCreate finishes if the ad, the paths or
     * the tracker is null.
     */
    public static void setData(AdInfo adInfo, HashMap<String, String> paths, PlaybackTracker tracker){
        adData = adInfo;
        mediaPaths = paths;
        BrandScreenDetailVideoActivity.tracker = tracker;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ScreenUtils.setupWindow(getWindow());
        super.onCreate(savedInstanceState);
        // Assigned before the null checks; the early finish() calls below clear it again.
        currentActivity = this;

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(AdResourceLayouts.activity_brand_detail_video_s);

        if(adData==null || mediaPaths==null || tracker==null){
            finish();
            return;
        }
        // The tracker's ad data supplies the media size, duration, cover, click URL and button
        // text used below.
        vastAd = tracker.getAdData();
        if( vastAd == null ) {
            finish();
            return;
        }
        VastReceiver.register(this);
        VastReceiver.addListener(this);
        videoPlayer = (Mp4Viewer) findViewById(AdResourceIds.mp4_viewer);
        coverImage = (ImageView) findViewById(AdResourceIds.iv_cover_image);
        webView = (BaseWebView) findViewById(AdResourceIds.brand_news_webview);
        replayLayout = (RelativeLayout) findViewById(AdResourceIds.brand_replay_layout);
        replayButton = (ImageView) findViewById(AdResourceIds.brand_replay_button);
        replayButton.setOnClickListener(this);
        
        secondsText = (TextView) findViewById(AdResourceIds.button_seconds);
        learnMoreText = (TextView) findViewById(AdResourceIds.button_learn_more);
        learnMoreText.setOnClickListener(this);
        findViewById(AdResourceIds.brand_back).setOnClickListener(this);
        muteButton = (ImageButton) findViewById(AdResourceIds.button_mute_unmute);
        muteButton.setOnClickListener(this);
        
        
        if (vastAd != null) {
            // With no size entry the player gets no path and no state or progress listeners, so
            // none of the playback callbacks fire, and error code 403 is reported.
            AdData.AdSize size = vastAd.getAdSize(this);
            if (size != null) {
                String url = FrameUrlBuilder.build(size.getUrl());
                videoPlayer.setVideoPath(url);
                videoPlayer.setDuration((int) vastAd.getDuration());
                // Zero volume on both channels starts playback muted, in line with the initial
                // muted flag.
                videoPlayer.setVolume(0.0f, 0.0f);
                videoPlayer.setMp4StateListener(this);
                videoPlayer.setMp4ProgressListener(this);
            } else {
                PlaybackTracker.reportError(vastAd, 403);
            }
        }
        
        videoPlayer.setOnSystemVolumeChangedListener(this); 
        // On a playback error this reports code 405 through PlaybackTracker, then sends a
        // MEDIA_PLAYBACK_ERROR event with `what` as the message. The cache flags are attached only
        // when the tracker has ad data; otherwise adId stays empty and the map stays null.
        // Returning false tells MediaPlayer the error was not handled.
        videoPlayer.setMp4ErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                PlaybackTracker.reportError(vastAd, 405);
                Const.Event event = Const.Event.MEDIA_PLAYBACK_ERROR;
                InternalAdError adError = InternalAdError.UNKNOWN_ERROR.withMessage(String.valueOf(what));
                String adId = "";
                HashMap<String, String> map = null;
                if(tracker != null && tracker.getAdData() != null){
                    map = new HashMap<String, String>();
                    map.put("xml_cached", tracker.getAdData().isXmlCached()+"");//是否添加了xml缓存结果
                    map.put("video_cached", tracker.getAdData().isVideoCached()+"");//是否添加到了video缓存结果
                    map.put("from_vast_view", "1");
                    AdInfo ai = vastAd.getAdInfo();
                    if(ai != null){
                        adId = ai.getAdId();
                    }
                }
                DimenUtil.report(event, adData,adId, adError==null?0:adError.getErrorCode(), 0, (Map)map);
                AdReporter.report(event, adId, "vav", 0, adError, (Map)map);
                return false;
            }
        });
        
        // The bitmap stored under "key_video_cover_bitmap" is preferred; without it, the cover is
        // loaded from the ad's cover URL. Any failure is only logged, and the cover image keeps
        // what the layout gave it.
        try{
            HashMap<String, String> paths=mediaPaths;
            String bitmapKey = paths.get("key_video_cover_bitmap");
            Bitmap coverBitmap = null;
            if (TextUtils.isEmpty(bitmapKey)) {
                if(vastAd != null){
                    String url = vastAd.getCoverUrl(this);
                    String coverUrl = FrameUrlBuilder.build(url);
                    coverBitmap = ScreenUtils.loadBitmap(coverUrl);
                }
            } else {
                coverBitmap = ScreenUtils.loadBitmap(bitmapKey);
            }
            //设置视频封面图
            if(coverBitmap != null){
                coverImage.setImageBitmap(coverBitmap);
            }
        }
        catch(Throwable e){
            Log.d("ORIONADSDK", "setCoverBitmap: " + e.getMessage());
        }
        
        String mClickUrl = adData.getClickUrl();
        String landPageUrl = vastAd.getClickUrl();
        // The ad's own click URL wins. Only in the fallback to the tracker ad's click URL is
        // CLICK_TRACKING fired immediately, with the current duration and position.
        if (!TextUtils.isEmpty(mClickUrl)) {
            loadWebPage(mClickUrl);
        } else if (!TextUtils.isEmpty(landPageUrl)) {
            loadWebPage(landPageUrl);
            tracker.trackEventWithFlag(PlaybackTracker.TrackingEvent.CLICK_TRACKING, tracker.getDuration(), tracker.getPlayPosition(), false);
         }
    }
    
    private void loadWebPage(String url) {
        // 设置支持javaScript脚本
        webView.getSettings().setJavaScriptEnabled(true);
        // 设置可以支持缩放
        webView.getSettings().setSupportZoom(true);
        // 不显示缩放工具
        webView.getSettings().setBuiltInZoomControls(false);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setDefaultFontSize(16);
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("TAG", "url:" + url);
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    view.loadUrl(url);
                    return false;
                }
                return true;
            }

        });
        webView.loadUrl(url);
    }
    @Override
    protected void onStart()
    {
        super.onStart();
        if( tracker == null ) return;

        // Returning to a video that has already finished goes straight to the end card; the
        // tracker is then marked as showing.
        if (tracker.isCompleted()) {
            showEndCard();
        }
        tracker.setActivityShowing(true);
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        // A finished video is paused and left on the end card. Otherwise, unless it is already
        // playing (state 3), the playing controls come back, the volume listener is re-attached
        // and playback starts.
        if (tracker != null && tracker.isCompleted()) {
            videoPlayer.pause();
            showEndCard();
        } else if (playerState != 3) {
            setControlsVisible(false);
            videoPlayer.setOnSystemVolumeChangedListener(this);
            videoPlayer.start();
        }
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        if (tracker != null && tracker.isCompleted()) {
            showEndCard();
        } else if (playerState != -1 && playerState != 4) {
            autoPlay = false;
            videoPlayer.setOnSystemVolumeChangedListener(null);
            videoPlayer.pause();
        }

    }

    // 状态3为开始播放，状态5为播放完成
    @Override
    public final void onPlayerStateChanged(int state) {
        // At state 3, a tracker position of 0 counts as a fresh START. Any other position fires
        // RESUME and seeks to it, so playback continues where the tracker left off.
        if (state == 3) {
            playPosition = tracker.getPlayPosition();
            if (playPosition == 0) {
                TrackingEvent event = TrackingEvent.START;
                AdEventTracker.track(event);
            } else {
                tracker.trackEvent(PlaybackTracker.TrackingEvent.RESUME, tracker.getDuration(), playPosition);
                videoPlayer.seekTo(playPosition);
            }
        }
        // Completion pins the tracker position to the full duration, pauses and shows the end card
        // before recording COMPLETE.
        if (state == 5) {
            tracker.setPlayPosition(videoDuration);
            videoPlayer.pause();
            showEndCard();
            TrackingEvent event = TrackingEvent.COMPLETE;
            AdEventTracker.track(event);
        }
        // Leaving state 3 for 0, 4, 6, 7 or 8 counts as a pause, except when the position equals
        // the duration. For example, 15000 of 15000 ms is the end, not a pause.
        if (playerState == 3 && (state == 0 || state == 8
                || state == 4 || state == 7 || state == 6)) {
            if (videoDuration != playPosition) {
                tracker.trackEvent(PlaybackTracker.TrackingEvent.PAUSE, tracker.getDuration(), playPosition);
            }
        }
        // Updated last, so the checks above compare against the previous state.
        playerState = state;
    }
    private void showEndCard() {
        // Marks the tracker completed at its full duration, then switches to the end-card
        // controls; it may run again from onStart, onResume and onPause.
        tracker.setCompleted(true, tracker.getDuration(), true);
        setControlsVisible(true);
    }

    /**
     * true shows the end card and false shows the playing controls. Learn-more appears only when
     * the ad has a click URL; it uses the ad's button text, or the string resource when that is
     * empty.
     */
    private void setControlsVisible(boolean showEndCard) {
        if (showEndCard) { // 结束页面：隐藏秒数、静音按钮，展现重播、了解更多按钮和封面图
            secondsText.setVisibility(View.GONE);
            muteButton.setVisibility(View.GONE);
            replayLayout.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(vastAd.getClickUrl())) {
                String learnMore = vastAd.getButtonText();
                if(TextUtils.isEmpty(learnMore)) 
                    learnMore = getString(AdResourceStrings.brand_learn_more_text);
                learnMoreText.setText(learnMore);
                learnMoreText.setVisibility(View.VISIBLE);
            } else {
                learnMoreText.setVisibility(View.GONE);
            }
            coverImage.setVisibility(View.VISIBLE);
        } else { // 播放中页面：展现秒数、静音按钮，隐藏封面图、了解更多和重播按钮
            coverImage.setVisibility(View.GONE);
            secondsText.setVisibility(View.VISIBLE);
            muteButton.setVisibility(View.VISIBLE);
            learnMoreText.setVisibility(View.GONE);
            replayLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Every tick stores the duration and position and copies the position into the tracker. The
     * ratio position/duration (the two /1000 divisions cancel) picks a band. With a duration of
     * 20000 ms, 6000 gives 0.3 (first quartile), 11000 gives 0.55 (midpoint) and 16000 gives 0.8
     * (third quartile); below 0.25 nothing fires. tracker.trackEvent runs on every tick inside a
     * band, while each AdEventTracker event is guarded by its flag.
     */
    @Override
    public final void onProgress(int duration, int currentPosition) {
        videoDuration = duration;
        playPosition = currentPosition;

        tracker.setPlayPosition(currentPosition);
        // 视频正常播放才处理
        if (videoDuration > 0 && currentPosition > 0) {
            // 1/4 is 25%,1/2 is 50%,3/4 is 75%
            float quartile = (currentPosition * 1.0f / 1000) / (videoDuration * 1.0f / 1000);

            if (quartile >= 0.25f && quartile < 0.5f) {
                // first quartile
                tracker.trackEvent(PlaybackTracker.TrackingEvent.FIRSTQUARTILE,
                        videoDuration, currentPosition);
                if( !firstQuartileFired ) {
                    TrackingEvent event = TrackingEvent.FIRST_QUARTILE;
                    AdEventTracker.track(event);
                    firstQuartileFired = true;
                }
            } else if (quartile >= 0.5f && quartile < 0.75f) {
                // midpoint
                tracker.trackEvent(PlaybackTracker.TrackingEvent.MIDPOINT,
                        videoDuration, currentPosition);
                if( !midpointFired ) {
                    TrackingEvent event = TrackingEvent.MIDPOINT;
                    AdEventTracker.track(event);
                    midpointFired = true;
                }
            } else if (quartile >= 0.75f && quartile <= 1.0f) {
                // third quartile
                tracker.trackEvent(PlaybackTracker.TrackingEvent.THIRDQUARTILE,
                        videoDuration, currentPosition);
                if( !thirdQuartileFired ) {
                    TrackingEvent event = TrackingEvent.THIRD_QUARTILE;
                    AdEventTracker.track(event);
                    thirdQuartileFired = true;
                }
            }
        }

        // 更新播放进度
        if (playerState == 3 || playerState == 5) {
            // Progress is reported only while playing or completed.
            tracker.reportProgress(tracker.getDuration(), playPosition);
        }

        if (playerState == 3) {
            // 剩余秒数倒计时
            int countdownCurrentPosition = duration - currentPosition;
            int countdownSecond = countdownCurrentPosition / 1000;
            if (countdownSecond > 0) {
                if (secondsText != null) {
                    secondsText.setText(String.format("%ds", countdownSecond));
                    secondsText.setVisibility(View.VISIBLE);
                }
            } else {
                secondsText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        // Clicks within 200 ms of the last accepted one are dropped.
        long time = System.currentTimeMillis();
        if( time - lastClickTime < 200 ){  
             return;  
        }  
        lastClickTime = time;  
  
        int id = view.getId();
        if (id == AdResourceIds.button_mute_unmute) {
            setMuted(!muted, true);
        } else if (id == AdResourceIds.brand_replay_button) {
             // Replay clears the position and tracker and marks the video not completed. It then
             // restarts the player from stop to start and brings back the playing controls.
             playPosition = 0;
             replayed = true;
             tracker.reset();
             tracker.setCompleted(false, tracker.getDuration(), true);
             videoPlayer.stop();
             videoPlayer.start();
             setControlsVisible(false);
             TrackingEvent event = TrackingEvent.REPLAY;
             AdEventTracker.track(event);
        } else if (id == AdResourceIds.button_learn_more) {
             // Learn-more reports the click at the full duration, hands the click to the tracker
             // with the AdReporter context, records CLICK and then closes the activity.
             tracker.trackEvent(PlaybackTracker.TrackingEvent.CLICK_TRACKING, tracker.getDuration(), tracker.getDuration());
             tracker.handleClick(AdReporter.getContext());
             TrackingEvent event = TrackingEvent.CLICK;
             AdEventTracker.track(event);
             finish();
        } else if(id== AdResourceIds.brand_back){
             finish();
        }
    }
    
    @Override
    public final void onSystemVolumeChanged() { //系统音量发生改变回调
        float volume = ScreenUtils.getVolume(this);
        boolean isMuted = volume == 0;
        boolean notify = muted ? volume != 0 : volume == 0;
        setMuted(isMuted, notify);
    }

    /**
     * When unmuting, the player volume is the share of the maximum system volume: 5 of 15 gives
     * about 0.33 on both channels. The events fire only when notify is true, which the mute button
     * always passes.
     */
    private void setMuted(boolean muted, boolean notify) {
        this.muted = muted;
        muteButton.setImageResource(muted ? AdResourceDrawables.brand_volume_off
                : AdResourceDrawables.brand_volume_on);
        tracker.setMuted(muted);
        if (muted) {
            videoPlayer.setVolume(0.0f, 0.0f);
            if (notify) {
                tracker.trackEvent(PlaybackTracker.TrackingEvent.MUTE, tracker.getDuration(), playPosition);
                TrackingEvent event = TrackingEvent.MUTE;
                AdEventTracker.track(event);
            }
        } else {
            float volume = (float) ScreenUtils.getVolume(this)/ScreenUtils.getMaxVolume(this);
            videoPlayer.setVolume(volume, volume);
            if (notify) {
                tracker.trackEvent(PlaybackTracker.TrackingEvent.UNMUTE, tracker.getDuration(), playPosition);
                TrackingEvent event = TrackingEvent.UNMUTE;
                AdEventTracker.track(event);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back in landscape requests portrait first; the key is still passed on to the default
            // handling.
            if (ScreenUtils.isLandscape(this))
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
          } 
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void finish() {
        // After super.finish the tracker is told the activity is gone, the player is stopped and
        // released with its volume listener removed, and currentActivity is cleared. videoPlayer
        // is null after an early exit from onCreate, so it is checked.
        super.finish();
        if( tracker != null ) {
            tracker.setActivityShowing(false);
        }
        if( videoPlayer != null ) {
            videoPlayer.stop();
            videoPlayer.release();
            videoPlayer.setOnSystemVolumeChangedListener(null);
        }
        currentActivity = null;
    }

    @Override
    public void onScreenOff(Intent intent)
    {
        finish();
    }

    @Override
    public void onScreenOn(Intent intent)
    {

    }

    @Override
    public void onUserPresent(Intent intent)
    {

    }

    @Override
    public void onCloseSystemDialogs(Intent intent)
    {
        String reason = intent.getStringExtra("reason");
        // Only the home-key reason closes the activity; any other reason leaves it open.
        if ("homekey".equals(reason))
        {
            finish();
        }
    }
    
    @Override
    protected void onDestroy() {
        // Destroys the web view, releases and drops the player if it is still held, and stops
        // listening to VastReceiver.
        super.onDestroy();
        // stop webView
        if (webView != null)
        {
            webView.destroy();
        }
        
        if (videoPlayer != null) {
             videoPlayer.release();
             videoPlayer=null;
        }
        VastReceiver.removeListener(this);
        VastReceiver.unregister(this);
    }
}
