/*
 * Carries the mutable state of one download: URL, sizes, progress, resume position, state code,
 * version and signature data, and a transient callback. An instance is either built empty and
 * filled through setters, as the broadcast receiver does, or derived from a DownloadAppBean. The
 * bean path fixes the version and, for patch upgrades, swaps in the patch URL and sizes. copy and
 * clone duplicate it without the callback and only when appid is nonzero.
 */
package com.cmcm.orion.picks.down.logic.bean;

import com.cmcm.orion.picks.AdPlaybackListener;
import com.cmcm.orion.picks.down.model.DownloadItem;

public class DownloadInfo implements DownloadItem {
	private static final long serialVersionUID = 6500848749692292582L;
	/**
	 * Bytes to fetch; for a patch upgrade this is the patch size rather than the full package
	 * size.
	 */
	public long fileSize = 0;
	/**
	 * 0 unless set, or filled with the full package size when the constructor takes the patch
	 * path.
	 */
	private long allSize = 0;
	private int progress = 0;
	private String downlaodurl;
	private long startPos = 0;
	public int appid;
	private String appname;

	private int isupgrade = 0;
	private String logoUrl = null;
	private String pkname = null;

	/**
	 * -1 is the initial state, also reset by the bean constructor; the receiver overwrites it with
	 * the broadcast status.
	 */
	private int downloadstate = -1;
	public boolean hasError = false;
	
	
	/**
	 * 下载回调
	 */
	public transient AdPlaybackListener callback = null;
	

	/**
	 * Returns copy, so a clone is null when appid is 0 and never carries the callback.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	public long versionCode;
	public String versionName;
	public String signatureSha1; // 开发者签名
	public int signatureType = -1;
	public String marketName;
	private long downloadSuccessTime;
	private int mMarketAppId;
	public long reqHeadLen;

	/**
	 * Starts at 100; getClampedBackupPath accepts only 100 through 102.
	 */
	private int isUseBackupApkPath = 100;
	private int isSend = 0;

	/**
	 * Passes through values in 100..102 inclusive and maps anything else to 100; e.g. 101 stays
	 * 101, while 0 or 103 both give 100.
	 */
	public int getClampedBackupPath() {
		return (isUseBackupApkPath >= 100 && isUseBackupApkPath <= 102) ? isUseBackupApkPath
				: 100;
	}

	public DownloadInfo() {
	}

	/**
	 * Resets all progress data for a fresh start: state -1, progress, start position, header
	 * length and success time 0, and fileSize the bean's full size.
	 */
	public DownloadInfo(DownloadAppBean newVal) {
		this.appid = newVal.getId();
		this.appname = newVal.getName();
		this.pkname = newVal.getPkname();
		this.downlaodurl = newVal.getDownloadUrl();
		this.downloadstate = -1;
		this.fileSize = newVal.getSize();
		this.progress = 0;
		this.startPos = 0;
		this.reqHeadLen = 0;
		this.downloadSuccessTime = 0;
		// For example, versioncode 10 and newversioncode 12 give versionCode 12 with the new
		// version name, while newversioncode 0 keeps 10 with the old name.
		if (newVal.getNewVersionCode() > 0) {
			this.versionCode = newVal.getNewVersionCode();
			this.versionName = newVal.getNewVersion();
		} else {
			this.versionCode = newVal.getVersionCode();
			this.versionName = newVal.getVersion();
		}

		this.signatureSha1 = newVal.getSignatureSha1();
		this.signatureType = newVal.getSignatureType();
		this.marketName = newVal.getMarketName();
		this.mMarketAppId = newVal.getMarketAppId();

		// 是否为更新或者增量更新
		if (newVal.isUpgradeListbean()) {
			// Any upgrade bean sets 1, patched or not; other beans leave 0.
			isupgrade = 1;
			// 如果是增量更新
			if (newVal.getSignatureType() == 4) {
				// Signature type 4 replaces the full-package values, so size 20 MB and patchSize 3
				// MB give fileSize 3 MB and allSize 20 MB, with the patch URL as the download URL.
				fileSize = newVal.getPatchSize();
				// 将增量更新的原file大小作为allSize的值
				allSize = newVal.getSize();
				downlaodurl = newVal.getPatchLoadUrl();
			}
		}

		this.logoUrl = newVal.getLogoUrl();
		// The bean's callback is kept here, unlike in copy.
		this.callback = newVal.getDownloadCallback();
	}

	@Override
	public String toString() {
		// Lists every field except isSend and callback.
		return "DownloadInfo [fileSize=" + fileSize + ", allSize=" + allSize
				+ ", progress=" + progress + ", downlaodurl=" + downlaodurl
				+ ", startPos=" + startPos + ", "
				+ "appid=" + appid + ", appname=" + appname + ", isupgrade="
				+ isupgrade + ", logoUrl=" + logoUrl + ", pkname=" + pkname
				+ ", downloadstate=" + downloadstate + ", hasError=" + hasError
				+ ", versionCode=" + versionCode + ", versionName="
				+ versionName + ", signatureSha1=" + signatureSha1
				+ ", signatureType=" + signatureType + ", marketName="
				+ marketName + ", downloadSuccessTime=" + downloadSuccessTime
				+ ", mMarketAppId=" + mMarketAppId + ", reqHeadLen="
				+ reqHeadLen + ", isUseBackupApkPath=" + isUseBackupApkPath
				+ "]";
	}

	/**
	 * Returns null when appid is 0, so callers must check the result. Otherwise every field except
	 * callback and hasError is copied; the copy has callback null and hasError false, and its
	 * strings are shared.
	 */
	public DownloadInfo copy() {
		DownloadInfo newInfo = null;
		if (appid != 0) {
			newInfo = new DownloadInfo();
			newInfo.fileSize = fileSize;
			newInfo.allSize = allSize;
			newInfo.progress = progress;
			newInfo.downlaodurl = downlaodurl;
			newInfo.startPos = startPos;
			newInfo.appid = appid;
			newInfo.appname = appname;
			newInfo.isupgrade = isupgrade;
			newInfo.logoUrl = logoUrl;
			newInfo.pkname = pkname;
			newInfo.downloadstate = downloadstate;
			newInfo.versionCode = versionCode;
			newInfo.versionName = versionName;
			newInfo.signatureSha1 = signatureSha1;
			newInfo.signatureType = signatureType;
			newInfo.marketName = marketName;
			newInfo.downloadSuccessTime = downloadSuccessTime;
			newInfo.mMarketAppId = mMarketAppId;
			newInfo.reqHeadLen = reqHeadLen;
			newInfo.isUseBackupApkPath = isUseBackupApkPath;
			newInfo.isSend = isSend;
		}
		return newInfo;
	}
	public void setCallback(AdPlaybackListener callback)
	{
		this.callback=callback;
	}
	public AdPlaybackListener getCallback() {
		return callback;
	}

	public String getPkname() {
		return pkname;
	}

	public void setPkname(String pkname) {
		this.pkname = pkname;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public int getIsUpgrade() {
		return isupgrade;
	}

	public void setIsUpgrade(int isupgrade) {
		this.isupgrade = isupgrade;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getAllSize() {
		return allSize;
	}

	public void setAllSize(long allSize) {
		this.allSize = allSize;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getDownloadUrl() {
		return downlaodurl;
	}

	public void setDownloadUrl(String downlaodurl) {
		this.downlaodurl = downlaodurl;
	}

	public long getStartPos() {
		return startPos;
	}

	public void setStartPos(long startPos) {
		this.startPos = startPos;
	}

	public int getAppId() {
		return appid;
	}

	public void setAppId(int appid) {
		this.appid = appid;
	}

	public String getAppName() {
		return appname;
	}

	public void setAppName(String appname) {
		this.appname = appname;
	}

	public int getDownloadState() {
		return downloadstate;
	}

	public void setDownloadState(int downloadstate) {
		this.downloadstate = downloadstate;
	}

	public long getDownloadSuccessTime() {
		return downloadSuccessTime;
	}

	public void setDownloadSuccessTime(long downloadSuccessTime) {
		this.downloadSuccessTime = downloadSuccessTime;
	}

	public int getMarketAppId() {
		return mMarketAppId;
	}

	public void setMarketAppId(int marketAppId) {
		mMarketAppId = marketAppId;
	}

	public long getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(long versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getSignatureSha1() {
		return signatureSha1;
	}

	public void setSignatureSha1(String signatureSha1) {
		this.signatureSha1 = signatureSha1;
	}

	public int getSignatureType() {
		return signatureType;
	}

	public void setSignatureType(int signatureType) {
		this.signatureType = signatureType;
	}

	public String getMarketName() {
		return marketName;
	}

	public void setMarketName(String marketName) {
		this.marketName = marketName;
	}

	public long getReqHeadLen() {
		return reqHeadLen;
	}

	public void setReqHeadLen(long reqHeadLen) {
		this.reqHeadLen = reqHeadLen;
	}

	public int getIsUseBackupApkPath() {
		return isUseBackupApkPath;
	}

	public void setIsUseBackupApkPath(int isUseBackupApkPath) {
		this.isUseBackupApkPath = isUseBackupApkPath;
	}

	public int getIsSend() {
		return isSend;
	}

	public void setIsSend(int isSend) {
		this.isSend = isSend;
	}
}
