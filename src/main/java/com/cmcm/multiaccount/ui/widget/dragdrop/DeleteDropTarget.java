/*
 * Reacts to DragController callbacks. Entering switches the icon, its background and the label to
 * the highlight and marks the drag view as over a drop; exiting restores the idle look that
 * initView also sets. A drop is accepted only for PackageItem info. Its package name goes to
 * removePlugin only when the context given through setActivity is a HomeActivity.
 */
package com.cmcm.multiaccount.ui.widget.dragdrop;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.multiaccount.HomeActivity;
import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.model.PackageItem;
import com.cmcm.multiaccount.utils.LogUtils;

/**
 * Drop zone that removes the clone of a dragged PackageItem through HomeActivity. It highlights
 * while a drag hovers over it.
 */
public class DeleteDropTarget extends RelativeLayout implements DropTarget {
    private static final String TAG = LogUtils.buildClassTag(DeleteDropTarget.class);

    private ImageView mImageView;
    private TextView mTextView;
    private View mImageBackground;
    /**
     * Set through setActivity; until then, or for any non-HomeActivity context, a drop removes
     * nothing.
     */
    private Context mActivity;

    public DeleteDropTarget(Context context) {
        super(context);
        initView(context);
    }

    public DeleteDropTarget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DeleteDropTarget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Called from every constructor, so the view always starts idle: icon_delete_black, hidden
     * background and a #4A4A4A label.
     */
    public void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.droptarget_delete, this, true);
        mImageView = (ImageView) findViewById(R.id.img_delete);
        mTextView = (TextView) findViewById(R.id.txt_delete);
        mImageBackground = findViewById(R.id.img_delete_bg);
        mImageView.setImageResource(R.drawable.icon_delete_black);
        // INVISIBLE rather than GONE keeps its space, so the layout does not shift when it is
        // shown on enter.
        mImageBackground.setVisibility(INVISIBLE);
        mTextView.setTextColor(Color.parseColor("#4A4A4A"));
    }

    @Override
    public void setActivity(Context activity) {
        mActivity = activity;
    }

    @Override
    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        LogUtils.debug(TAG, "onDrop");
        // The same check as acceptDrop, so the cast below cannot fail.
        if (dragInfo instanceof PackageItem) {
            String packageName = ((PackageItem) dragInfo).mPkgName;
            LogUtils.debug(TAG, "remove plugin " + packageName);
            if (mActivity instanceof HomeActivity) {
                ((HomeActivity) mActivity).removePlugin(packageName);
            }
        }
    }

    @Override
    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        LogUtils.debug(TAG, "onDragEnter");
        // Tints the dragged picture while it is over this target; onDragExit sets it back to
        // transparent.
        dragView.setShaderColor(Color.parseColor("#CCE64A4A"));
        dragView.setEnterDrop(true);
        mImageView.setImageResource(R.drawable.icon_delete_red);
        mImageBackground.setVisibility(VISIBLE);
        mTextView.setTextColor(Color.parseColor("#E64A4A"));
    }

    /**
     * Nothing changes while the drag stays over the target; the look set on enter holds.
     */
    @Override
    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {

    }

    @Override
    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        LogUtils.debug(TAG, "onDragExit");
        // DragController also calls this just before a drop, so the idle look returns even after a
        // successful drop.
        dragView.setShaderColor(Color.TRANSPARENT);
        dragView.setEnterDrop(false);
        mImageView.setImageResource(R.drawable.icon_delete_black);
        mImageBackground.setVisibility(INVISIBLE);
        mTextView.setTextColor(Color.parseColor("#4A4A4A"));
    }

    @Override
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        // Any other drag info is released without onDrop being called.
        return dragInfo instanceof PackageItem;
    }
}
