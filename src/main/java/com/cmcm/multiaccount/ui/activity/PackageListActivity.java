/*
 * Lists installed apps whose package names arrive in the launch intent, under a header showing how
 * many remain. Tapping a row opens AccountManageActivity for that package, clears its new flag,
 * asks SecondaryAccountService to monitor it and, when a plugin is installed for it, sends the
 * plugin PACKAGE_ADDED broadcast. The receiver registered in onCreate handles that broadcast by
 * dropping the matching item and updating the header count, so an opened plugin app leaves the
 * list.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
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

import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.model.PackageItem;
import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.ui.ViewHolderUtils;
import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.multiaccount.utils.LogUtils;
import com.cmcm.multiaccount.utils.PluginAppUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class PackageListActivity extends Activity {

    private ListView listView;

    private RelativeLayout headerView;

    private TextView moreAppsText;

    private PackageAdapter adapter;

    private ArrayList<PackageItem> packageItems;

    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                LogUtils.debug(PackageListActivity.TAG, "package action = " + action);
                String host = intent.getData().getHost();
                LogUtils.debug(PackageListActivity.TAG, "package name = " + host);
                if (action.equals("android.intent.action.PACKAGE_ADDED") || action.equals("android.intent.action.PACKAGE_REMOVED")) {
                    return;
                }
                if (action.equals("com.cmcm.doirplugin.PACKAGE_ADDED")) {
                    // A package added to the plugin leaves this list
                    PackageItem deleteItem = null;
                    // The scan does not stop at a match, so if a name occurs twice the last
                    // matching item is chosen.
                    Iterator<PackageItem> it = PackageListActivity.this.packageItems.iterator();
                    while (it.hasNext()) {
                        PackageItem item = it.next();
                        if (item.mPkgName.equals(host)) {
                            deleteItem = item;
                        }
                    }
                    if (deleteItem != null) {
                        PackageListActivity.this.packageItems.remove(deleteItem);
                        PackageListActivity.this.adapter.notifyDataSetChanged();
                        // The header count is recomputed from the list size, e.g. 4 items before
                        // removal show 3 afterwards.
                        PackageListActivity.this.moreAppsText.setText(String.format(PackageListActivity.this.getString(R.string.more_apps), Integer.valueOf(PackageListActivity.this.packageItems.size())));
                    }
                } else if (action.equals("com.cmcm.doirplugin.PACKAGE_REMOVED")) {
                }
            }
        };
    public static final String TAG = LogUtils.buildClassTag(PackageListActivity.class);

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_package_list);
        // A missing extra leaves the list empty; names the PackageManager cannot resolve are
        // skipped, so the header count can be lower than the number of names passed in.
        ArrayList<String> pkgList = (ArrayList) getIntent().getSerializableExtra("key_more_app_list");
        this.packageItems = new ArrayList<>();
        if (pkgList != null) {
            for (String pkgName : pkgList) {
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(pkgName, 0);
                    if (packageInfo != null) {
                        this.packageItems.add(new PackageItem(this, packageInfo));
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        this.listView = (ListView) findViewById(R.id.list_more_apps);
        // Inflated with the ListView as parent only for layout params, then added as a header
        // before setAdapter is called.
        this.headerView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.header_package_list, this.listView, false);
        this.moreAppsText = (TextView) this.headerView.findViewById(R.id.txt_more_apps);
        this.moreAppsText.setText(String.format(getString(R.string.more_apps), Integer.valueOf(this.packageItems.size())));
        this.listView.addHeaderView(this.headerView);
        this.adapter = new PackageAdapter();
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions include the header: with one header, position 0 is the header and is
                // ignored, and position 1 maps to packageItems index 0.
                if (position < PackageListActivity.this.listView.getHeaderViewsCount()) {
                    return;
                }
                int headerViewsCount = position - PackageListActivity.this.listView.getHeaderViewsCount();
                PackageItem packageItem = (PackageItem) PackageListActivity.this.packageItems.get(headerViewsCount);
                Intent intent = new Intent(PackageListActivity.this, AccountManageActivity.class);
                intent.putExtra("key_appclone_package_name", packageItem.mPkgName);
                intent.putExtra("key_jump_from_package_list", true);
                PackageListActivity.this.startActivity(intent);
                if (AppPrefs.isAppNew(packageItem.mPkgName)) {
                    AppPrefs.setAppNew(packageItem.mPkgName, false);
                }
                // This broadcast also reaches this activity's own receiver, which removes the
                // tapped item from the list.
                if (PluginAppUtils.isPluginInstalled(packageItem.mPkgName)) {
                    Intent intent2 = new Intent("com.cmcm.doirplugin.PACKAGE_ADDED");
                    intent2.setData(Uri.parse("package://" + packageItem.mPkgName));
                    PackageListActivity.this.sendBroadcast(intent2);
                }
                Intent intent3 = new Intent(PackageListActivity.this, SecondaryAccountService.class);
                intent3.putExtra("add_app_monitor_target", packageItem.mPkgName);
                PackageListActivity.this.startService(intent3);
            }
        });
        findViewById(R.id.layout_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PackageListActivity.this.finish();
            }
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        intentFilter.addAction("com.cmcm.doirplugin.PACKAGE_ADDED");
        intentFilter.addAction("com.cmcm.doirplugin.PACKAGE_REMOVED");
        intentFilter.addDataScheme("package");
        registerReceiver(this.packageReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        if (this.packageReceiver != null) {
            unregisterReceiver(this.packageReceiver);
        }
        super.onDestroy();
    }

    /**
     * Reads straight from packageItems, so any change to that list must be followed by
     * notifyDataSetChanged, as the receiver does.
     */
    public class PackageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return PackageListActivity.this.packageItems == null ? 0 : PackageListActivity.this.packageItems.size();
        }

        @Override
        public Object getItem(int position) {
            return (PackageItem) PackageListActivity.this.packageItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the recycled row when one is passed in and looks up its icon and label views
         * through ViewHolderUtils; the icon is set as the view background.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            PackageItem packageItem = (PackageItem) PackageListActivity.this.packageItems.get(position);
            if (view == null) {
                view = LayoutInflater.from(PackageListActivity.this).inflate(R.layout.item_list_app, viewGroup, false);
            }
            ImageView imageView = (ImageView) ViewHolderUtils.findView(view, R.id.img_app_icon);
            TextView textView = (TextView) ViewHolderUtils.findView(view, R.id.txt_app_name);
            textView.setText(packageItem.mLabel);
            imageView.setBackground(PluginAppUtils.getPackageIcon(packageItem.mPkgName));
            return view;
        }
    }
}
