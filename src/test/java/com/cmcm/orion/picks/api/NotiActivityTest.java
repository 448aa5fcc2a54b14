package com.cmcm.orion.picks.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotiActivityTest {

    @Test
    public void passesTheNotificationOnAndCloses() {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), NotiActivity.class)
                .setAction("download_resume").putExtra("id", 7);
        NotiActivity a = Robolectric.buildActivity(NotiActivity.class, tap).create().get();
        assertTrue(a.isFinishing());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("download_resume", sent.get(0).getAction());
        assertNull(sent.get(0).getComponent());
        assertEquals(7, sent.get(0).getIntExtra("id", 0));
    }
}
