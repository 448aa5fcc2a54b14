/*
 * Shows the enabled cloned apps as a list with an on/off switch per row for one feature, chosen by
 * the "key_startup_type" intent extra: "float_win" or "notify_bar". onCreate loads the app list,
 * binds the adapter and sets the title; tapping a row flips the stored flag through setAppEnabled
 * and repaints that row's switch image. isAppEnabled and setAppEnabled both branch on startupType,
 * so any other or missing value reads as off and stores nothing. When the screen stops, the final
 * state of every listed app is reported through ReportAgent.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.common.statistics.ReportAgent;
import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.multiaccount.utils.AppUtils;

import java.util.HashMap;
import java.util.List;

public class AppSwitchSettingActivity extends Activity {
	/**
	 * Set once in onCreate and read by every method to pick which preference set is read or
	 * written; null when the extra is absent.
	 */
	private String startupType = null;
	private ListView listView = null;
	/**
	 * Snapshot taken in onCreate and never refreshed while the screen is open; the adapter and
	 * onStop both walk this same list.
	 */
	private List<String> appList = null;
	private AppListAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_switch_setting);

		startupType = this.getIntent().getStringExtra("key_startup_type");
		RelativeLayout naviBar = (RelativeLayout) findViewById(R.id.navi_bar);
		TextView title = (TextView) naviBar.findViewById(R.id.titleTextView);
		listView = (ListView) findViewById(R.id.list_view);
		appList = AppPrefs.getEnabledClonedApps();
		adapter = new AppListAdapter();
		listView.setAdapter(adapter);

		// For any other startup type the title keeps whatever text the layout gives it.
		if ("float_win".equals(startupType)) {
			title.setText(getString(R.string.float_win_setting_page));
		} else if ("notify_bar".equals(startupType)) {
			title.setText(getString(R.string.notify_bar_setting_page));
		}

		naviBar.findViewById(R.id.titleBackView).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long arg3) {
				// toggle the switch image and the stored setting
				AppViewHolder holder = (AppViewHolder) view.getTag();
				ImageView state = holder.stateView;
				String appName = holder.packageName;
				// Decides from the stored flag, not from the image, so image and preference end in
				// the same state; e.g. an enabled float_win app gets the switch_off image, its
				// flag set false and the manual-disable marker set.
				if (isAppEnabled(appName)) {
					state.setImageResource(R.drawable.switch_off);
					setAppEnabled(appName, false);
				} else {
					state.setImageResource(R.drawable.switch_on);
					setAppEnabled(appName, true);
				}
				// The preferences file is named after the package and opened in multi-process
				// mode; "notbar" is set true on every toggle, whether the switch went on or off.
				if ("notify_bar".equals(startupType)) {
					SharedPreferences sp = AppUtils
							.getContext()
							.getSharedPreferences(
									appName,
									Context.MODE_MULTI_PROCESS);
					// mark that the notification bar setting was changed
					sp.edit().putBoolean("notbar", true).commit();
				}
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();

		String table = "";
		String type = "";
		if ("float_win".equals(startupType)) {
			table = "multiapplock_coverpage_set";
			type = "coverpage_app_list";
		} else if ("notify_bar".equals(startupType)) {
			table = "multiapplock_notifitionbar_set";
			type = "notificationbar_app_list";
		}

		// One event per listed app, with status "1" when enabled and "2" otherwise; since onStop
		// runs each time the screen leaves view, the events repeat on every stop.
		for (String appName : appList) {
			HashMap<String, String> data = new HashMap<String, String>();
			data.put(type, appName);
			data.put("status", isAppEnabled(appName) ? "1" : "2");
			ReportAgent.reportEvent(table, data);
		}
	}

	private boolean isAppEnabled(String appName) {
		if ("float_win".equals(startupType)) {
			return AppPrefs.isFloatWinEnabled(appName);
		} else if ("notify_bar".equals(startupType)) {
			return AppPrefs.isNotifyBarEnabled(appName);
		}
		return false;
	}

	/**
	 * Only float_win turning off records the manual-disable marker; notify_bar sends RefreshApp
	 * when enabling and ClearApp when disabling, each carrying the package name.
	 */
	private void setAppEnabled(String appName, boolean enable) {
		if ("float_win".equals(startupType)) {
			AppPrefs.setFloatWinEnabled(appName, enable);
			if (!enable) {
				AppPrefs.setFloatWinManualDisabledOnce(appName, true);
			}
		} else if ("notify_bar".equals(startupType)) {
			AppPrefs.setNotifyBarEnabled(appName, enable);
			if (enable) {
				Intent intent = new Intent(
						"com.secondaccount.intent.action.RefreshApp");
				intent.putExtra("key_appclone_package_name", appName);
				sendBroadcast(intent);
			} else {
				Intent intentClear = new Intent(
						"com.secondaccount.intent.action.ClearApp");
				intentClear.putExtra("key_appclone_package_name", appName);
				sendBroadcast(intentClear);
			}
		}
	}

	/**
	 * Rows map one to one onto appList; getCount returns 0 while the list is null.
	 */
	private class AppListAdapter extends BaseAdapter {
		public int getCount() {
			return appList == null ? 0 : appList.size();
		}

		public Object getItem(int index) {
			return appList.get(index);
		}

		public long getItemId(int id) {
			return id;
		}

		/**
		 * Reuses a recycled row through its tagged holder, then loads label and icon from
		 * PackageManager on every bind; if the package lookup throws, the exception is printed and
		 * the row shows a null label and icon.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			View convertView = view;
			AppViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(AppUtils.getContext())
						.inflate(R.layout.item_switch_setting, null);
				holder = new AppViewHolder();
				holder.appIcon = (ImageView) convertView
						.findViewById(R.id.app_icon);
				holder.appLabel = (TextView) convertView
						.findViewById(R.id.app_name);
				holder.stateView = (ImageView) convertView
						.findViewById(R.id.enabled_state);
			} else {
				holder = (AppViewHolder) convertView.getTag();
			}

			ImageView icon = holder.appIcon;
			TextView name = holder.appLabel;
			ImageView state = holder.stateView;
			String data = (String) getItem(position);

			int iconBig = (int) getResources().getDimension(
					R.dimen.switch_setting_app_icon_diameter_big);
			String appLabel = null;
			Drawable appIcon = null;
			PackageManager pm = getPackageManager();
			try {
				PackageInfo pkgInfo = pm.getPackageInfo(data, 0);
				appLabel = (String) pm.getPackageInfo(data, 0).applicationInfo
						.loadLabel(pm);
				appIcon = pkgInfo.applicationInfo.loadIcon(pm);
			} catch (Exception e) {
				e.printStackTrace();
			}

			name.setText(appLabel);
			icon.setImageDrawable(appIcon);
			if (isAppEnabled(data)) {
				state.setImageResource(R.drawable.switch_on);
			} else {
				state.setImageResource(R.drawable.switch_off);
			}
			// Rewritten on each bind because a recycled row can move to another position; the item
			// click handler reads this field to know which package it toggles.
			holder.packageName = data;
			convertView.setTag(holder);
			return convertView;
		}
	}

	/**
	 * Caches one row's child views plus the package it currently shows, stored as the row view's
	 * tag.
	 */
	private class AppViewHolder {
		public ImageView appIcon;
		public TextView appLabel;
		public ImageView stateView;
		public String packageName;
	}
}
