/*
 * Drives the two download broadcast receivers directly through onReceive under Robolectric. The
 * first test feeds three intents to the app receiver and checks that only the SDK download action
 * reaches its listener, with its extras carried into a DownloadInfo. The second test clears the
 * active network and checks two things: the network receiver updates the shared download manager,
 * and it sends a network-change broadcast of its own.
 */
package com.cmcm.orion.picks.down.broadcast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.cmcm.orion.picks.AdPlaybackListener;
import com.cmcm.orion.picks.down.control.DownloadController;
import com.cmcm.orion.picks.down.logic.action.DownloadActions;
import com.cmcm.orion.picks.down.logic.bean.DownloadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadReceiversTest {

    @Test
    public void downloadAppReceiverHandsTheSdkDownloadStateToItsListener() {
        // The listener collects every state it is handed, so the size check below catches any
        // extra call.
        final List<DownloadInfo> states = new ArrayList<DownloadInfo>();
        DownloadAppReceiver receiver = new DownloadAppReceiver();
        receiver.setListener(new AdPlaybackListener() {
            @Override
            public void onDownloadStateChanged(DownloadInfo info, boolean removed) {
                states.add(info);
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        receiver.onReceive(app, new Intent("download.app.SDK.DOWNLOAD_APP").putExtra("id", 7)
                .putExtra("pkname", "com.example.game").putExtra("progress", 40).putExtra("download_status", 3));
        // The control and resume actions go to the same receiver; the count of 1 below shows
        // neither reaches the listener.
        receiver.onReceive(app, new Intent(DownloadActions.ACTION_DOWNLOAD_CONTROL).putExtra("id", 8));
        receiver.onReceive(app, new Intent("download_resume").putExtra("id", 9));

        assertEquals(1, states.size());
        assertEquals(7, states.get(0).getAppId());
        assertEquals("com.example.game", states.get(0).getPkname());
        assertEquals(40, states.get(0).getProgress());
        assertEquals(3, states.get(0).getDownloadState());
    }

    @Test
    public void networkChangeReceiverUpdatesTheDownloadsAndPassesTheChangeOn() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // The download manager comes from a process-wide singleton; setting 2 first makes the
        // change to 0 observable.
        DownloadController.getInstance().getDownloadManager().setNetworkType(2);

        new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        assertEquals(0, DownloadController.getInstance().getDownloadManager().getNetworkType());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast the app sent is checked, and it must be the receiver's
        // network-change action.
        assertEquals(DownloadActions.ACTION_NETWORK_CHANGE, sent.get(sent.size() - 1).getAction());
    }
}
