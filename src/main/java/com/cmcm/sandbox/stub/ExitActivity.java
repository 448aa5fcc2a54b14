/*
 * Logs one line and finishes itself in onCreate, so it closes as soon as it is created.
 */
package com.cmcm.sandbox.stub;

import android.app.Activity;
import android.os.Bundle;

import com.cmcm.helper.Logger;

public class ExitActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Logger.log("ExitActivity", "Exit activity");
        finish();
    }
}
