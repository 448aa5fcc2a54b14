package com.cmcm.multiaccount.ui.widget.dragdrop;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.cmcm.multiaccount.R;

/**
 * One cell of the Home grid (icon, name, cloned tag and badge); a drag can start from it.
 */
public class AppCell extends FrameLayout implements DragSource {

    public AppCell(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.item_app_cell, this, true);
    }
}
