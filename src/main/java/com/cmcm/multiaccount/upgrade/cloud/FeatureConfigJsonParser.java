/*
 * Keeps one shared, lazily built reader for a cloud feature-configuration JSON file in the app's
 * files directory. getInstance builds the object, which stores the file path. Each
 * getFeatureConfig call rebuilds the path if it is missing, then re-reads and parses the file
 * through updateFeatureConfig, so callers see the file's current contents. The parsed result sits
 * in a public field that every caller of the singleton shares.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;

import com.cmcm.multiaccount.upgrade.util.IoUtils;
import com.cmcm.multiaccount.upgrade.util.JsonUtil;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.utils.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FeatureConfigJsonParser {

	private static final String STORAGE_NAME = "appclone_cloud_feature_config.json";
	private static FeatureConfigJsonParser mInstance = null;
	private String mCloudjsonpath = null;
	public FeatureConfigBean mFeatureConfigBean = null;
	
	public static synchronized FeatureConfigJsonParser getInstance() {
		if (mInstance == null) {
			mInstance = new FeatureConfigJsonParser(AppUtils.getContext());
		}
		
		return mInstance;
	}
	
	private FeatureConfigJsonParser(Context context) {
		if (context.getFilesDir() != null) {
			mCloudjsonpath = context.getFilesDir().getAbsolutePath() + File.separator + STORAGE_NAME;
		}
	}
	
	/**
	 * Returns null when the files directory is unavailable. A missing file also clears the cached
	 * bean, so a deleted file is reported as no configuration rather than as the last parsed one.
	 */
	public FeatureConfigBean getFeatureConfig() {
		if (mCloudjsonpath == null) {
			Context context = AppUtils.getContext();
			if (context.getFilesDir() != null) {
				mCloudjsonpath = context.getFilesDir().getAbsolutePath() + File.separator + STORAGE_NAME;
			} else {
				return null;
			}
		}

		File file = new File(mCloudjsonpath);
		if (file.exists() == false) {
			mFeatureConfigBean = null;
		} else {
			updateFeatureConfig();
		}
		return mFeatureConfigBean;
	}
	
	/**
	 * A read failure, a parse failure or a null parse result leaves the previous bean in place, so
	 * the cache changes only on a successful parse.
	 */
	private void updateFeatureConfig() {
		File file = new File(mCloudjsonpath);
        InputStream inputStream = null;
		try {
			if (file.exists()) {
				inputStream = new FileInputStream(file);
			}
			if (null != inputStream) {
				String cConfigInfo = IoUtils.readFully(inputStream);
				FeatureConfigBean featureConfigBean = JsonUtil.parseObject(cConfigInfo, FeatureConfigBean.class);
				if (null != featureConfigBean) {
					mFeatureConfigBean = featureConfigBean;
			        LogUtils.LOGD("FeatureConfigJsonParser","FeatureConfigBean updated..");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
}
