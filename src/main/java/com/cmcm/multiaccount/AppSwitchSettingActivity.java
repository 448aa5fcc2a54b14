/*
 * Lists the packages from AppPrefs.getAppList(), each with an on/off switch for one of two
 * settings chosen by the "key_startup_type" extra, "float_win" or "notify_bar". Tapping a row
 * flips the stored flag through setAppEnabled, which also triggers that setting's side effect: a
 * clear-cover-data mark, or a refresh or clear broadcast. isAppEnabled and setAppEnabled both
 * branch on startupType, so any other value shows every switch off and stores nothing on tap. When
 * the screen stops, one statistics record per listed package reports its current state.
 */
package com.cmcm.multiaccount;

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

import com.cmcm.common.statistics.StatisticsReporter;
import com.cmcm.multiaccount.utils.AccountUtils;
import com.cmcm.multiaccount.utils.AppPrefs;

import java.util.HashMap;
import java.util.List;

public class AppSwitchSettingActivity extends Activity {

	/**
	 * Decides which preference set every read, write and report uses; null or unknown values match
	 * neither branch.
	 */
	private String startupType = null;
	private ListView listView = null;
	/**
	 * Loaded once in onCreate; the adapter and onStop both iterate it, so it is not reloaded while
	 * the screen is open.
	 */
	private List<String> appList = null;
	private AppListAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_switch_setting);

		startupType = getIntent().getStringExtra("key_startup_type");

		RelativeLayout naviBar = (RelativeLayout) findViewById(R.id.navi_bar);

		TextView title = (TextView) naviBar.findViewById(R.id.titleTextView);
		listView = (ListView) findViewById(R.id.list_view);

		appList = AppPrefs.getAppList();
		adapter = new AppListAdapter();
		listView.setAdapter(adapter);

		// The title keeps its layout default when startupType matches neither setting.
		if ("float_win".equals(startupType)) {
			title.setText(getString(R.string.float_win_setting_page));
		} else if ("notify_bar".equals(startupType)) {
			title.setText(getString(R.string.notify_bar_setting_page));
		}

		naviBar.findViewById(R.id.titleBackView).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getView attached this holder to the row, so it names the package shown in that
				// row even after the view was recycled.
				ViewHolder holder = (ViewHolder) view.getTag();
				ImageView state = holder.stateView;
				String appName = holder.packageName;
				// The switch image is changed here directly rather than through
				// notifyDataSetChanged, so the row shows the new state before getView runs again.
				if (isAppEnabled(appName)) {
					state.setImageResource(R.drawable.switch_off);
					setAppEnabled(appName, false);
				} else {
					state.setImageResource(R.drawable.switch_on);
					setAppEnabled(appName, true);
				}
				
				// For the notification-bar setting, every tap, on or off, writes "notbar"=true
				// into a preferences file named after the package, opened in MODE_MULTI_PROCESS.
				if ("notify_bar".equals(startupType)) {
                    SharedPreferences sp = AccountUtils.getContext().getSharedPreferences(appName,
                            Context.MODE_MULTI_PROCESS);
                    SharedPreferences.Editor editor = sp.edit(); 
                    editor.putBoolean("notbar", true);
                    editor.commit();
                }
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();

        // Unknown types leave both strings empty, and the loop below still sends its reports with
        // those empty values.
        String table = "";
        String type = "";
        if ("float_win".equals(startupType)) {
            table = "multiapplock_coverpage_set";
            type = "coverpage_app_list";
        } else if ("notify_bar".equals(startupType)) {
            table = "multiapplock_notifitionbar_set";
            type = "notificationbar_app_list";
        }
		
        for (String appName : appList) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put(type, appName);
            // Status "1" means enabled and "2" disabled; for example, three listed apps with only
            // the second enabled give statuses 2, 1, 2.
            data.put("status", isAppEnabled(appName) ? "1" : "2");
            StatisticsReporter.report(table, data);
        }
	}

	/**
	 * Returns false for any startupType other than the two known ones.
	 */
	private boolean isAppEnabled(String appName) {
		boolean enabled = false;
		if ("float_win".equals(startupType)) {
			enabled = AppPrefs.isFloatWinEnabled(appName);
		} else if ("notify_bar".equals(startupType)) {
			enabled = AppPrefs.isNotifyBarEnabled(appName);
		}
		return enabled;
	}

	private void setAppEnabled(String appName, boolean enabled) {
		if ("float_win".equals(startupType)) {
			AppPrefs.setFloatWinEnabled(appName, enabled);

			if (!enabled) { // 关闭覆盖页清除数据
				AppPrefs.setClearCoverData(appName, true);
			}

		} else if ("notify_bar".equals(startupType)) {
			// Every change also broadcasts the package name in "key_appclone_package_name", so
			// listeners for these two actions learn which package was added or removed.
			AppPrefs.setNotifyBarEnabled(appName, enabled);

			if (enabled) { // 添加
				Intent intent = new Intent("com.secondaccount.intent.action.RefreshApp");
				intent.putExtra("key_appclone_package_name",
						appName);
				sendBroadcast(intent);
			} else { // 删除
				Intent intent = new Intent("com.secondaccount.intent.action.ClearApp");
				intent.putExtra("key_appclone_package_name",
						appName);
				sendBroadcast(intent);
			}
		}
	}

	/**
	 * Adapter over appList; each row shows the app label, the app icon and the current switch
	 * state for the active setting.
	 */
	private class AppListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list is shown as an empty list.
			return appList == null ? 0 : appList.size();
		}

		@Override
		public Object getItem(int i) {
			return appList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {

			ViewHolder holder = null;

			// A new row is inflated only when no recycled view is passed in; its holder is
			// attached by setTag at the end so later reuse and clicks can find it.
			if (view == null) {
				view = LayoutInflater.from(AccountUtils.getContext()).inflate(
						R.layout.item_switch_setting, null);

				holder = new ViewHolder();
				holder.iconView = (ImageView) view.findViewById(R.id.app_icon);
				holder.nameView = (TextView) view.findViewById(R.id.app_name);
				holder.stateView = (ImageView) view
						.findViewById(R.id.enabled_state);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			ImageView icon = holder.iconView;
			TextView name = holder.nameView;
			ImageView state = holder.stateView;

			// 设置数据
			String data = (String) getItem(i);
			int iconSize = (int) getResources().getDimension(
					R.dimen.switch_setting_app_icon_diameter_big);

			Drawable appIcon = null;
			String appLabel = null;
			PackageManager pm = getPackageManager();

			// If the package can't be looked up, for example because it is no longer installed,
			// the exception is printed and the label and icon stay null, so the row shows empty
			// text and no image.
			try {
			    PackageInfo pi = pm.getPackageInfo(data, 0);
				appLabel = (String) pm.getPackageInfo(data, 0).applicationInfo
						.loadLabel(pm);
			    appIcon = pi.applicationInfo.loadIcon(pm);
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

			// Set on every bind, so a recycled row's holder always names the package it currently
			// shows.
			holder.packageName = data;

			view.setTag(holder);

			return view;
		}
	}

	/**
	 * Caches a row's child views and its package name; stored as the row view's tag.
	 */
	private class ViewHolder {
		public ImageView iconView;
		public TextView nameView;
		public ImageView stateView;
		public String packageName;
	}
}
