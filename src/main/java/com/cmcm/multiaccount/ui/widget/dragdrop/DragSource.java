package com.cmcm.multiaccount.ui.widget.dragdrop;

/**
 * A view that a drag can start from (the cells of the Home grid).
 */
public interface DragSource {
}
