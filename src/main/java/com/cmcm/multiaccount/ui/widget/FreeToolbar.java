package com.cmcm.multiaccount.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.multiaccount.R;

/**
 * A plain toolbar row: navigation icon, title and the overflow menu button (cmx_toolbar_menu).
 * The overflow offsets tell where a menu popup sits against that button, in px.
 */
public class FreeToolbar extends LinearLayout {

    private View navigationView;
    private TextView titleView;

    public FreeToolbar(Context context) {
        this(context, null);
    }

    public FreeToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.free_toolbar, this, true);
        navigationView = findViewById(R.id.cmx_toolbar_navigation);
        titleView = (TextView) findViewById(R.id.cmx_toolbar_title);
    }

    public void setNavigationEnabled(boolean enabled) {
        navigationView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Distance from the menu button's right edge to the popup's right edge.
     */
    public float getOverflowMenuOffsetX() {
        return getResources().getDimension(R.dimen.free_toolbar_menu_offset_x);
    }

    /**
     * Distance from the menu button's bottom edge to the popup's top edge.
     */
    public float getOverflowMenuOffsetY() {
        return getResources().getDimension(R.dimen.free_toolbar_menu_offset_y);
    }
}
