/*
 * Shows a dialog-style screen from the alarm-dialog layout that stays open until its right button
 * is pressed, and that button simply finishes it.
 */
package com.cmcm.multiaccount;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cmcm.multiaccount.utils.LogConfig;

public class AlarmDialogActivity extends Activity {

    private static final String logTag = LogConfig.makeLogTag(AlarmDialogActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_dialog);

        // Turning off close-on-outside-touch leaves the right button (or Back) as the way to leave
        // this screen.
        setFinishOnTouchOutside(false);

        TextView rightBtn = (TextView) findViewById(R.id.alarm_dialog_right_button);
        rightBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
