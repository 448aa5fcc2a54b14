package com.cmcm.multiaccount.ui;

import android.util.SparseArray;
import android.view.View;

/**
 * Finds a child view of a list row and keeps it in a SparseArray held in the row's tag, so a
 * recycled row looks each id up only once.
 */
public class ViewHolderUtils {

    @SuppressWarnings("unchecked")
    public static View findView(View view, int id) {
        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
        if (viewHolder == null) {
            viewHolder = new SparseArray<View>();
            view.setTag(viewHolder);
        }
        View childView = viewHolder.get(id);
        if (childView == null) {
            childView = view.findViewById(id);
            viewHolder.put(id, childView);
        }
        return childView;
    }
}
