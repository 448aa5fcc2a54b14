/*
 * An activity the user never sees. It shows an empty untitled layout, reads the action of the
 * intent that launched it, and either opens an APK at a given path in the installer or opens the
 * app's store page. It then finishes at once.
 */
package com.cmcm.multiaccount.upgrade.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import com.cmcm.multiaccount.utils.AppUtils;

import java.io.File;

public class InstallActivity extends Activity {

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout mBody = new LinearLayout(this); 
        mBody.setBackgroundDrawable(null);
        setContentView(mBody);
        
        Intent intent = getIntent();
        
        // getAction() is assumed to be non-null. An intent with any other action does nothing
        // except finish. The showAImpl branch needs a "filepath" string extra, which becomes a
        // file URI with the APK MIME type.
        if(intent.getAction().equals("com.cmcm.multiaccount.showAImpl")) {
            String filepath = intent.getStringExtra("filepath");
            Intent notificationIntent = new Intent();
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.setAction(Intent.ACTION_VIEW);
            notificationIntent.setDataAndType(Uri.fromFile(new File(filepath)), "application/vnd.android.package-archive");
            try {
                startActivity(notificationIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(intent.getAction().equals("com.cmcm.multiaccount.showBImpl")){
            Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.setData(Uri.parse("market://details?id=com.cmcm.multiaccount"));
            // The market-scheme link is swapped for a web store page only when no installed app
            // can handle it. isInvalidChannel decides which of the two web pages is used.
            if (!AppUtils.canHandleIntent(notificationIntent)) {
            	if(AppUtils.isInvalidChannel()){
                    notificationIntent.setData(Uri.parse("http://android.myapp.com/myapp/detail.htm?apkName=com.cmcm.multiaccount"));
            	}else{
        			notificationIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.cmcm.multiaccount"));
            	}
			}
			try {
				startActivity(notificationIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        // Runs on every path, including after a launch that failed and was caught, so this
        // activity never stays on screen.
        finish();
    }


}
