package com.cmcm.multiaccount.ui.widget.dragdrop;

import android.content.Context;

/**
 * A view that takes drops. x and y are the touch point in DragLayer coordinates; xOffset and
 * yOffset are where the touch sits inside the dragged view.
 */
public interface DropTarget {

    /**
     * The activity that drops act on; DragLayer hands it to each target it finds.
     */
    void setActivity(Context activity);

    void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);
}
