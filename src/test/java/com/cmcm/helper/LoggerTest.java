package com.cmcm.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void recordedLinesAreArchivedAndThePathSentBackAndResetStopsRecording() throws Exception {
        Logger.startRecording();
        Logger.log("Sandbox", "dropped line");
        Logger.reset();
        Logger.log("Sandbox", "line after reset");
        Logger.startRecording();
        Logger.log("Sandbox", "recorded line");
        Logger.stopRecording();
        Logger.log("Sandbox", "unrecorded line");

        final String[] path = new String[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                path[0] = msg.getData().getString("LogPath");
            }
        };
        new Logger.Buffer2FileTask(handler).run();
        shadowOf(Looper.getMainLooper()).idle();

        ZipInputStream zip = new ZipInputStream(new FileInputStream(path[0]));
        zip.getNextEntry();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = zip.read(buf)) > 0; ) {
            text.write(buf, 0, n);
        }
        zip.close();
        assertTrue(text.toString("UTF-8").contains("recorded line"));
        assertFalse(text.toString("UTF-8").contains("unrecorded line"));
        assertFalse(text.toString("UTF-8").contains("dropped line"));
        assertFalse(text.toString("UTF-8").contains("line after reset"));
    }
}
