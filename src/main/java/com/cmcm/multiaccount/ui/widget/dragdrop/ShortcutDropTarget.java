/*
 * A drop zone view for drag-and-drop that inflates its own icon, highlight background and label.
 * It switches them to a highlighted look while a drag hovers over it and back to a resting look
 * when the drag leaves. A dropped PackageItem has its package name passed to the host's
 * createPluginShortcut, but only when setActivity was given a HomeActivity; any other dragged
 * object or host makes the drop do nothing beyond logging. acceptDrop returns true for every drag.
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

public class ShortcutDropTarget extends RelativeLayout implements DropTarget {
    private static final String TAG = LogUtils.buildClassTag(ShortcutDropTarget.class);

    private ImageView mImageView;
    private TextView mTextView;
    private View mImageBackground;
    private Context mActivity;

    public ShortcutDropTarget(Context context) {
        super(context);
        initView(context);
    }

    public ShortcutDropTarget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ShortcutDropTarget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Called from every constructor. It inflates with attachToRoot true so the layout's views
     * become children of this RelativeLayout and can be found by id, then sets the same resting
     * look that onDragExit restores.
     */
    public void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.droptarget_shortcut, this, true);
        mImageView = (ImageView)findViewById(R.id.img_add_shortcut);
        mTextView = (TextView) findViewById(R.id.txt_add_shortcut);
        mImageBackground = findViewById(R.id.img_add_shortcut_bg);
        mImageView.setImageResource(R.drawable.icon_shortcut_black);
        mImageBackground.setVisibility(INVISIBLE);
        mTextView.setTextColor(Color.parseColor("#4A4A4A"));
    }

    /**
     * Must be called before a drop for the drop to have any effect; the context is kept as given
     * and is only used when it is a HomeActivity.
     */
    public void setActivity(Context activity) {
        mActivity = activity;
    }

    @Override
    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        LogUtils.debug(TAG, "onDrop");
        if(dragInfo instanceof PackageItem) {
            String packageName = ((PackageItem) dragInfo).mPkgName;
            LogUtils.debug(TAG, "create shortcut " + packageName);
            if(mActivity instanceof HomeActivity) {
                ((HomeActivity) mActivity).createPluginShortcut(packageName);
            }
        }
    }

    @Override
    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        LogUtils.debug(TAG, "onDragEnter");
        // Tints the dragged view and flags it as being over a drop target. onDragExit clears both,
        // so each enter needs a matching exit to put the dragged view back.
        dragView.setShaderColor(Color.parseColor("#CC00AAB8"));
        dragView.setEnterDrop(true);
        mImageView.setImageResource(R.drawable.icon_shortcut_blue);
        mImageBackground.setVisibility(VISIBLE);
        mTextView.setTextColor(Color.parseColor("#00AAB8"));
    }

    @Override
    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {

    }

    @Override
    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        LogUtils.debug(TAG, "onDragExit");
        // Mirrors the resting state set in initView, so the icon, background and label look the
        // same after a drag leaves as before it entered.
        dragView.setShaderColor(Color.TRANSPARENT);
        dragView.setEnterDrop(false);
        mImageView.setImageResource(R.drawable.icon_shortcut_black);
        mImageBackground.setVisibility(INVISIBLE);
        mTextView.setTextColor(Color.parseColor("#4A4A4A"));
    }

    @Override
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        return true;
    }
}
