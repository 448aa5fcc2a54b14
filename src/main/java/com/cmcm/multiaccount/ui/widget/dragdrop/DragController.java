/*
 * State lives in fields that startDrag sets and endDrag clears. The hosting DragLayer must forward
 * both its intercept and its touch events here, because the intercept records the touch point that
 * startDrag uses for the offset. setDragLayer must come before any startDrag. Drop targets are
 * checked in the order they were added, and the first shown one that contains the point wins.
 */
package com.cmcm.multiaccount.ui.widget.dragdrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one drag at a time: startDrag lifts a picture of the view into the DragLayer, the touches
 * that the DragLayer hands on move it and tell the drop targets under the finger, and the finger's
 * release drops the drag info on the target under it.
 */
public class DragController {
    public static final int DEFAULT_DRAG_ACTION = 0;

    private Context context;
    private DragLayer dragLayer;
    private List<DropTarget> dropTargets = new ArrayList<DropTarget>();

    private boolean dragging;
    private DragSource dragSource;
    private Object dragInfo;
    private DragView dragView;
    /**
     * The target the previous move was over, so each move can tell enter, over and exit apart.
     */
    private DropTarget lastDropTarget;

    /**
     * The last touch point in DragLayer coordinates, and where it sat inside the dragged view.
     */
    private int motionX;
    private int motionY;
    private int touchOffsetX;
    private int touchOffsetY;
    /**
     * Scratch rectangle shared by startDrag and findDropTarget; its contents matter only within
     * one call.
     */
    private final Rect rect = new Rect();

    public DragController(Context context) {
        this.context = context;
    }

    public void setDragLayer(DragLayer dragLayer) {
        this.dragLayer = dragLayer;
    }

    public void addDropTarget(DropTarget target) {
        dropTargets.add(target);
    }

    public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
        // Maps the view's bounds into DragLayer coordinates. Example: a view at (40, 300) in the
        // layer, with the last touch at (70, 330), gives touch offsets (30, 30).
        rect.set(0, 0, v.getWidth(), v.getHeight());
        dragLayer.offsetDescendantRectToMyCoords(v, rect);
        // Uses the point stored by the last onInterceptTouchEvent, which runs before the drag
        // starts.
        touchOffsetX = motionX - rect.left;
        touchOffsetY = motionY - rect.top;

        // A snapshot of the view as drawn now; the drag view shows this copy, not the live view.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        dragView = new DragView(context, bitmap);
        dragLayer.addView(dragView, new FrameLayout.LayoutParams(v.getWidth(), v.getHeight()));
        // Places the picture exactly over the original view, so nothing jumps when the drag
        // begins.
        dragView.setTranslationX(rect.left);
        dragView.setTranslationY(rect.top);

        dragSource = source;
        this.dragInfo = dragInfo;
        dragging = true;
        dragLayer.onDragStart();
    }

    /**
     * Takes the gesture away from the children once a drag has started.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dragging) {
            // While dragging this returns true, so the DragLayer takes the rest of the gesture
            // from its children.
            return onTouchEvent(ev);
        }
        // Stored for startDrag, which needs the touch point to work out the offset.
        motionX = (int) ev.getX();
        motionY = (int) ev.getY();
        return false;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return false;
        }
        motionX = (int) ev.getX();
        motionY = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Keeps the finger at the same spot inside the picture: with offsets (30, 30), a
                // touch at (200, 500) places it at (170, 470).
                dragView.setTranslationX(motionX - touchOffsetX);
                dragView.setTranslationY(motionY - touchOffsetY);
                DropTarget target = findDropTarget(motionX, motionY);
                // If the target is the same as on the last move, this is an over; otherwise the
                // old target, if any, gets an exit and the new one, if any, an enter.
                if (target != null && target == lastDropTarget) {
                    target.onDragOver(dragSource, motionX, motionY, touchOffsetX, touchOffsetY, dragView, dragInfo);
                } else {
                    if (lastDropTarget != null) {
                        lastDropTarget.onDragExit(dragSource, motionX, motionY, touchOffsetX, touchOffsetY, dragView, dragInfo);
                    }
                    if (target != null) {
                        target.onDragEnter(dragSource, motionX, motionY, touchOffsetX, touchOffsetY, dragView, dragInfo);
                    }
                }
                lastDropTarget = target;
                break;
            case MotionEvent.ACTION_UP:
                // drop must come before endDrag, because endDrag clears the drag view, info and
                // source that drop passes to the target.
                drop(motionX, motionY);
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture undoes the hover look but drops nothing.
                if (lastDropTarget != null) {
                    lastDropTarget.onDragExit(dragSource, motionX, motionY, touchOffsetX, touchOffsetY, dragView, dragInfo);
                }
                endDrag();
                break;
        }
        return true;
    }

    private void drop(int x, int y) {
        DropTarget target = findDropTarget(x, y);
        if (target != null) {
            // Exit comes first, so the target leaves its hover look whether or not it accepts the
            // drop.
            target.onDragExit(dragSource, x, y, touchOffsetX, touchOffsetY, dragView, dragInfo);
            if (target.acceptDrop(dragSource, x, y, touchOffsetX, touchOffsetY, dragView, dragInfo)) {
                target.onDrop(dragSource, x, y, touchOffsetX, touchOffsetY, dragView, dragInfo);
            }
        }
    }

    private void endDrag() {
        dragging = false;
        lastDropTarget = null;
        dragLayer.removeView(dragView);
        dragView = null;
        dragInfo = null;
        dragSource = null;
        dragLayer.onDragEnd();
    }

    private DropTarget findDropTarget(int x, int y) {
        for (DropTarget target : dropTargets) {
            View view = (View) target;
            // isShown also checks the parents, so a target inside a hidden container is skipped.
            if (view.isShown()) {
                rect.set(0, 0, view.getWidth(), view.getHeight());
                dragLayer.offsetDescendantRectToMyCoords(view, rect);
                if (rect.contains(x, y)) {
                    return target;
                }
            }
        }
        return null;
    }
}
