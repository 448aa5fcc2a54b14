/*
 * Detects whether the saved cloud popup-setting version file carries a new version.
 * isUpgradeSettingVersionChanged reads the JSON from the files directory, parses it into
 * PopupVersionBean, and compares its MD5 with the one remembered in UpgradePreference. When they
 * differ, it records the new MD5. The singleton holds only the file path, built once when it is
 * constructed.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import com.cmcm.multiaccount.upgrade.pref.UpgradePreference;
import com.cmcm.multiaccount.upgrade.util.IoUtils;
import com.cmcm.multiaccount.upgrade.util.JsonUtil;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.utils.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PopupVersionJsonParser {
	
    private static final String STORAGE_NAME = "appclone_cloud_popup_setting_version.json";
    private String mJsonPath = null;
    
    private static PopupVersionJsonParser sInstance = null;
    
    public static PopupVersionJsonParser getInstance() {
    	if (sInstance == null) {
    		sInstance = new PopupVersionJsonParser();
    	}
    	return sInstance;
    }
    
    private PopupVersionJsonParser() {
    	mJsonPath = AppUtils.getContext().getFilesDir().getAbsolutePath() + File.separator + STORAGE_NAME;
    }
    
    /**
     * Returns true only when the file exists, parses, carries a non-null MD5, and that MD5 differs
     * from the stored one. Every other case, including an IOException, yields false. The new MD5
     * is stored at once, so a second call on the same file returns false: a change is reported
     * only once.
     */
    public boolean isUpgradeSettingVersionChanged() {
        if (mJsonPath == null) {
            return false;
        }

        File file = new File(mJsonPath);
        InputStream inputStream = null;
        boolean mChanged = false;
        try {
            if (file.exists()) {
                inputStream = new FileInputStream(file);
            }
            if (null != inputStream) {
                String cConfigInfo = IoUtils.readFully(inputStream);

                PopupVersionBean versionBean = JsonUtil.parseObject(cConfigInfo, PopupVersionBean.class);
                if (null != versionBean) {
                	String newVersion = versionBean.getUpgradeSettingVersion();
                	String oldVersion = UpgradePreference.getInstance().getLastUpgradePopupSettingVersion();
                
                	if (newVersion != null) {
                        LogUtils.LOGD("PopupVersionJsonParser",
                                "upgrade setting version: from " + oldVersion + " to " + newVersion);

                		
                		// Calling equals on newVersion copes with a null oldVersion, so a first
                		// run with nothing stored counts as a change.
                		if (false == newVersion.equals(oldVersion)) {
                			mChanged = true;
                			UpgradePreference.getInstance().setLastUpgradePopupSettingVersion(newVersion);
                		}
                	}
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return mChanged;
    }
}
