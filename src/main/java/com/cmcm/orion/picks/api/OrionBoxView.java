/*
 * Gift-box ad view that, when its window becomes visible and the box has not been clicked, shakes
 * the box image and may show a tips popup under anchorView. A Handler runnable ticks once a
 * second, builds the popup on the third tick and hides it after tipsShowingTime more, while
 * PrefsStore keeps the last tips time and text. Going invisible or any click ends the shake, drops
 * pending ticks and dismisses the popup.
 */
package com.cmcm.orion.picks.api;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.orion.adsdk.R;
import com.cmcm.orion.picks.down.DimenUtil;
import com.cmcm.orion.picks.impl.TipsPopupWindow;
import com.cmcm.orion.picks.internal.loader.PrefsStore;

public class OrionBoxView extends RelativeLayout implements
        View.OnClickListener {

    /**
     * Created once on the first eligible visibility change and reused; removeTipsCallbacks cancels
     * its pending posts.
     */
    private Runnable tipsRunnable;
    Context context;
    OrionBoxAd.BoxListener listener;
    /**
     * prefs, handler and anchorView are not assigned in this class and must be set before the
     * window becomes visible: prefs is read without a null check, a null handler skips the tips,
     * and a null anchorView skips only the popup.
     */
    PrefsStore prefs;
    Handler handler;
    View anchorView;
    /**
     * Set by any click and never cleared here, so after a click later visibility changes neither
     * shake the box nor start tips.
     */
    private boolean clicked = false;
    private boolean listenerNotified = false;
    private boolean windowVisible = false;
    private boolean shakeDisabled = false;
    int tipsMaxWidth;
    int tipsMinWidth;
    TextView tipsView;
    TipsPopupWindow tipsPopup;
    int tipsBackground;
    int tipsTextSize;
    int tipsOffsetX;
    int tipsOffsetY;
    /**
     * Never reset here, so the equality test against 3 can succeed only once per instance.
     */
    int showCount;
    ValueAnimator shakeAnimator;
    String tipsContent;
    private int tipsShowIntervalTime;
    int tipsShowingTime;
    private boolean showTips;
    int tipsTextColor;

    protected OrionBoxView(Context context) {
        super(context);
        this.context = context;
    }

    private long getLastShowTime() {
        return prefs.get("key_gift_box_tips_last_show_time", 0L);
    }

    private String getlastTipsContent() {
        return prefs.get("key_gift_box_tips_last_show_content", "");
    }

    /**
     * Tips need the flag on, non-empty text, and either new text or tipsShowIntervalTime hours
     * since the last show. The long literal makes the product long, so 24 hours becomes 86,400,000
     * ms without int overflow.
     */
    final boolean canShowTips() {
        return showTips &&
                !TextUtils.isEmpty(tipsContent) &&
                (!getlastTipsContent().equals(tipsContent) || System.currentTimeMillis()
                        - getLastShowTime() >= tipsShowIntervalTime * 3600000L);

    }

    public void setTipsShowingTime(int tipsShowingTime) {
        this.tipsShowingTime = tipsShowingTime;
    }

    public void setTipsShowIntervalTime(int tipsShowIntervalTime) {
        this.tipsShowIntervalTime = tipsShowIntervalTime;
    }

    public void removeTipsCallbacks() {
        if (handler != null && tipsRunnable != null) {
            handler.removeCallbacks(tipsRunnable);
        }
    }

    public void setmTipsContent(String mTipsContent) {
        this.tipsContent = mTipsContent;
    }

    public void setShowTips(boolean showTips) {
        this.showTips = showTips;
    }

    @Override
    public void onClick(View v) {
        // 32765 is the id the shake rotates and 32764 the id given to the tips TextView; other ids
        // reach no listener method.
        removeTipsCallbacks();
        hideTipsPopup();
        int vid = v.getId();
        if (null != listener) {
            if (32765 == vid) {
                listener.onBoxClick();
            } else if (32764 == vid) {
                listener.onTipsClick();
            }
        }
        clicked = true;
    }

    public void setTipsBackground(int tipsBackground) {
        this.tipsBackground = tipsBackground;
    }

    public void setTipsTextSize(int tipsTextSize) {
        this.tipsTextSize = tipsTextSize;
    }

    public void setTipsTextColor(int tipsTextColor) {
        this.tipsTextColor = tipsTextColor;
    }


    public void setTipsOffset(int offsetX, int offsetY) {
        this.tipsOffsetX = offsetX;
        this.tipsOffsetY = offsetY;
    }

    public void setTipsMaxWidth(int maxWidth) {
        // Clamped so the max never drops below tipsMinWidth as it stands at call time; both are in
        // dp and converted when the popup is built.
        this.tipsMaxWidth = Math.max(maxWidth, tipsMinWidth);
    }

    final void hideTipsPopup() {
        if (tipsPopup != null && tipsPopup.isShowing()) {
            tipsPopup.dismissTips();
        }
    }

    /**
     * ValueAnimator exists from API 11. end() jumps to the final value and fires onAnimationEnd,
     * which resets the rotation to 0, before cancel().
     */
    private void cancelAnimation() {
        if (Build.VERSION.SDK_INT >= 11 && shakeAnimator != null) {
            shakeAnimator.end();
            shakeAnimator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        windowVisible = visibility == View.VISIBLE;
        if (!windowVisible) {
            cancelAnimation();
            removeTipsCallbacks();
            hideTipsPopup();
            return;
        }

        // listenerNotified limits onShow to the first visible change of this instance.
        if (listener != null && !listenerNotified) {
            listenerNotified = true;
            listener.onShow();
        }

        if (clicked == false) {

            if (!shakeDisabled && Build.VERSION.SDK_INT >= 11) {
                // Rotation keyframes in degrees; each 85 ms cycle repeats 6 more times, about 595
                // ms in all.
                shakeAnimator = ValueAnimator.ofInt(0, -4, 0, 4, 0);
                shakeAnimator.setDuration(85);
                shakeAnimator.setRepeatMode(-1);
                shakeAnimator.setRepeatCount(6);
                shakeAnimator.setInterpolator(new DecelerateInterpolator());
                shakeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int rotation = (Integer) animation.getAnimatedValue();
                        View image = findViewById(32765);
                        if (image != null) {
                            image.setRotation(rotation);
                        }
                    }
                });
                shakeAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        View image = findViewById(32765);
                        if (image != null) {
                            image.setRotation(0);
                        }
                    }
                });
                shakeAnimator.start();
            }

            // The first tick is posted 1 second out and each tick reposts itself, so the popup
            // appears about 3 seconds after the window becomes visible.
            if (canShowTips()) {
                if (tipsRunnable == null) {
                    tipsRunnable = new Runnable() {
                        @Override
                        public void run() {
                            showCount++;
                            if (showCount == 3 && canShowTips()) {
                                if (anchorView != null) {
                                    tipsView = new TextView(context);
                                    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                                            LayoutParams.WRAP_CONTENT);
                                    tipsView.setLayoutParams(params);
                                    tipsView.setId(32764);
                                    tipsView.setText(tipsContent);
                                    // Fallbacks: color 0 gives white, size 0 or less gives 5 dp in
                                    // pixels, background 0 or less gives gift_box_tips_bg.
                                    if (tipsTextColor != 0) {
                                        tipsView.setTextColor(tipsTextColor);
                                    } else {
                                        tipsView.setTextColor(Color.WHITE);
                                    }
                                    if (tipsTextSize > 0) {
                                        tipsView.setTextSize(tipsTextSize);
                                    } else {
                                        tipsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenUtil.dp2px(5.0F, context));
                                    }
                                    tipsView.setGravity(Gravity.CENTER);
                                    tipsView.setOnClickListener(OrionBoxView.this);
                                    if (tipsBackground > 0) {
                                        tipsView.setBackgroundResource(tipsBackground);
                                    } else {
                                        tipsView.setBackgroundResource(R.drawable.gift_box_tips_bg);
                                    }
                                    tipsView.setMaxWidth(DimenUtil.dp2px(tipsMaxWidth, context));
                                    tipsView.setMinWidth(DimenUtil.dp2px(tipsMinWidth, context));
                                    tipsView.setSingleLine();
                                    float textWidth = tipsView.getPaint().measureText(tipsContent);

                                    tipsPopup = new TipsPopupWindow(tipsView);
                                    tipsPopup.setOutsideTouchable(true);
                                    tipsPopup.setFocusable(false);
                                    // Shifts the popup left by 85% of the text width, capped at
                                    // the max width in pixels, then adds tipsOffsetX; text 200 px
                                    // with max 150 dp at density 2 (300 px) gives -170 +
                                    // tipsOffsetX.
                                    tipsPopup.showAsDropDown(anchorView, -(int) Math.min(textWidth * 0.85f,
                                            DimenUtil.dp2px(tipsMaxWidth, context)) + tipsOffsetX,
                                            tipsOffsetY + 0);
                                }

                                // Time and text are stored, and onTipsShow fires, even when
                                // anchorView is null and no popup was built.
                                prefs.put("key_gift_box_tips_last_show_time", System.currentTimeMillis());
                                prefs.put("key_gift_box_tips_last_show_content", tipsContent);

                                if (listener != null) {
                                    listener.onTipsShow();
                                }
                            }

                            // With tipsShowingTime 5, the popup built on tick 3 is hidden on tick
                            // 8, about 5 seconds later, and ticking stops.
                            if (showCount >= tipsShowingTime + 3) {
                                hideTipsPopup();
                            } else {
                                handler.postDelayed(this, 1000);
                            }
                        }
                    };
                }
                if (handler != null) {
                    handler.postDelayed(tipsRunnable, 1000);
                }
            }
        }
    }

}
