/*
 * Checks that the notification-tap screen, started with a resume action and an id of 7, finishes
 * during creation instead of staying open.
 */
package com.cmcm.orion.picks.api;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotiActivityTest {

    @Test
    public void closesOnceItHasHandedOnTheNotification() {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), NotiActivity.class)
                .setAction("download_resume").putExtra("id", 7);
        // Only create() runs, so the screen must finish there.
        NotiActivity a = Robolectric.buildActivity(NotiActivity.class, tap).create().get();
        assertTrue(a.isFinishing());
    }
}
