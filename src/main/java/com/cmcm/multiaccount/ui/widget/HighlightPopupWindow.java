/*
 * Gives each child of a view group a highlight while pressed, and turns a finger lift on any child
 * into closing the popup followed by an item callback. The constructor wraps the group in a
 * focusable popup sized to its content and wires the touch listeners once, so only children
 * present at construction respond. Callers register an ItemClickListener and then show the popup
 * with showDropDown.
 */
package com.cmcm.multiaccount.ui.widget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class HighlightPopupWindow extends PopupWindow {
    private ViewGroup content;
    /**
     * Background put back on lift or cancel; it replaces whatever background the child had before
     * the first touch.
     */
    private int normalColor = 0xffffffff;
    /**
     * Background painted on a child from finger down until lift or cancel.
     */
    private int highlightColor = 0xffedeced;
    private ItemClickListener itemClickListener;

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public HighlightPopupWindow(ViewGroup content) {
        // The final true makes the popup focusable, so it takes input while shown.
        super(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.content = content;
        // Listeners are attached here only, so children added to the group later get no highlight
        // or callback.
        bindTouchListeners();

        // A transparent background keeps the popup window itself invisible, so only the content's
        // own drawing shows.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void bindTouchListeners() {
        View childView = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            childView = content.getChildAt(i);
            childView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            view.setBackgroundColor(highlightColor);
                            break;
                        case MotionEvent.ACTION_UP:
                            view.setBackgroundColor(normalColor);
                            // The popup closes before the listener runs, so the callback already
                            // sees it dismissed.
                            dismiss();
                            if (itemClickListener != null)
                                itemClickListener.onItemClick(view);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            view.setBackgroundColor(normalColor);
                            break;
                        default:
                            break;
                    }
                    // Consuming every event, ACTION_DOWN included, keeps the later UP and CANCEL
                    // events coming to this listener; it also means the child's own click
                    // listeners never receive the touch.
                    return true;
                }
            });
        }
    }

    public void showDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public boolean isShowing() {
        return super.isShowing();
    }

    /**
     * Receives the child view the finger was lifted on; its id can tell the items apart.
     */
    public interface ItemClickListener {
        void onItemClick(View view);
    }
}
