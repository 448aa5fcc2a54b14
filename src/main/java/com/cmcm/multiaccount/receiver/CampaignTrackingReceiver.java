/*
 * Handles the install-referrer broadcast at most once per process. onReceive checks the action and
 * the referrer extra, then passes the raw referrer to a background thread. That thread decodes the
 * referrer as GBK, extracts utm_source with getParamValue and parses it with parseLongOrDefault.
 * It stores the result through AppPrefs only while the stored source is still zero, so a stored
 * value is never replaced. A decoded referrer without a numeric non-zero source is stored as
 * 100000.
 */
package com.cmcm.multiaccount.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.multiaccount.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class CampaignTrackingReceiver extends BroadcastReceiver
{
	public static final String logTag = LogUtils.buildClassTag(CampaignTrackingReceiver.class);
	/**
	 * Static, so it lasts for the process; it is set before any check, so even a rejected first
	 * broadcast blocks all later ones.
	 */
	private static boolean received = false;
	@Override
	public void onReceive(Context context, final Intent intent)
	{
		if(!received) {
			received = true;

			String campaign = intent.getStringExtra("referrer");
			LogUtils.debug(logTag, "campaign = " + campaign);
			if(!"com.android.vending.INSTALL_REFERRER".equals(intent.getAction()))
			{
				return;
			}

			if(null == campaign || null == context){
				return;
			}

			CampaignDecodeThread thread = new CampaignDecodeThread(campaign);
			thread.start();
		}
	}


	// Returns the text after "key" and the following separator character, up to the next '&'
	public String getParamValue(String paramStr  ,String key)
	{
		String result = "";
		if(paramStr != null && key != null)
		{
			int index = paramStr.indexOf(key);
			int startIndex = index + 1 + key.length();
			// Without the index check, a missing key would give startIndex equal to key.length()
			// and return unrelated text; a key at the very end with no value returns "".
			if(index != -1 && startIndex <  paramStr.length())
				result = paramStr.substring(startIndex, paramStr.indexOf('&', startIndex) == -1 ? paramStr.length() : paramStr.indexOf('&', startIndex));
		}
		return result;
	}
	
	/**
	 * Inner, non-static class so run can call the enclosing receiver's getParamValue.
	 */
	private class CampaignDecodeThread extends Thread 
	{
		private String campaign = null;
		public CampaignDecodeThread(String string) 
		{
			super();
			this.campaign = string;
		}

		@Override
		public void run() 
		{
			String campaignDecode = null;
			try {
				// On a decode failure campaignDecode stays null, and the check below then skips
				// storing anything.
				campaignDecode = URLDecoder.decode(campaign, "GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			long utm_source = AppPrefs.getUtmSource();
			if(0 == utm_source && !TextUtils.isEmpty(campaignDecode)){
				long utm_sourceNew = parseLongOrDefault(getParamValue(campaignDecode, "utm_source"), 0);
				LogUtils.debug(logTag, "utmSourceNew = " + utm_sourceNew);
				if(utm_sourceNew != 0){
					AppPrefs.setUtmSource(utm_sourceNew);
				}
				else {
					// Marks the source as set, so later referrers cannot overwrite it.
					AppPrefs.setUtmSource(100000);
				}
			}
		}

	}

	/**
	 * Long.parseLong throws NumberFormatException for null, empty or non-numeric text, so all of
	 * these yield lDef; "55" with default 0 gives 55.
	 */
	public static long parseLongOrDefault(String str, long lDef) {

		long lRet;

		try {
			lRet = Long.parseLong(str);
		} catch (NumberFormatException e) {
			lRet = lDef;
		}

		return lRet;
	}
	
}
