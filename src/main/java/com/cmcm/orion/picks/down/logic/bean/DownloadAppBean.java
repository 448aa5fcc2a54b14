/*
 * Holds what is known about one app to download: identity, versions, sizes, URLs, signature and
 * patch data, and an ad callback. Only a few fields have setters; the rest keep their initial
 * values unless carried over by copy, which clone also uses. DownloadInfo's constructor reads this
 * bean, choosing the new version when its code is positive and the patch URL and sizes for upgrade
 * beans with signature type 4.
 */
package com.cmcm.orion.picks.down.logic.bean;

import com.cmcm.orion.picks.AdPlaybackListener;
import com.cmcm.orion.picks.down.model.DownloadItem;

public class DownloadAppBean implements DownloadItem {
	private static final long serialVersionUID = 7851841833477137423L;

	/**
	 * Delegates to copy rather than Object.clone, so the result is built with new and
	 * CloneNotSupportedException is never thrown here.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
	public void setDownloadTime(long v){
		mDownloadTime = v;
	}

	public String getMarketName() {
		return marketname;
	}

	public boolean isUpgradeListbean() {
		return isUpgradeListbean;
	}

	public int getTempProgressData(){
		return tempprogressdata;
	}
	public void setTempProgressData(int c){
		tempprogressdata=c;
	}
	public long getVersionCode() {
		return versioncode;
	}

	public long getNewVersionCode() {
		return newversioncode;
	}

	public String getNewVersion() {
		return newversion;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getSize() {
		return size;
	}

	public long getPatchSize() {
		return patchSize;
	}

	public String getPkname() {
		return pkname;
	}
	public void setPkname(String pkname) {
		this.pkname = pkname;
	}
	public String getSignatureSha1() {
		return signatureSha1;
	}

	public String getVersion() {
		return version;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}
	public void setDownloadUrl(String url) {
		downloadUrl = url;
	}
	public String getLogoUrl() {
		return logoUrl;
	}

	public int getSignatureType() {
		return signatureType;
	}

	public String getPatchLoadUrl() {
		return patchLoadUrl;
	}

	public void setPatchLoadUrl(String patchLoadUrl) {
		this.patchLoadUrl = patchLoadUrl;
	}

	public String getSoureApkUrl() {
		return soureApkUrl;
	}

	public int getMarketAppId() {
		return mMarketAppId;
	}

	/**
	 * Field-by-field copy into a new bean; the callback and strings are shared references.
	 * tempprogressdata, downloadSuccessTime, soureApkUrl, action, position, subCatalog, isstop,
	 * union and mMinsdkVersion are not assigned, so the copy holds their initial values.
	 */
	public DownloadAppBean copy() {
		DownloadAppBean appinfo = new DownloadAppBean();
		appinfo.id = this.id;
		appinfo.name = this.name;
		appinfo.oldSize = this.oldSize;
		appinfo.size = this.size;
		appinfo.patchSize = this.patchSize;
		appinfo.patchLoadUrl = this.patchLoadUrl;
		appinfo.pkname = this.pkname;
		appinfo.signatureSha1 = this.signatureSha1;
		appinfo.officialSigSha1 = this.officialSigSha1;
		appinfo.version = this.version;
		appinfo.newversion = this.newversion;
		appinfo.versioncode = this.versioncode;
		appinfo.newversioncode = this.newversioncode;
		appinfo.downloadUrl = this.downloadUrl;
		appinfo.logoUrl = this.logoUrl;
		appinfo.downLoadType = this.downLoadType;
		appinfo.isUpgradeListbean = this.isUpgradeListbean;
		appinfo.catalog = this.catalog;
		appinfo.mMarketAppId = this.mMarketAppId;
		appinfo.signatureType = this.signatureType;
		appinfo.catalog = this.catalog;
		appinfo.marketname = this.marketname;
		appinfo.mTab1 = this.mTab1;
		appinfo.mPath = this.mPath;
		appinfo.mDownloadTime = this.mDownloadTime;
		appinfo.isSysApp = this.isSysApp;
		appinfo.mMD5 = this.mMD5;
		appinfo.downloadCallback=this.downloadCallback;
		return appinfo;
	}

	/**
	 * Starts as an empty string rather than null, so getPkname on a fresh bean returns "".
	 */
	private String pkname = "";

	private int id;

	private String name;

	/**
	 * DownloadInfo uses newversioncode with newversion when it is above 0, otherwise versioncode
	 * with version.
	 */
	private long newversioncode, versioncode;
	private String downloadUrl, logoUrl;

	public void setDownloadCallback(AdPlaybackListener downloadCallback) {
		this.downloadCallback = downloadCallback;
	}

	public AdPlaybackListener getDownloadCallback() {
		return downloadCallback;
	}

	private int downLoadType = -2;
	private long downloadSuccessTime;
	private String newversion;
	/**
	 * 开发者签名
	 */
	private String signatureSha1 = "";
	/*** 增量更新后的签名 **/
	private String officialSigSha1;
	private String version;
	private long oldSize;
	private long size;
	/**
	 * For a patch upgrade DownloadInfo downloads patchSize bytes and records size as the total.
	 */
	private long patchSize;

	/**
	 * Stays -1 unless copied from another bean; the value 4 makes DownloadInfo's constructor take
	 * the patch path.
	 */
	private int signatureType = -1;// 签名校验状态
	private int tempprogressdata=0;
	/**
	 * When true, DownloadInfo marks itself as an upgrade and checks the signature type for a
	 * patch.
	 */
	private boolean isUpgradeListbean = false;

	private boolean isSysApp = false;

	private int action = -1;
	private int position = -1;
	private int subCatalog = -1;

	/**
	 * 一级分类
	 */
	private int catalog = -1;
	private String marketname = "";
	private String mTab1 = null;
	private String mPath = null;
	private boolean isstop = false;
	private long mDownloadTime = 0;
	private int union = 0;

	/**
	 * 增量更新的apk下载地址
	 */
	private String patchLoadUrl = "";

	/**
	 * 增量更新的原apk地址
	 */
	private String soureApkUrl = "";

	/**
	 * 应用市场的sdk接口对应的应用id
	 */
	private int mMarketAppId;

	/**
	 * 广告回调
	 */
	private AdPlaybackListener downloadCallback = null;

	private short mMinsdkVersion;

	private String mMD5 = "";

}
