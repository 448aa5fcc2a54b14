/*
 * Shows a grid of apps that can be cloned, filled in the background from configured
 * recommendations, already-cloned plugin packages and other installed apps, and launches or sets
 * up a clone when an icon is tapped. initAppInfo runs on a worker thread and hands each grid item
 * to the Handler created with the fragment through addHotApp, while refreshAppGrid posts adapter
 * refreshes and passes the shared lists to HomeActivity. The adapter pads the grid to at least six
 * cells or a multiple of three. The fragment also listens on the EventBus for home-position ad
 * impressions, putting a fresh ad view last in the container, and shows one-time tutorial tooltips
 * after layout.
 */
package com.cmcm.multiaccount.ui.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.ad.base.NativeAd;
import com.cmcm.adsdk.AdManager;
import com.cmcm.common.statistics.StatsReporter;
import com.cmcm.multiaccount.HomeActivity;
import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.application.AppConfigManager;
import com.cmcm.multiaccount.model.AppConfigInfo;
import com.cmcm.multiaccount.model.PackageItem;
import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.ui.ViewHolder;
import com.cmcm.multiaccount.ui.activity.PackageListActivity;
import com.cmcm.multiaccount.ui.activity.PluginInstallActivity;
import com.cmcm.multiaccount.ui.widget.NonScrollableGridView;
import com.cmcm.multiaccount.ui.widget.TutorialGuides;
import com.cmcm.multiaccount.ui.widget.dragdrop.AppCell;
import com.cmcm.multiaccount.utils.BitmapLoader;
import com.cmcm.multiaccount.utils.ContextUtils;
import com.cmcm.multiaccount.utils.LogUtils;
import com.cmcm.multiaccount.utils.PreferenceUtils;
import com.cmcm.multiaccount.utils.ScreenUtils;
import com.cmcm.multiaccount.utils.ViewUtils;
import com.cmcm.privatealbum.widget.floatingactionbutton.AddFloatingActionButton;
import com.cmcm.sandbox.pm.PluginManager;
import com.cmcm.support.event.AdImpressionTracker;
import com.cmcm.support.event.Event;
import com.cmcm.support.event.EventBus;
import com.cmcm.support.event.EventHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements EventHandler so onHandleEvent receives bus events while registered, which is between
 * onCreate and onDestroy.
 */
public class CloneAppFragment extends BasicFragment implements EventHandler {
    public static final String TAG = LogUtils.makeTag(CloneAppFragment.class);
    private View mRootView;
    private LinearLayout mContainer;
    private NonScrollableGridView mGridApps;

    /**
     * Created when the fragment object is constructed, so it is bound to that thread's Looper;
     * grid list additions, adapter refreshes and ad view changes are all posted through it.
     */
    public Handler mHandler = new Handler();

    /**
     * Apps shown in the grid, in the order they were added; grid position i maps to index i, and
     * any cell past size() is a blank placeholder.
     */
    private ArrayList<PackageItem> mHotAppList;
    /**
     * Package names of installed apps that are not in the grid, not hidden and not this app;
     * passed to PackageListActivity under KEY_MORE_APP_LIST.
     */
    private ArrayList<String> mMoreAppList;

    private PackageAdapter mPkgAdapter;
    private RelativeLayout mBtnAddMore;
    private AddFloatingActionButton mFabAddMoreButton;
    /**
     * Kept so onPause can dismiss a tooltip that is still showing.
     */
    private TutorialGuides.Builder mBuilder;

    public static final String KEY_MORE_APP_LIST = "key_more_app_list";

    /**
     * Only fetched when mEnableAd is true, in onResume or lazily in onHandleEvent; onHandleEvent
     * builds the ad view from it.
     */
    private NativeAd mAd;
    private boolean mEnableAd = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy so the bus stops calling into a destroyed
        // fragment.
        EventBus.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be inflated before initView, which returns early while mRootView is null.
        mRootView = inflater.inflate(R.layout.fragment_general_app, container, false);
        initView();
        // Runs after initView so the adapter exists; it clears both lists and starts the
        // background loader.
        initAppInfo();

        // Read once per view creation; onResume and onHandleEvent check it before fetching an ad.
        mEnableAd = PreferenceUtils.isAdEnabled();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mPkgAdapter != null) {
            mPkgAdapter.notifyDataSetChanged();
        }
        // Runs on every resume, but only registers a layout listener while at least one guide is
        // still unshown.
        firstShowTutorialGuides();

        // getCount returns the padded cell count, not the list size: 4 apps give 6 and 7 apps give
        // 9, and that number is stored and reported as icon_num.
        int count = mPkgAdapter.getCount();
        if (count == 0) {
            count = PreferenceUtils.getHotAppIconCount();
        } else {
            PreferenceUtils.setHotAppIconCount(count);
        }
        // This page-view event uses action "1" and click_type "0"; the click handlers send action
        // "2" with click_type "3" for the add button and "1" for grid icons.
        final HashMap<String, String> map = new HashMap<>();
        map.put("app_name", "0");
        map.put("click_type", "0");
        map.put("action", "1");
        map.put("icon_num", count + "");
        StatsReporter.reportEventParams("multiapplock_mainpage", map);

        // Screen size is only logged here, in pixels and in dp.
        int dInPx  = ScreenUtils.getScreenWidth(mContext);
        int dInPy = ScreenUtils.getScreenHeight(mContext);
        LogUtils.debug(TAG, "screen width(px) = "+dInPx);
        LogUtils.debug(TAG, "screen height(px) = "+dInPy);
        LogUtils.debug(TAG, "screen width(dp) = "+ScreenUtils.pxToDp(mContext, dInPx));
        LogUtils.debug(TAG, "screen height(dp) = "+ScreenUtils.pxToDp(mContext, dInPy));

        // Fetched on every resume while ads are enabled, replacing any earlier mAd.
        if (mEnableAd) {
            mAd = AdManager.getInstance(getActivity()).getAd(AdManager.HOME_POSITION);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the tooltip so it does not stay over the paused screen.
        if (mBuilder != null) {
            mBuilder.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void initView() {
        if (mRootView == null)
            return;

        mGridApps = (NonScrollableGridView) mRootView.findViewById(R.id.grid_app);
        mContainer = (LinearLayout) mRootView.findViewById(R.id.ll_container);
        mBtnAddMore = (RelativeLayout) mRootView.findViewById(R.id.btn_more_apps);

        // HomeActivity receives this same adapter, grid and add-more layout, so it works on the
        // same objects this fragment updates.
        mPkgAdapter = new PackageAdapter();
        mGridApps.setAdapter(mPkgAdapter);

        if (null != mActivity && (mActivity instanceof HomeActivity)) {
            ((HomeActivity) mActivity).setAdapter(mPkgAdapter);
            ((HomeActivity) mActivity).setGridView(mGridApps);
            ((HomeActivity) mActivity).setLayoutAddMoreApp(mBtnAddMore);
        }

        mFabAddMoreButton = (AddFloatingActionButton) mRootView.findViewById(R.id.fab_add_more_button);
        // The intent carries mMoreAppList as it stands at tap time, so it holds only the names the
        // loader thread has added so far.
        mFabAddMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, PackageListActivity.class);
                intent.putExtra(KEY_MORE_APP_LIST, mMoreAppList);
                startActivity(intent);

                final HashMap<String, String> map = new HashMap<>();
                map.put("app_name", "0");
                map.put("click_type", "3");
                map.put("action", "2");
                map.put("icon_num", "0");
                StatsReporter.reportEventParams("multiapplock_mainpage", map);
            }
        });
        mGridApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past the list size are the blank padding cells from getCount, so
                // tapping them does nothing.
                if (position >= mHotAppList.size()) {
                    return;
                }

                PackageItem pkgItem = mHotAppList.get(position);
                String name = pkgItem.mPkgName;
                // A cloned app is launched directly; an app that is not cloned opens
                // PluginInstallActivity for that package instead.
                if (PreferenceUtils.isAppCloned(name)) {
                    BitmapLoader.launchApp(name, null, true, 1);
                    // The refreshed flag makes the RefreshApp broadcast go out only once per
                    // package, on its first launch.
                    if (!PreferenceUtils.isAppRefreshed(name)) {
                        PreferenceUtils.setAppRefreshed(name, true);
                        Intent i = new Intent("com.secondaccount.intent.action.RefreshApp");
                        i.putExtra("key_appclone_package_name", name);
                        mActivity.sendBroadcast(i);
                    }

                } else {
                    Intent clickIntent = new Intent(mContext, PluginInstallActivity.class);
                    clickIntent.putExtra("key_appclone_package_name", pkgItem.mPkgName);
                    startActivity(clickIntent);
                }

                // Clears the new-app flag on the first tap of a package.
                if (PreferenceUtils.isNewApp(pkgItem.mPkgName)) {
                    PreferenceUtils.setNewApp(pkgItem.mPkgName, false);
                }

                // Monitoring is requested on every tap, cloned or not.
                startServiceForAppMonitor(pkgItem.mPkgName);

                StatsReporter.reportEvent("multiapplock_app_active");

                HashMap<String, String> map = new HashMap<>();
                map.put("app_name", name);
                map.put("click_type", "1");
                map.put("action", "2");
                map.put("icon_num", "0");
                StatsReporter.reportEventParams("multiapplock_mainpage", map);
            }
        });
    }

    private void initAppInfo() {
        // Existing lists are cleared rather than replaced, so any holder of the same list objects
        // sees the reset.
        if (mHotAppList == null) {
            mHotAppList = new ArrayList<PackageItem>();
        } else {
            mHotAppList.clear();
        }

        if (mMoreAppList == null) {
            mMoreAppList = new ArrayList<String>();
        } else {
            mMoreAppList.clear();
        }

        // Loads in three phases with a grid refresh after each of the first two: recommended apps,
        // then cloned plugin apps, then the remaining installed apps for the more list.
        new Thread() {
            @Override
            public void run() {
                try {
                    int hotAppCount = 0;
                    //刷新
                    refreshAppGrid();
                    //查询安装的app
                    List<PackageInfo> installedApps = BitmapLoader.getInstalledPackages();
                    // Package name to PackageInfo lookup used by both later phases; a null result
                    // becomes an empty list, so the last phase loops zero times.
                    Map<String, PackageInfo> pkgInfoMap = new HashMap<String, PackageInfo>();
                    if (installedApps != null) {
                        LogUtils.debug(TAG, "installed apps number : " + installedApps.size());
                        for (PackageInfo packageInfo : installedApps) {
                            pkgInfoMap.put(packageInfo.packageName, packageInfo);
                        }
                    } else {
                        installedApps = new ArrayList<>();
                    }

                    //处理配置文件里的应用
                    LogUtils.debug(TAG, "process apps in config file...");
                    // Phase one walks the config in order, skipping excluded, uninstalled,
                    // recommend-disabled and hidden packages, and packages missing from
                    // pkgInfoMap.
                    List<AppConfigInfo> apkConfigList = AppConfigManager.getInstance().getConfigList();
                    // pkgSet holds only recommended names, so phase two does not add them twice;
                    // realHotAppSet holds every grid app and keeps them out of mMoreAppList.
                    Set<String> pkgSet = new HashSet<>();
                    Set<String> realHotAppSet = new HashSet<>();
                    for (AppConfigInfo configInfo : apkConfigList) {
                        if (AppConfigManager.isExcluded(configInfo.pkgName)) {
                            continue;
                        }
                        if (BitmapLoader.isPackageInstalled(configInfo.pkgName)
                                && !PreferenceUtils.isRecommendDisabled(configInfo.pkgName)
                                && !AppConfigManager.getInstance().isHiddenApp(configInfo.pkgName)) {
                            PackageInfo pkgInfo = pkgInfoMap.get(configInfo.pkgName);

                            if (pkgInfo != null) {
                                PackageItem pkgItem = new PackageItem(mContext, pkgInfo);
                                LogUtils.debug(TAG, "[recommend] add " + configInfo.pkgName);
                                addHotApp(pkgItem);
                                pkgSet.add(configInfo.pkgName);
                                realHotAppSet.add(configInfo.pkgName);

                                // 推荐的应用也需启动监控
                                startServiceForAppMonitor(configInfo.pkgName);

                                hotAppCount++;
                                // The cap is checked after the increment: with a max of 4 the loop
                                // stops right after the fourth app, and a max of 0 still lets one
                                // app in before the break.
                                if (hotAppCount >= PreferenceUtils.getMaxHotAppCount()) {
                                    break;
                                }
                            }
                        }
                    }
                    //刷新
                    refreshAppGrid();

                    //处理已有插件apk的应用
                    LogUtils.debug(TAG, "process apps whose plugin installed...");
                    // Waits at most 10 × 250 ms = 2.5 s for PluginManager to connect, then carries
                    // on whether or not it connected.
                    int waittingTryCount = 10;
                    while (!PluginManager.getInstance().isConnected() && waittingTryCount > 0) {
                        Thread.sleep(250);
                        waittingTryCount--;
                        LogUtils.debug(TAG, "try time = " +waittingTryCount);
                    }
                    // A RemoteException here, or an InterruptedException from the sleep above,
                    // jumps to the catch blocks and ends the thread, so the later phases do not
                    // run.
                    List<PackageInfo> pluginApps = PluginManager.getInstance().getInstalledPackages(0);
                    Map<String, PackageInfo> pluginPkgMap = new HashMap<String, PackageInfo>();
                    if (pluginApps != null) {
                        LogUtils.debug(TAG, "plugin apps number : " + pluginApps.size());
                        for (PackageInfo packageInfo : pluginApps) {
                            pluginPkgMap.put(packageInfo.packageName, packageInfo);
                        }
                    } else {
                        pluginApps = new ArrayList<>();
                    }
                    // Phase two adds every cloned plugin package that was not recommended, is
                    // still on the device and is not hidden, with no count cap.
                    for (PackageInfo pluginPkg : pluginApps) {
                        if (AppConfigManager.isExcluded(pluginPkg.packageName)) {
                            continue;
                        }
                        if (PreferenceUtils.isAppCloned(pluginPkg.packageName)
                                && !pkgSet.contains(pluginPkg.packageName)
                                && pkgInfoMap.get(pluginPkg.packageName) != null
                                && !AppConfigManager.getInstance().isHiddenApp(pluginPkg.packageName)) {
                            LogUtils.debug(TAG, "[installed] add " + pluginPkg.packageName);
                            // The grid item is built from the device's PackageInfo, not the
                            // plugin's copy.
                            PackageItem pkgItem = new PackageItem(mContext, pkgInfoMap.get(pluginPkg.packageName));
                            addHotApp(pkgItem);
                            realHotAppSet.add(pkgItem.mPkgName);

                            startServiceForAppMonitor(pkgItem.mPkgName);
                        }
                    }

                    //刷新
                    refreshAppGrid();

                    //处理已经安装了的
                    LogUtils.debug(TAG, "process apps which are installed...");
                    // Phase three keeps only user apps or updated system apps; it adds names to
                    // mMoreAppList directly and posts no refresh afterwards.
                    for (PackageInfo info : installedApps) {
                        if (BitmapLoader.isUserApp(info) || BitmapLoader.isUpdatedSystemApp(info)) {
                            if (!ContextUtils.getAppContext().getPackageName().equals(info.packageName)
                                    && !realHotAppSet.contains(info.packageName)
                                    && !AppConfigManager.getInstance().isHiddenApp(info.packageName)) {
                                mMoreAppList.add(info.packageName);
                            }
                        }
                    }
                } catch (RemoteException e){
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void refreshAppGrid() {
        // Posted to the same Handler as addHotApp, so it runs after every addition posted before
        // it and the refresh sees those items.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPkgAdapter != null) {
                    mPkgAdapter.notifyDataSetChanged();
                }
                if (null != mActivity && (mActivity instanceof HomeActivity)) {
                    ((HomeActivity) mActivity).setHotAppList(mHotAppList);
                    ((HomeActivity) mActivity).setMoreAppList(mMoreAppList);
                }
            }
        });
    }

    /**
     * Adds the item on the thread that owns mHandler, so the adapter only sees the list change there.
     */
    private void addHotApp(final PackageItem pkgItem) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posted runnables run in order, so grid order matches the order in which the
                // loader found the apps.
                mHotAppList.add(pkgItem);
            }
        });
    }

    /**
     * Also called from the loader thread; every call sends the package name under
     * add_app_monitor_target to SecondaryAccountService.
     */
    private void startServiceForAppMonitor(String pkgName) {
        Intent intent = new Intent(mContext, SecondaryAccountService.class);
        intent.putExtra("add_app_monitor_target", pkgName);
        mActivity.startService(intent);
    }

    public void firstShowTutorialGuides() {
        if (mGridApps != null && mBtnAddMore != null) {
            final boolean addGuideHadShown = PreferenceUtils.isAddGuideShown();
            final boolean dragGuideHadShown = PreferenceUtils.isDragGuideShown();

            if (!addGuideHadShown || !dragGuideHadShown) {
                // The listener waits for a layout pass, so the grid cells exist before an anchor
                // is chosen.
                mGridApps.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // 移除监听,否则会触发多次
                        ViewUtils.removeGlobalLayoutListener(mGridApps, this);

                        // ViewTreeObserver 触发之后,控件仍然可能不显示,防止显示异常
                        if(null != mHotAppList) {
                            try {
                                // Empty list gives the add guide on the add-more button; apps but
                                // none cloned gives the clone guide on cell 0; otherwise the drag
                                // guide goes on the first cloned cell. For [A, B(cloned)], index
                                // is 1 and the drag guide anchors on child 1. Each case returns if
                                // its guide was already shown.
                                int hotSize = mHotAppList.size();
                                int index = -1;

                                boolean needGuideAdd = (hotSize == 0);

                                mBuilder = new TutorialGuides.Builder(mActivity);
                                RectF rect = null;
                                String tip = "";
                                View anchor = null;

                                if(!needGuideAdd) {
                                    for(int i = 0; i < mHotAppList.size(); i++) {
                                        PackageItem pkgItem = mHotAppList.get(i);
                                        String name = pkgItem.mPkgName;
                                        if (PreferenceUtils.isAppCloned(name)) {
                                            index = i;
                                            break;
                                        }
                                    }

                                    if(index == -1) {
                                        if(addGuideHadShown) {
                                            return;
                                        }
                                        // The cell must already be laid out; if getChildAt returns
                                        // null, the null check below ends without a tooltip.
                                        anchor = mGridApps.getChildAt(0);
                                        tip = getString(R.string.clone_guide_tooltip);

                                        mBuilder.setCancelable(true);
                                        mBuilder.setOnDismissListener(new TutorialGuides.OnDismissListener() {
                                            @Override
                                            public void onDismiss(TutorialGuides tutorialGuides) {
                                                // The shown flag is saved only on dismiss, so the
                                                // guide comes back on later resumes until the user
                                                // dismisses it.
                                                PreferenceUtils.setAddGuideShown(true);
                                            }
                                        });
                                    } else if(index >= 0 && index < mHotAppList.size()) {
                                        if(dragGuideHadShown) {
                                            return;
                                        }
                                        anchor = mGridApps.getChildAt(index);
                                        tip = getString(R.string.drag_guide_tooltip);
                                        mBuilder.setCancelable(true);
                                        mBuilder.setOnDismissListener(new TutorialGuides.OnDismissListener() {
                                            @Override
                                            public void onDismiss(TutorialGuides tutorialGuides) {
                                                PreferenceUtils.setDragGuideShown(true);
                                            }
                                        });
                                    }

                                    if(anchor == null) {
                                        return;
                                    }
                                    // The tooltip is anchored on the icon view inside the cell,
                                    // with its screen rectangle from ViewUtils, not on the whole
                                    // cell.
                                    View ic = anchor.findViewById(R.id.img_app_icon);
                                    if(ic == null) {
                                        return;
                                    }
                                    rect = ViewUtils.getViewRect(ic);
                                    mBuilder.setAnchor(ic, rect);
                                } else {
                                    if(addGuideHadShown) {
                                        return;
                                    }
                                    tip = getString(R.string.add_guide_tooltip);
                                    // The add guide anchors on the add-more layout itself and,
                                    // unlike the grid-cell guides, does not call setCancelable.
                                    mBuilder.setAnchorView(mBtnAddMore);
                                    mBuilder.setOnDismissListener(new TutorialGuides.OnDismissListener() {
                                        @Override
                                        public void onDismiss(TutorialGuides tutorialGuides) {
                                            PreferenceUtils.setAddGuideShown(true);
                                        }
                                    });
                                }

                                // Any exception while building or showing is caught and printed,
                                // so the layout callback does not crash.
                                mBuilder.setText(tip).setGravity(Gravity.TOP).build().show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    private class PackageAdapter extends BaseAdapter {

        private AbsListView.LayoutParams cellLayoutParams;

        public PackageAdapter() {
            // Square cells a third of the screen width wide, for example 360 × 360 px on a 1080 px
            // wide screen.
            int cellSize = ScreenUtils.getScreenWidth(ContextUtils.getAppContext()) / 3;
            cellLayoutParams = new AbsListView.LayoutParams(cellSize, cellSize);
        }

        @Override
        public int getCount() {
            // 至少显示6个，不够则显示空图标占位；超过6个时补齐为3的倍数
            int count = 0;
            if (mHotAppList == null) {
                count = 0;
            }else {
                count = mHotAppList.size();
            }
            // Rounds up to a whole row of three: 7 apps give 3 - 1 + 7 = 9 cells, while 9 apps
            // stay at 9; 0 to 6 apps always give 6.
            if (count > 6) {
                if (count % 3 == 0) {
                    return count;
                }
                return (3 - count % 3 + count);
            }
            return 6;
        }

        @Override
        public Object getItem(int position) {
            // Padding positions have no item and return null.
            if (position < mHotAppList.size())
                return mHotAppList.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // New cells are created only when there is no recycled view to reuse.
                convertView = new AppCell(mContext, "tag_general_app");
            }

            ImageView imgCloned = (ImageView) ViewHolder.get(convertView, R.id.img_cloned);
            ImageView imgIcon = (ImageView) ViewHolder.get(convertView, R.id.img_app_icon);
            TextView txtLabel = (TextView) ViewHolder.get(convertView, R.id.txt_app_name);
            ImageView imgIconBadge = (ImageView) ViewHolder.get(convertView, R.id.img_app_icon_badge);

            // Recycled cells get every view's visibility set again, so a former app cell reused as
            // padding shows nothing from its old app.
            if (position < mHotAppList.size()) {
                PackageItem pkgItem = mHotAppList.get(position);
                if (PreferenceUtils.isAppCloned(pkgItem.mPkgName)) {
                    imgCloned.setVisibility(View.VISIBLE);
                } else {
                    imgCloned.setVisibility(View.INVISIBLE);
                }

                txtLabel.setText(pkgItem.mLabel);
                imgIcon.setBackground(BitmapLoader.getAppIcon(pkgItem.mPkgName));
                imgIcon.setVisibility(View.VISIBLE);
                txtLabel.setVisibility(View.VISIBLE);

                if (PreferenceUtils.isBadgeVisible(pkgItem.mPkgName)) {
                    imgIconBadge.setVisibility(View.VISIBLE);
                } else {
                    imgIconBadge.setVisibility(View.INVISIBLE);
                }
            } else {
                imgCloned.setVisibility(View.INVISIBLE);
                imgIcon.setVisibility(View.INVISIBLE);
                txtLabel.setVisibility(View.INVISIBLE);
                imgIconBadge.setVisibility(View.INVISIBLE);
            }
            // Set on every bind so each cell, new or recycled, stays square.
            convertView.setLayoutParams(cellLayoutParams);

            return convertView;
        }
    }

    @Override
    public void onHandleEvent(Event event) {
        // Only impression events for the home ad position are handled; all other events are
        // ignored.
        if(event != null && (event instanceof AdImpressionTracker)) {
            if (AdManager.HOME_POSITION == ((AdImpressionTracker) event).getPosition()) {
                // Fetches an ad lazily when onResume did not get one, still only while ads are
                // enabled.
                if (mAd == null && mEnableAd) {
                    mAd = AdManager.getInstance(getActivity()).getAd(AdManager.HOME_POSITION);
                }
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mContainer != null) {
                            // The first child is kept and the last child is removed before adding
                            // the new ad, so repeated events replace the last view instead of
                            // stacking ads.
                            if(mContainer.getChildCount()>1){
                                mContainer.removeViewAt(mContainer.getChildCount() - 1);
                            }

                            // If createAdView returns null, the old last child has already been
                            // removed and nothing takes its place.
                            View v = AdManager.getInstance(getActivity()).createAdView(mAd, true);
                            if (v != null) {
                                mContainer.addView(v);

                            }
                        }
                    }

                });

            }
        }
    }
}
