/*
 * Decides whether to show an upgrade prompt and then shows it, using settings parsed from a pulled
 * JSON document. shouldShowUpgradeDialog checks that the settings exist, that the notify interval
 * has passed since the last recorded show time, and that the installed version lies in the forced
 * range. When it returns true it stores the current time, so the caller should show the dialog
 * right after. showUpgradeDialog fills a dialog with localized feature text. On confirm, it opens
 * either a downloaded APK in the installer or a store page.
 */
package com.cmcm.multiaccount.upgrade.ui;

import static com.cmcm.multiaccount.upgrade.util.LogUtils.LOGD;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.upgrade.cloud.NewVersionExplainBean;
import com.cmcm.multiaccount.upgrade.cloud.PopupUpgradeSettings;
import com.cmcm.multiaccount.upgrade.cloud.UpgradePopupJsonParser;
import com.cmcm.multiaccount.upgrade.common.Constants;
import com.cmcm.multiaccount.upgrade.notification.MultilingualProcessor;
import com.cmcm.multiaccount.upgrade.pref.CommonPreferencesManager;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.PluginAppUtils;
import com.cmcm.support.util.Md5Utils;

import java.io.File;
import java.io.IOException;

/**
 * 升级对话框
 * 
 *
 */
public class UpgradeDialogWrapper {
    private static final String TAG = "UpgradeDialogWrapper";
    
    
    
    /**
     * Created on the first getInstance call. The class keeps no other state, so the instance only
     * groups these methods.
     */
    private static UpgradeDialogWrapper mInstance; 
    
    private UpgradeDialogWrapper() {
        
    }
    
    public static UpgradeDialogWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new UpgradeDialogWrapper();
        }
        return mInstance;
    }
    
    /**
     * Whether the dialog was never shown or more than nHour hours have passed since it was last shown.
     */
    private boolean isOverHours(int nHour) {
        long lastTime = CommonPreferencesManager.getInstance().getLastUpgradeDialogShowTime();
        // Example: with nHour 24 and a last show 25 hours ago, the difference is 90,000,000 ms,
        // which is above 86,400,000, so it returns true. The 60L makes the whole product long
        // arithmetic.
        return (lastTime == 0) || (System.currentTimeMillis() - lastTime > nHour * 60L * 60 * 1000);
    }
    
    private boolean isApkAvailable(PopupUpgradeSettings popupUpgradeSettings) {
        boolean isAvailable = false;
        // The APK is looked for under the directory from Constants.getFileDir(100), under the apk
        // name taken from the settings. The click handler builds the same path again.
        String filePath = Constants.getFileDir(100) + "/" + popupUpgradeSettings.getApkName();
        File apkFile = new File(filePath);
        try {
            if (!apkFile.exists()) {
                LOGD(TAG, "isApkAvailable: give up cause apk file is not pulled ok yet..");
            } else if (!Md5Utils.getFileMd5(apkFile).equals(popupUpgradeSettings.getApkMD5())) {
                LOGD(TAG, "isApkAvailable: give up cause apk file md5 is wrong..");
            } else {
                    isAvailable = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return isAvailable;
    }
    
    public boolean shouldShowUpgradeDialog() {
        boolean bShouldShow = false;
        // 取出pull下来的json, 如果此未null, 则返回false;
        PopupUpgradeSettings upgradeSettings = UpgradePopupJsonParser.getInstance().getUpgradPopupSettings();
        if (upgradeSettings == null) {
            LOGD(TAG, "shouldShowUpgradeDialog: give up cause json file is not OK yet..");
        } else {
            /**判断间隔*/
            final int nHour = upgradeSettings.getNotifyInterval();
            if (!isOverHours(nHour)) {
                LOGD(TAG, "shouldShowUpgradeDialog: not exceed notify interval..");
            } else {
                    long lCurrentVersion = PluginAppUtils.getVersionCode(AppUtils.getContext().getPackageName());
                    long lForceDialogVersionLow = upgradeSettings.getForceDialogVersionLow();
                    long lForceDialogVersionHigh = upgradeSettings.getForceDialogVersionHigh();
                    
                    // Both bounds are inclusive. With a range of 100 to 120, versions 100 and 120
                    // get the dialog, while 99 and 121 do not.
                    if (lCurrentVersion >= lForceDialogVersionLow && lCurrentVersion <= lForceDialogVersionHigh) {
                        bShouldShow = true;
                        // The show time is recorded here, when the decision is made, and not in
                        // showUpgradeDialog. A true result therefore starts the next interval even
                        // if the dialog never appears.
                        CommonPreferencesManager.getInstance().setLastUpgradeDialogShowTime(System.currentTimeMillis());
                    } else {
                        LOGD(TAG, "shouldShowUpgradeDialog: give up cause not in upgrade range..");
                    }
            }
        }
        
        return bShouldShow;
    }
    

    public void showUpgradeDialog(final Context context) {
        LOGD(TAG, "showUpgradeDialog...");
        final PopupUpgradeSettings mPopupUpgradeSettings = UpgradePopupJsonParser.getInstance().getUpgradPopupSettings();
        // If the settings are missing, or no explanation text matches the system locale, the
        // method returns without showing anything.
        if (mPopupUpgradeSettings != null) {
            final long verCode = mPopupUpgradeSettings.getVersionCode();
            NewVersionExplainBean nExplainBean = MultilingualProcessor.getInstance().getNewVersionExplainBeanBySystemLocale();
            if  (nExplainBean == null) {
                LOGD(TAG, "NewVersionExplainBean get failed by MultilingualProcessor");
                return;
            }
            String msg1 = nExplainBean.getExampleA();
            String msg2 = nExplainBean.getExampleB();
            String msg3 = nExplainBean.getExampleC();
            
            
            /**dialog*/
            final Dialog dialog;
            
            dialog = new Dialog(context, R.style.DialogStyle);
            // Pressing back or touching outside the dialog closes it without any action, just like
            // Not now.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            View dlgView = android.view.View.inflate(context, R.layout.dlg_upgrade_info, null);
            
                   
            TextView textFeatureSubTitle = (TextView) dlgView.findViewById(R.id.msgFeatureSubTitle);
            // The subtitle resource is a format pattern that receives the new version code as a
            // long.
            String strFeatureSubTitle = String.format(context.getResources().getString(R.string.upgrade_dialog_popup_subtitle), verCode);
            textFeatureSubTitle.setText(strFeatureSubTitle);
            
            
            
            TextView feature1 = (TextView)dlgView.findViewById(R.id.msg1);
            TextView feature2 = (TextView)dlgView.findViewById(R.id.msg2);
            TextView feature3 = (TextView)dlgView.findViewById(R.id.msg3);

            feature1.setText(msg1);
            feature2.setText(msg2);
            feature3.setText(msg3);
            
            TextView upgradeNow =  (TextView)dlgView.findViewById(R.id.upgrade_now);
            TextView notNow = (TextView)dlgView.findViewById(R.id.not_now);
            
            dialog.setContentView(dlgView);
              
              upgradeNow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                Intent notificationIntent;
                                // The local APK is offered only when isInvalidChannel is true and
                                // the downloaded file exists and passes the MD5 check. Every other
                                // case goes to a store page.
                                if (AppUtils.isInvalidChannel() && UpgradeDialogWrapper.this.isApkAvailable(mPopupUpgradeSettings)) {
                                    notificationIntent = new Intent();
                                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    notificationIntent.setAction(Intent.ACTION_VIEW);
                                    String filePath;
                                    filePath = Constants.getFileDir(100) + "/" + mPopupUpgradeSettings.getApkName();
                                    notificationIntent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
                                } else {
                                    notificationIntent = new Intent(Intent.ACTION_VIEW);
                                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    notificationIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                                    // As in InstallActivity, the market URI is replaced with a web
                                    // page only when nothing can handle it. Here the package name
                                    // comes from the context instead of a fixed string.
                                    if (!AppUtils.canHandleIntent(notificationIntent)) {
                                        if(AppUtils.isInvalidChannel()){
                                            notificationIntent.setData(Uri.parse("http://android.myapp.com/myapp/detail.htm?apkName=" +context.getPackageName()));
                                        }else{
                                            notificationIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+context.getPackageName()));
                                        }
                                    }
                                    
                                }
                                // This launch is not inside a try, so if the activity fails to
                                // start, the exception leaves onClick.
                                context.startActivity(notificationIntent);
                            }
                        });
              notNow.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      dialog.dismiss();
                  }
              });
                   
                   dialog.show();
            }
    }     
}
