/*
 * JSON-mapped holder for the cloud upgrade setting's version marker. The outer object wraps a
 * nested item whose MD5 string serves as the version. getUpgradeSettingVersion unwraps it and
 * returns null when the nested item is absent.
 */
package com.cmcm.multiaccount.upgrade.cloud;

public class VersionBean {
    private VersionItemBean cloud_upgrade_setting;
    
    public void setCloud_upgrade_setting(VersionItemBean cloud_upgrade_setting) {
        this.cloud_upgrade_setting = cloud_upgrade_setting;
    }
    
    public VersionItemBean getCloud_upgrade_setting() {
        return cloud_upgrade_setting;
    }
    
    public String getUpgradeSettingVersion() {
        return (null != cloud_upgrade_setting) ? cloud_upgrade_setting.getMD5() : null;
    }
    
    /**
     * Non-static inner class, so each instance is tied to an enclosing VersionBean; it only
     * carries the MD5 string.
     */
    public class VersionItemBean {
        private String MD5;
        
        public void setMD5(String MD5) {
            this.MD5 = MD5;
        }
        
        public String getMD5() {
            return MD5;
        }
    }
}
