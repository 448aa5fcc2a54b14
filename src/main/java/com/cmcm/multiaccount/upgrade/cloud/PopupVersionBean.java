/*
 * Models the cloud popup-setting version record: an outer bean holds one nested item, and that
 * item's MD5 acts as the version marker. getUpgradeSettingVersion returns the MD5, or null when
 * the item is absent.
 */
package com.cmcm.multiaccount.upgrade.cloud;

public class PopupVersionBean {

    private VersionItemBean cloud_upgrade_popup_setting;

    public void setCloud_upgrade_popup_setting(VersionItemBean cloud_upgrade_popup_setting) {
        this.cloud_upgrade_popup_setting = cloud_upgrade_popup_setting;
    }

    public VersionItemBean getCloud_upgrade_popup_setting() {
        return cloud_upgrade_popup_setting;
    }

    public String getUpgradeSettingVersion() {
        return cloud_upgrade_popup_setting != null ? cloud_upgrade_popup_setting.getMD5() : null;
    }

    public class VersionItemBean{

        private String MD5;

        public void setMD5(String MD5) {
            this.MD5 = MD5;
        }

        public String getMD5() {
            return MD5;
        }
    }
}
