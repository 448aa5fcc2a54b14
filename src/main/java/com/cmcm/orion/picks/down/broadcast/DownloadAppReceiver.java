/*
 * Receives download broadcasts and, for the SDK's download-app status action, builds a
 * DownloadInfo from the intent extras and hands it to the listener given through setListener.
 * Download-control and resume actions are skipped entirely. For every other action the extras are
 * read a second time, the static listener list is walked and the progress is logged.
 */
package com.cmcm.orion.picks.down.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cmcm.orion.picks.AdPlaybackListener;
import com.cmcm.orion.picks.down.logic.action.DownloadActions;
import com.cmcm.orion.picks.down.logic.bean.DownloadInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadAppReceiver extends BroadcastReceiver {

    private static List<AdPlaybackListener> listeners = Collections.synchronizedList(new ArrayList<AdPlaybackListener>());
    /**
     * Set per receiver instance; without it the status action produces no callback.
     */
    private AdPlaybackListener listener;
    private static final String TAG = DownloadAppReceiver.class.getSimpleName();

    public final void setListener(AdPlaybackListener listener) {
        this.listener = listener;
    }

    private static void notifyListeners() {
        for (AdPlaybackListener activity : listeners) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("ApkDownCtrlActivity","DownloadAppReceiver::onReceiver action="+intent.getAction());
        // compareTo gives 0 only for equal strings, so everything below runs for any action except
        // the two excluded ones.
        if (intent.getAction().compareTo(DownloadActions.ACTION_DOWNLOAD_CONTROL) != 0
                && intent.getAction().compareTo("download_resume") != 0) {
            if(intent.getAction().compareTo("download.app.SDK.DOWNLOAD_APP") == 0){
                if(listener != null){
                        // Absent int extras default to 0 and an absent package name to null; false
                        // is passed unchanged as the second callback argument.
                        int appid = intent.getIntExtra("id", 0);
                        String pkname = intent.getStringExtra("pkname");
                        int progress = intent.getIntExtra("progress", 0);
                        int downloadstate = intent.getIntExtra("download_status",0);
                        DownloadInfo info = new DownloadInfo();
                        info.setPkname(pkname);
                        info.setAppId(appid);
                        info.setProgress(progress);
                        info.setDownloadState(downloadstate);
                        listener.onDownloadStateChanged(info,false);
                }

            }
            // Reached for the status action too; getInt returns 0 for absent keys, while id and
            // pkname keep 0 and an empty string unless their keys exist.
            Bundle extra = intent.getExtras();
            if (extra != null) {
                int progress = extra.getInt("progress");
                int appid = 0;
                if (extra.containsKey("id"))
                    appid = extra.getInt("id");

                String pkname = "";
                if (extra.containsKey("pkname"))
                    pkname = extra.getString("pkname");

                int downloadstate = extra.getInt("download_status");
                notifyListeners();
                Log.d("bei", "广播接收进度:" + progress);
            }
        }
    }
}
