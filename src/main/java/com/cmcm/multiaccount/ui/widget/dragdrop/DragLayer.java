package com.cmcm.multiaccount.ui.widget.dragdrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.ui.widget.NonScrollableGridView;

/**
 * Root of the Home screen. It hands its touches to the DragController, gives the controller the
 * drop targets laid out inside it (each told the activity that its drops act on), and shows them
 * in place of the "more apps" bar while a drag lasts.
 */
public class DragLayer extends FrameLayout {
    private DragController dragController;
    private NonScrollableGridView gridView;

    public DragLayer(Context context) {
        super(context);
    }

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragController(DragController controller) {
        dragController = controller;
        addDropTargets(this);
    }

    public void setGridView(NonScrollableGridView gridView) {
        this.gridView = gridView;
    }

    private void addDropTargets(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof DropTarget) {
                ((DropTarget) child).setActivity(getContext());
                dragController.addDropTarget((DropTarget) child);
            } else if (child instanceof ViewGroup) {
                addDropTargets((ViewGroup) child);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragController.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return dragController.onTouchEvent(ev);
    }

    void onDragStart() {
        showDropTargets(true);
    }

    /**
     * Redraws the grid cells, since the drop may have cloned or removed the app.
     */
    void onDragEnd() {
        showDropTargets(false);
        gridView.invalidateViews();
    }

    private void showDropTargets(boolean show) {
        findViewById(R.id.layout_add_shortcut_and_delete).setVisibility(show ? VISIBLE : GONE);
        findViewById(R.id.layout_more_apps).setVisibility(show ? GONE : VISIBLE);
    }
}
