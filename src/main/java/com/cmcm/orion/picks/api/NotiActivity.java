/*
 * Trampoline activity that passes its launching Intent to NotiHandler with the application context
 * and then finishes at once, so no screen content is ever set.
 */
package com.cmcm.orion.picks.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.cmcm.orion.picks.impl.NotiHandler;

public class NotiActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        NotiHandler.handleIntent(getApplicationContext(), intent);
        finish();
    }
}
