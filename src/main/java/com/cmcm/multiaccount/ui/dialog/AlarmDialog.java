/*
 * A singleton dialog that inflates an alarm layout and closes on its right button or the back key.
 * onInflate sets up both listeners, and onRelease detaches them and drops the view.
 */
package com.cmcm.multiaccount.ui.dialog;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.cmcm.multiaccount.GuideManager;
import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.LogUtils;

public class AlarmDialog extends BaseDialog {
    private final static String TAG = LogUtils.buildClassTag(AlarmDialog.class);

    private static AlarmDialog instance = null;

    @Override
    protected void logState() {
        if (isShowing()) {
            LogUtils.debug(TAG, "is showing");
        } else {
            LogUtils.debug(TAG, "is dismissed");
        }
    }

    /**
     * synchronized lazy creation, so concurrent first calls share one dialog bound to
     * GuideManager's handler.
     */
    public static synchronized AlarmDialog getInstance() {
        if (instance == null) {
            instance = new AlarmDialog(AppUtils.getContext(), GuideManager.getHandler());
        }
        return instance;
    }

    private AlarmDialog(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    protected void onInflate() {
        contentView = LayoutInflater.from(context).inflate(R.layout.activity_alarm_dialog, null);
        contentView.findViewById(R.id.alarm_dialog_right_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Focus in touch mode lets the view receive the key events handled below.
        contentView.setFocusableInTouchMode(true);
        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getKeyCode()== KeyEvent.KEYCODE_BACK) {
                   dismiss();
                }
                // Every key is consumed, and only back dismisses the dialog.
                return true;
            }
        });
    }

    @Override
    protected void onRelease() {
        // The view is released after its listeners are cleared, so the next use needs a fresh
        // onInflate.
        contentView.setOnKeyListener(null);
        contentView.findViewById(R.id.alarm_dialog_right_button).setOnClickListener(null);
        contentView = null;
    }
}
