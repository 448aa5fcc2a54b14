/*
 * Holds the list of per-channel cloud config entries parsed from JSON and looks one up by exact
 * channel string. A static flag, set once when the class loads, redirects every lookup to the
 * "test" channel if a CloudTest entry exists in external storage under a folder named after the
 * package.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.os.Environment;
import android.text.TextUtils;

import com.cmcm.multiaccount.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Appclone云控配置保存类
 *
 */
public class CloudSettingConfig {

	private List<CloudConfigBean> cloud_config = new ArrayList<CloudConfigBean>();

	// 是否是云控测试版apk
	private static boolean IS_CLOUD_TEST;
	static {
	    // Checked only when the class loads, so creating or deleting the marker later has no
	    // effect within the same process.
	    File file = new File(Environment.getExternalStorageDirectory(),
	            AppUtils.getContext().getPackageName() + "/CloudTest");
	    if (file.exists()) {
	        IS_CLOUD_TEST = true;
	    } else {
	        IS_CLOUD_TEST = false;
	    }
	}

	public List<CloudConfigBean> getCloud_config() {
		return cloud_config;
	}

	public void setCloud_config(List<CloudConfigBean> cloud_config) {
		this.cloud_config = cloud_config;
	}

	/**
	 * Returns the first entry whose channel equals the given one. It returns null for a null or
	 * empty list, an empty channel or no match. When the test flag is set, the argument is
	 * ignored.
	 */
	public CloudConfigBean getCloudConfigBeanByChannel(String channel) {
	    if(IS_CLOUD_TEST) {
	        channel = "test";
	    }
		if (cloud_config != null && cloud_config.size() > 0
				&& !TextUtils.isEmpty(channel)) {
			for (CloudConfigBean configBean : cloud_config) {
				if (channel.equals(configBean.getChannel())) {
					return configBean;
				}
			}
		}
		return null;
	}

}
