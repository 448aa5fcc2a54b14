package com.cmcm.orion.picks.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** Stands in for the ad SDK's web view (not in the tree). */
public class BaseWebView extends WebView {
    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
