/*
 * Shows a grid of private-app slots, one per tag in the map built by initAppData, with a lock
 * screen view that covers the grid until the user unlocks. onCreateView builds the grid and then
 * starts a background load; applyAppData posts the results to the main thread, and refreshAppGrid
 * redraws the grid and hands the map to HomeActivity. Resume and screen-on show the lock screen
 * once the guide flag is set, and unlocking either starts safe-question setup or hides the lock
 * and loads an ad. Tutorial bubbles are driven by messages on the handler given to HomeActivity,
 * and their dismiss chain ends by showing the lock screen. Tapping a slot opens the album,
 * launches a cloned app, or offers a choice dialog.
 */
package com.cmcm.multiaccount.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcm.adsdk.NativeAdManager;
import com.cmcm.ad.base.NativeAd;
import com.cmcm.multiaccount.HomeActivity;
import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.application.AppManager;
import com.cmcm.multiaccount.model.AppConfigInfo;
import com.cmcm.multiaccount.model.PackageItem;
import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.ui.ViewFinder;
import com.cmcm.multiaccount.ui.activity.AppLockSafeQuestionActivity;
import com.cmcm.multiaccount.ui.activity.PluginInstallActivity;
import com.cmcm.multiaccount.ui.view.AppLockScreenView;
import com.cmcm.multiaccount.ui.widget.NonScrollableGridView;
import com.cmcm.multiaccount.ui.widget.TutorialGuides;
import com.cmcm.multiaccount.ui.widget.dialog.CustomDialog;
import com.cmcm.multiaccount.ui.widget.dragdrop.AppCell;
import com.cmcm.multiaccount.utils.AppContext;
import com.cmcm.multiaccount.utils.BitmapLoader;
import com.cmcm.multiaccount.utils.DimenUtils;
import com.cmcm.multiaccount.utils.SettingsUtils;
import com.cmcm.multiaccount.utils.ViewContext;
import com.cmcm.multiaccount.utils.ViewUtils;
import com.cmcm.privatealbum.AlbumActivity;
import com.cmcm.support.event.AdImpressionTracker;
import com.cmcm.support.event.EventBus;
import com.cmcm.support.event.EventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Listens on the shared EventBus, registered in onCreate and unregistered in onDestroy, so that ad
 * impression events can rebuild the ad view at the bottom of the container.
 */
public class PrivateAppFragment extends BasicFragment implements EventListener {

    /**
     * Keyed by tag; its size is the number of live grid slots, and a grid position indexes the
     * same order as getPrivateAppTags(). It starts as an empty map so size() works before the load
     * finishes, and applyAppData later replaces it whole on the main thread.
     */
    private HashMap<String, ArrayList<PackageItem>> mPrivateHotAppMap;
    private PrivateAppGridAdapter mPkgAdapter;
    private NonScrollableGridView mGridPrivateApps;
    /**
     * Request code for the safe-question activity, matched in onActivityResult.
     */
    private static final int CODE_INIT_SAFE_QUESTION = 6;
    /**
     * Message codes handled by handler below; HomeActivity receives that handler in initView and
     * can send these codes.
     */
    public static final int MSG_SHOW_TUTORIAL_DIALOG = 3;
    public static final int MSG_HIDE_TUTORIAL_DIALOG = 4;
    /**
     * A Handler built with no looper binds to the thread that constructs the fragment, so
     * runnables posted from the loader thread run there.
     */
    public Handler mHandler = new Handler();
    /**
     * -1 means no slot has been tapped yet; launchClonePrivateApp refuses to launch while it is
     * -1.
     */
    public int mCurrentItemPosition = -1;
    private View mRootView;
    private View mToturialBg;
    /**
     * Checked row in the choice dialog, -1 for none. It is not reset between dialogs, so it can
     * exceed the size of a later, shorter list; the positive button checks for that.
     */
    private int mDefaultCheckedItem = 0;
    private TutorialGuides.Builder mBuilder = null;
    private TutorialGuides.Builder mNoPrivateAppBuilder = null;
    /**
     * Tutorial page index: 0 and 1 are anchored bubbles and 2 is the last page.
     * closeTutorialDialog also sets it to 2, and any value above 2 stops the chain.
     */
    private int mTutorialShowPages = 0;
    //定义隐私应用列表
    private ArrayList<PackageItem> mPrivateBrowserList;
    /**
     * Set only by applyAppData; unlike the browser list, the package receiver does not update it.
     */
    private ArrayList<PackageItem> mPrivateAlbumList;

    private CustomDialog mShowPrivateAppsDialog = null;
    private NativeAd mAd;
    private LinearLayout mContainer;
    /**
     * Set after a successful safe-question result so that the onResume that follows does not lock
     * the screen again; onPause clears it.
     */
    private boolean mFormHomeResetPassword = false;
    private AppLockScreenView mAppLockScreenView;
    /**
     * Read from settings in onCreateView. It gates every ad load, so setUserVisibleHint loads
     * nothing before the view exists.
     */
    private boolean mEnableAd = false;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SHOW_TUTORIAL_DIALOG:
                // Restarts from the first page even if closeTutorialDialog has left the counter at
                // 2.
                mTutorialShowPages = 0;
                firstShowTutorialGuides();
                break;
            case MSG_HIDE_TUTORIAL_DIALOG:
                closeTutorialDialog();
                break;
            }
        }
    };

    /**
     * Sets the counter to the last page first. If the dismiss listener then runs, the counter
     * passes 2 and the chain goes to the lock screen instead of opening another bubble.
     */
    private void closeTutorialDialog() {
        mTutorialShowPages = 2;
        if (mBuilder != null) {
            mBuilder.dismiss();
            mBuilder = null;
        }
    }

    /**
     * Registered for screen on/off in onCreate. Screen-on resets the tutorial and locks the space
     * again once the guide is done; screen-off drops any open bubble.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            switch (intent.getAction()) {
            case Intent.ACTION_SCREEN_ON:
                mTutorialShowPages = 0;
                if (SettingsUtils.isPrivateGuideShown()) {
                    showAppLockScreenView();
                }
                break;
            case Intent.ACTION_SCREEN_OFF:
                closeTutorialDialog();
                break;
            }
        }
    };

    /**
     * Keeps mPrivateBrowserList in step with installs and removals. Because applyAppData stores
     * this same list object in mPrivateHotAppMap, changes here also show through the map. No
     * redraw is triggered here; the grid picks up the change on its next notify, such as in
     * onResume.
     */
    private BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            String data = intent.getDataString();
            // Before the loader has delivered its lists there is nothing to update, so events
            // arriving then are dropped.
            if (action == null || TextUtils.isEmpty(data)
                    || mPrivateBrowserList == null) {
                return;
            }
            // The data string is a package URI. For example, "package:com.example.browser" has ':'
            // at index 7, so the name starts at 8; with no ':', indexOf returns -1 and the whole
            // string is kept.
            String pkgName = data.substring(data.indexOf(':') + 1, data.length());
            if (TextUtils.isEmpty(pkgName)) {
                return;
            }

            switch (action) {
            case Intent.ACTION_PACKAGE_REMOVED:
                // Only packages configured with the Private_Browser tag matter; the loop stops at
                // the first matching config.
                for (final AppConfigInfo appConfigInfo : AppManager.getInstance().getAppConfigs()) {
                    if (appConfigInfo != null
                            && appConfigInfo.pkgName.equals(pkgName)
                            && "Private_Browser".equals(appConfigInfo.appTag)) {
                        Iterator<PackageItem> itemIterator = mPrivateBrowserList.iterator();
                        while (itemIterator.hasNext()) {
                            PackageItem info = itemIterator.next();
                            if (pkgName.equals(info.mPkgName)) {
                                // Clears the cloned flag before dropping the item, so the slot no
                                // longer reports a clone for this package.
                                SettingsUtils.setAppCloned(info.mPkgName, false);
                                itemIterator.remove();
                            }
                        }
                        break;
                    }
                }
                break;
            case Intent.ACTION_PACKAGE_ADDED:
                for (final AppConfigInfo appConfigInfo : AppManager.getInstance().getAppConfigs()) {
                    if (appConfigInfo != null
                            && appConfigInfo.pkgName.equals(pkgName)
                            && "Private_Browser".equals(appConfigInfo.appTag)) {
                        // A package the manager cannot resolve is skipped, so the list only ever
                        // gains resolvable items.
                        PackageInfo packageInfo = AppManager.getInstance().getPackageInfo(pkgName);
                        if (packageInfo != null) {
                            PackageItem info = new PackageItem(mContext, packageInfo);
                            mPrivateBrowserList.add(info);
                        }
                        break;
                    }
                }
                break;
            }
        }
    };

    /**
     * Unlocking does not hide the lock while no safe question exists: setup runs for a result, and
     * onActivityResult decides whether to hide or show the lock again.
     */
    private AppLockScreenView.OnUnlockListener mOnUnlockListener = new AppLockScreenView.OnUnlockListener() {

        @Override
        public void onUnlock() {
            if (!SettingsUtils.isSafeQuestionSet()){
                Intent intent = new Intent(mContext,
                        AppLockSafeQuestionActivity.class);
                startActivityForResult(intent, CODE_INIT_SAFE_QUESTION);
            } else {
                hideAppLockScreenView();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Paired with the unregister in onDestroy; both use mContext, so registering and
        // unregistering must go through the same context.
        mContext.registerReceiver(mReceiver, intentFilter);

        IntentFilter intentPackageFilter = new IntentFilter();
        intentPackageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentPackageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of them.
        intentPackageFilter.addDataScheme("package");
        mContext.registerReceiver(mPackageReceiver, intentPackageFilter);
        EventBus.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext.unregisterReceiver(mReceiver);
        mContext.unregisterReceiver(mPackageReceiver);
        EventBus.getInstance().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initView must run before initAppData, because the posted refreshAppGrid notifies
		// mPkgAdapter, which initView creates.
		mRootView = inflater.inflate(R.layout.fragment_private_app, null);
		initView();
		initAppData();
        mEnableAd = SettingsUtils.isPrivateAdEnabled();
		return mRootView;
	}

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            // Loads an ad at most once per fragment through this path. mAd stays set afterwards,
            // and later reloads come from hideAppLockScreenView.
            if (SettingsUtils.canShowPrivateAd() && mAd == null && mEnableAd) {
                mAd = NativeAdManager.getInstance(getActivity())
                        .loadAd(NativeAdManager.AD_POSITION_PRIVATE_APP);
            }
        }
    }
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
    	super.onActivityCreated(savedInstanceState);
    }

    private void showAppLockScreenView() {
        // With the lock disabled, going straight to hide still marks the space unlocked and loads
        // the ad.
        if (!SettingsUtils.isPrivateLockEnabled()) {
            hideAppLockScreenView();
            return;
        }

        mToturialBg.setVisibility(View.GONE);
        mAppLockScreenView.prepare();
        // The normal unlock mode needs both a stored password and a safe question. If either is
        // missing, the view opens in reset mode on a white background, so the user sets them up.
        if (!TextUtils.isEmpty(SettingsUtils.getPrivateLockPassword()) && SettingsUtils.isSafeQuestionSet()) {
            mAppLockScreenView.setIsWhiteBackground(false);
            mAppLockScreenView.setResetStatus(false);
        } else {
            mAppLockScreenView.setIsWhiteBackground(true);
            mAppLockScreenView.setResetStatus(true);
        }
        mAppLockScreenView.setVisibility(View.VISIBLE);
        mGridPrivateApps.setVisibility(View.GONE);

        // Once the lock has been shown, the guide counts as done: resume and screen-on show the
        // lock from then on, and the tutorial no longer starts.
        if (!SettingsUtils.isPrivateGuideShown()) {
            SettingsUtils.setPrivateGuideShown(true);
        }
    }

    private void hideAppLockScreenView() {
        mToturialBg.setVisibility(View.GONE);
        // Releases the lock view before hiding it; showAppLockScreenView calls prepare() again
        // before the next show.
        mAppLockScreenView.release();
        mAppLockScreenView.setVisibility(View.GONE);

        mGridPrivateApps.setVisibility(View.VISIBLE);
        if (mEnableAd) {
            // Replaces mAd on every hide, even when an ad is already loaded.
            mAd = NativeAdManager.getInstance(getActivity())
                    .loadAd(NativeAdManager.AD_POSITION_PRIVATE_APP);
        }
        SettingsUtils.setPrivateSpaceUnlocked(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        mToturialBg.setVisibility(View.GONE);
        // Redraws so that cloned marks and badges changed while paused are shown.
        if (mPkgAdapter != null) {
            mPkgAdapter.notifyDataSetChanged();
        }
        // Skips locking only on the resume right after a successful safe-question setup; onPause
        // clears the flag again.
        if (!mFormHomeResetPassword) {
            if (SettingsUtils.isPrivateGuideShown()) {
                showAppLockScreenView();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mFormHomeResetPassword = false;
        // Pausing marks the private space inactive and closes every bubble and dialog, so none
        // survives in the background.
        SettingsUtils.setPrivateSpaceActive(false);
        closeShowPrivateAppsDialog();
        closeTutorialDialog();
        if (mNoPrivateAppBuilder != null) {
            mNoPrivateAppBuilder.dismiss();
        }
    }

    private void showPrivateAppsListDialog() {
        // While the lock screen covers the grid, no dialog may open.
        if (mAppLockScreenView.getVisibility() == View.VISIBLE) {
            return;
        }
        // Candidates are fetched for the slot at mCurrentItemPosition. A null list, or a guide
        // that is not yet done, shows nothing at all.
        final ArrayList<PackageItem> list = AppManager.getInstance().getPrivateAppList(mPrivateHotAppMap, mCurrentItemPosition);
        if (list == null || !SettingsUtils.isPrivateGuideShown()) {
            return;
        }

        if (list.size() == 0) {
            // With no candidates, a bubble under the first cell tells the user instead of opening
            // an empty dialog.
            showNoPrivateAppToast();
        } else {
            String tag = (String) AppManager.getInstance().getPrivateAppTags().get(mCurrentItemPosition);
            mShowPrivateAppsDialog = CustomDialog.newInstance(mActivity);
            mShowPrivateAppsDialog.setTitle(String.format(getString(R.string.appclone_check_private_app_title),
                    getPrivateAppName(tag)));

            mShowPrivateAppsDialog.setSingleButtonMode();
            mShowPrivateAppsDialog.setPositiveButtonText(R.string.appclone_dialog_ok);

            if (list.size() != 0) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_single_choice_layout, null);
                mShowPrivateAppsDialog.setCustomView(view);
                ListView listView = (ListView) view.findViewById(R.id.listView);
                final PackageChoiceAdapter adapter = new PackageChoiceAdapter(mContext, list);
                adapter.setCheckedPosition(mDefaultCheckedItem);
                listView.setAdapter(adapter);
                listView.setVerticalScrollBarEnabled(false);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Tapping the checked row again unchecks it (-1); tapping another row
                        // moves the single check there.
                        if (mDefaultCheckedItem == position) {
                            mDefaultCheckedItem = -1;
                        } else {
                            mDefaultCheckedItem = position;
                        }
                        adapter.setCheckedPosition(mDefaultCheckedItem);
                    }
                });

                // Caps the list at three 45dp rows; longer lists scroll inside that height.
                if (list.size() > 3) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            DimenUtils.dp2px(mContext, 45.0f) * 3);
                    listView.setLayoutParams(layoutParams);
                }
            }

            mShowPrivateAppsDialog.setOnPositiveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeShowPrivateAppsDialog();
                    // Closes first, then validates the index: -1 means nothing is checked. A value
                    // kept from an earlier, longer list can also be out of range; for example, row
                    // 3 checked before and only 2 items now gives 3 >= 2, so nothing launches.
                    if (list.size() == 0 || mDefaultCheckedItem == -1
                            || mDefaultCheckedItem >= list.size()) {
                        return;
                    }
                    PackageItem item = list.get(mDefaultCheckedItem);
                    launchClonePrivateApp(item);
                }
            });
            mShowPrivateAppsDialog.show();
        }
    }

    /**
     * Clears the reference only when the dialog was showing; a dialog that is already dismissed
     * keeps its reference.
     */
    private void closeShowPrivateAppsDialog() {
        if (mShowPrivateAppsDialog != null) {
            if (mShowPrivateAppsDialog.isShowing()) {
                mShowPrivateAppsDialog.dismiss();
                mShowPrivateAppsDialog = null;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK leave the lock screen as it is.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CODE_INIT_SAFE_QUESTION:
                    if (SettingsUtils.isSafeQuestionSet()) {
                        SettingsUtils.setPasswordResetting(false);
                        // Set before hiding so that the onResume that follows returning from the
                        // setup activity does not lock again at once.
                        mFormHomeResetPassword = true;
                        hideAppLockScreenView();
                    } else {
                        // Setup finished without a safe question, so the lock screen is shown
                        // again in its set-up mode.
                        showAppLockScreenView();
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initView() {
		if (mRootView != null) {
			mGridPrivateApps = (NonScrollableGridView) mRootView.findViewById(R.id.grid_private_app);

			mPkgAdapter = new PrivateAppGridAdapter();
			mGridPrivateApps.setAdapter(mPkgAdapter);
			mContainer = (LinearLayout)mRootView.findViewById(R.id.ll_container);

			// HomeActivity gets the adapter, the grid and the tutorial handler, so it can redraw
			// slots and send the MSG_ codes.
			if (mActivity != null && mActivity instanceof HomeActivity) {
				((HomeActivity)mActivity).setPrivateAdapter(mPkgAdapter);
				((HomeActivity)mActivity).setPrivateGridView(mGridPrivateApps);
				((HomeActivity)mActivity).setPrivateHandler(handler);
			}
			
			mGridPrivateApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    @Override
			    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                 	// Positions at or past the map size are padding cells added by getCount, so
                 	// taps on them are ignored, as are taps before the guide is done.
                 	if (position >= mPrivateHotAppMap.size() || !SettingsUtils.isPrivateGuideShown()) {
            			return ; 
            		}	
			    	// A hidden grid means the lock screen is up, so the tap is dropped.
			    	if (mGridPrivateApps != null) {
			    		if (mGridPrivateApps.getVisibility() == View.GONE)
			    			return;
			    	}
			        mCurrentItemPosition = position;
			        String tag = (String) AppManager.getInstance().getPrivateAppTags().get(position);
			        // The album slot always opens the album screen directly. Other slots launch
			        // the cloned app if one exists, or else let the user pick one from the dialog.
			        if (tag.equals("Private_Album")) {
                        if(mActivity != null && mActivity instanceof HomeActivity){
                            ((HomeActivity)mActivity).setCurrentLaunchPackage("com.cmcm.privatealbum");
                        }
			        	Intent intent = new Intent(mContext, AlbumActivity.class);
                        startActivity(intent);
			        } else {
				        PackageItem item = AppManager.getInstance().getClonedPrivateApp(mPrivateHotAppMap, position);
				        if (item == null) {
				            showPrivateAppsListDialog();
				        } else {
				            launchClonePrivateApp(item);
				        }
			        }
			    }
			});
			
			mToturialBg = mRootView.findViewById(R.id.tutorial_bg);
			mAppLockScreenView = (AppLockScreenView) mRootView.findViewById(R.id.appLockScreenView);
			mAppLockScreenView.setOnUnlockListener(mOnUnlockListener);
		}
    }

    private void launchClonePrivateApp(final PackageItem item){
    // Needs a tapped slot; the dialog path reaches here too, so an item alone is not enough.
    if (mCurrentItemPosition == -1 || item == null) {
        return ;
        }
     String pkgName = item.mPkgName;
    boolean hasPlugin = SettingsUtils.isPluginInstalled(pkgName);
    // With the plugin installed, the app is launched at once and marked launched. Otherwise the
    // install screen opens, with the package name and the private flag as extras.
    if (hasPlugin) {
    SettingsUtils.putBoolean("key_jump_from_home_activity", true);
    if(mActivity != null && mActivity instanceof HomeActivity){
       ((HomeActivity)mActivity).setCurrentLaunchPackage(pkgName);
    }
    BitmapLoader.launchApp(pkgName, null, true, 1);
    if (!SettingsUtils.isAppLaunched(pkgName)) {
        SettingsUtils.setAppLaunched(pkgName, true);
       }
    } else {
      Intent intent = new Intent(mContext, PluginInstallActivity.class);
      intent.putExtra("key_appclone_package_name", item.mPkgName);
      intent.putExtra("extra_private_app", true);
      startActivity(intent);
    }

    // Both paths clear the new-app mark and register the package with the lock monitor service.
    if (SettingsUtils.isNewApp(item.mPkgName)) {
        SettingsUtils.setNewApp(item.mPkgName, false);
    }

    startServiceForAppLockMonitor(item.mPkgName);
    }
	
	/**
	 * Page 0 gives the browser text and page 1 the photo text; page 2 and any other page return
	 * the initial value unchanged.
	 */
	private String getTutorialInfo (int page) {
        String tutorialInfo = "'";
        switch (page) {
        case 0:
            tutorialInfo = getString(R.string.appclone_private_guide_browser);
            break;
        case 1:
            tutorialInfo = getString(R.string.appclone_private_guide_photo);
            break;
        default:
            break;
        }
        return tutorialInfo;
    }
	
    /**
     * Page 0 anchors to the first visible cell, and pages 1 and 2 to the second. getChildAt
     * returns null when the grid has not laid out that many children, and the caller then shows
     * nothing.
     */
    private View getShowAnchorView(int page) {
        View pView = null;
        if (mGridPrivateApps == null) {
            return pView;
        }
        switch (page) {
        case 0:
            pView = mGridPrivateApps.getChildAt(0);
            break;
        case 1:
            pView = mGridPrivateApps.getChildAt(1);
            break;
        case 2:
            pView = mGridPrivateApps.getChildAt(1);
            break;

        default:
            break;
        }
        return pView;
    }

    private void showNoPrivateAppToast() {
        if (mGridPrivateApps == null || mActivity == null) {
            return;
        }
        // Kept in a field so onPause can dismiss it. It anchors under the name label of the first
        // cell and is 200dp wide.
        mNoPrivateAppBuilder = new TutorialGuides.Builder(mActivity);
        View pView = (View) mGridPrivateApps.getChildAt(0);
        if (pView != null) {
            View view = (View) pView.findViewById(R.id.txt_app_name);
            if (view != null) {
                RectF rF = ViewUtils.getViewRect(view);
                mNoPrivateAppBuilder.setAnchor(view, rF);
                mNoPrivateAppBuilder.setWidth((float)DimenUtils.dp2px(mContext, 200.0f));
                String strInfo = ViewContext.getString(R.string.appclone_no_private_app_toast);
                mNoPrivateAppBuilder.setText(strInfo).setGravity(Gravity.BOTTOM).build().show();
            }
        }
    }


    private void firstShowTutorialGuides() {
        // Returns at once once the guide is done, so the tutorial runs only before the first lock
        // screen.
        if (SettingsUtils.isPrivateGuideShown() || mGridPrivateApps == null) {
        return;
        }
        if (mTutorialShowPages > 2) {
            return ;
        }
        View pView = getShowAnchorView(mTutorialShowPages);
        String strInfo = getTutorialInfo(mTutorialShowPages);
        
        try {
        	mBuilder = new TutorialGuides.Builder(mActivity);
        	// The last page uses its own layout with no pointer, shifted up by 20. Earlier pages
        	// are 176dp bubbles that close on touch.
        	if (mTutorialShowPages == 2) {
        		mBuilder.setShowPointer(false);
        		mBuilder.setCustomLayout(R.layout.view_tutorial, -1);
        		mBuilder.setOffsetY(-20.0f);
        	} else {
        		mBuilder.setWidth((float)DimenUtils.dp2px(mContext, 176.0f));
        		mBuilder.setDismissOnTouch(true);
        	}
        	if (pView != null) {
        		View view = pView.findViewById(R.id.txt_app_name);
        		if (view != null) {
        			RectF rF = ViewUtils.getViewRect(view);
        			mBuilder.setAnchor(view, rF);
        			mBuilder.setOnDismissListener(new TutorialGuides.OnTutorialDismissListener() {                      
        				@Override
        				public void onDismiss(TutorialGuides tutorialGuides) {
        					// Steps to the next page, and skips page 1 when the map has a single
        					// slot. With one slot, dismissing page 0 gives 1 and then 2, so the
        					// last page follows; dismissing that gives 3, which shows the lock
        					// screen and so marks the guide done.
        					mTutorialShowPages ++;
        					if (mPrivateHotAppMap.size() == 1) mTutorialShowPages ++;
        					if (mTutorialShowPages <= 2) {
        						firstShowTutorialGuides();
        					}else {
        						showAppLockScreenView();
        					}
        				}
        			});
        			// The dimmed background appears only when a bubble is actually shown. With no
        			// anchor, the chain stops here and the guide flag stays unset.
        			mToturialBg.setVisibility(View.VISIBLE);
        			mBuilder.setText(strInfo).setGravity(Gravity.BOTTOM).build().show();
        		}
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    private void initAppData() {
        // The map is made empty here, on the calling thread, so getCount and tap checks read size
        // 0 until the loaded map arrives.
        if ( mPrivateHotAppMap == null ) {
            mPrivateHotAppMap = new HashMap<String, ArrayList<PackageItem>>();
        } else {
            mPrivateHotAppMap.clear();
        }
        (new Thread(new Runnable() {
            public void run() {
                final ArrayList<PackageItem> browserList = new ArrayList<>();
                final ArrayList<PackageItem> albumList = new ArrayList<>();
                final HashMap<String, ArrayList<PackageItem>> hotAppMap = new HashMap<String, ArrayList<PackageItem>>();
                try {
                    // Indexes the installed packages by name so each config can be looked up
                    // directly. A null result gives empty structures, so no config matches.
                    List<PackageInfo> pkgInfos = BitmapLoader.getInstalledPackages();
                    Map<String, PackageInfo> pkgInfoMap;
                    if ( pkgInfos != null ) {
                        pkgInfoMap = new HashMap<String, PackageInfo>();
                        for ( PackageInfo pkgInfo : pkgInfos ) {
                            pkgInfoMap.put(pkgInfo.packageName, pkgInfo);
                        }
                    } else {
                        pkgInfos = new ArrayList<>();
                        pkgInfoMap = new HashMap<String, PackageInfo>();
                    }

                    PackageItem pi;
                    List<AppConfigInfo> appConfigInfos = AppManager.getInstance().getAppConfigs();
        
                    for (AppConfigInfo appConfigInfo : appConfigInfos) {                            
                        // A config counts only if it is not blocked, is installed, and has a
                        // PackageInfo. Each such package is also registered with the lock monitor
                        // service, and the tag decides which list it joins.
                        if (!AppManager.isBlocked(appConfigInfo.pkgName) && BitmapLoader.isAppInstalled(appConfigInfo.pkgName)) {
                            PackageInfo packageInfo = pkgInfoMap.get(appConfigInfo.pkgName);
                            if (packageInfo != null) {
                                pi = new PackageItem(mContext, packageInfo);
                                if ("Private_Browser".equals(appConfigInfo.appTag)) {
                                    browserList.add(pi);
                                }
                                if ("Private_Album".equals(appConfigInfo.appTag)) {
                                    albumList.add(pi);
                                }
                                startServiceForAppLockMonitor(appConfigInfo.pkgName);
                            }
                        }
                    }

                    // The map gets one key for each browser or album tag listed, each holding the
                    // shared list object. Its size therefore sets the number of live slots.
                    for (String tag : AppManager.getInstance().getPrivateAppTags()) {
                        if ("Private_Browser".equals(tag)) {
                            hotAppMap.put("Private_Browser", browserList);
                        } else if("Private_Album".equals(tag)){
                            hotAppMap.put("Private_Album", albumList);
                        }
                    }

                    //检查是否有分身隐私应用 如果有则删除其快捷方式
                    for (int i = 0; i < hotAppMap.size(); i++) {
                        // Slot index i here follows the same tag order the grid uses, so the clone
                        // found is the one that slot would show.
                        PackageItem pItem = AppManager.getInstance().getClonedPrivateApp(hotAppMap, i);
                        if (pItem != null 
                                && mActivity != null 
                                && mActivity instanceof HomeActivity) {
                            ((HomeActivity)mActivity).removeShortcut(pItem.mPkgName);
                        }
                    }

                    // Also applied from the catch, so whatever was collected before a failure
                    // still reaches the grid.
                    applyAppData(browserList, albumList, hotAppMap);
                } catch (Exception e) {
                    e.printStackTrace();
                    applyAppData(browserList, albumList, hotAppMap);
                }

            }
        })).start();
    }

    private void refreshAppGrid() {
    // Posts again instead of running inline; it runs after the applyAppData runnable that queued
    // it. HomeActivity receives the current map reference.
    mHandler.post(new Runnable() {
        public void run() {
        if (mPkgAdapter != null) {
        mPkgAdapter.notifyDataSetChanged();
        }
        if (mActivity != null && mActivity instanceof HomeActivity) {
        ((HomeActivity)mActivity).setPrivateHotAppMap(mPrivateHotAppMap);
        }
        }
    });
    }

    /**
     * The three fields are assigned together in one posted runnable. Since the adapter reads them
     * on the same thread, it never sees a map from one load and lists from another.
     */
    private void applyAppData(final ArrayList<PackageItem> browserList,
            final ArrayList<PackageItem> albumList,
            final HashMap<String, ArrayList<PackageItem>> hotAppMap) {
        mHandler.post(new Runnable() {
            public void run() {
                mPrivateBrowserList = browserList;
                mPrivateAlbumList = albumList;
                mPrivateHotAppMap = hotAppMap;
                refreshAppGrid();
            }
        });
    }

    /**
     * Unknown tags give an empty name.
     */
    private String getPrivateAppName(String tag) {
        int id = 0;
        if ("Private_Browser".equals(tag)) {
            id = R.string.appclone_private_browser;
        } else if ("Private_Album".equals(tag)) {
            id = R.string.appclone_private_album;
        }
        return id == 0 ? "" : ViewContext.getString(id);
    }

    /**
     * Unknown tags fall back to the browser icon.
     */
    private int getPrivateAppIcon(String tag) {
        if ("Private_Browser".equals(tag)) {
            return R.drawable.appclone_private_browser;
        } else if ("Private_Album".equals(tag)) {
            return R.drawable.appclone_private_album;
        }
        return R.drawable.appclone_private_browser;
    }

    /**
     * Each cell is a square a third of the screen width wide, so three columns fill the screen.
     */
    private class PrivateAppGridAdapter extends BaseAdapter {
        private AbsListView.LayoutParams gridCellParams;

    public PrivateAppGridAdapter() {
        int width = DimenUtils.getScreenWidth(AppContext.getContext()) / 3;
        gridCellParams = new AbsListView.LayoutParams(width, width);
        }

    @Override
    public int getCount() {
        // Shows at least 6 cells; above 6 it rounds up to a whole row of 3. Examples: 2 slots give
        // 6, 7 slots give 7 + (3 - 1) = 9, and 9 slots give 9.
        int size = mPrivateHotAppMap == null ? 0 : mPrivateHotAppMap.size();
        int count = 6;
        if (size > 6) {
            int left = size % 3;
            count = left == 0 ? size : size + (3 - left);
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new AppCell(mContext, "tag_private_app");
        }

        ImageView imgCloned = (ImageView)ViewFinder.find(convertView, R.id.img_cloned);
        ImageView imgAppIcon = (ImageView)ViewFinder.find(convertView, R.id.img_app_icon);
        TextView txtAppName = (TextView)ViewFinder.find(convertView, R.id.txt_app_name);
        ImageView imgAppIconBadge = (ImageView)ViewFinder.find(convertView, R.id.img_app_icon_badge);
        View viewContainer = ViewFinder.find(convertView, R.id.item_grid_private_app);
        // Odd and even positions alternate between two background selectors.
        if (position % 2 != 0) {
            viewContainer.setBackgroundResource(R.drawable.selector_grid_private_app2);
        } else {
            viewContainer.setBackgroundResource(R.drawable.selector_grid_private_app);
        }

        // Cells past the map size are padding: they keep their background but hide every child
        // view.
        if ( position < mPrivateHotAppMap.size() ) {
                String tag = (String) AppManager.getInstance().getPrivateAppTags().get(position);
                PackageItem item = AppManager.getInstance().getClonedPrivateApp(mPrivateHotAppMap, position);
                // With no clone, the slot shows the tag's stock name and icon with no cloned mark.
                // A cloned app shows its own label and icon, plus a badge when settings ask for
                // one.
                if (item == null) {
                    imgCloned.setVisibility(View.INVISIBLE);
                    txtAppName.setText(getPrivateAppName(tag));
                    imgAppIcon.setBackgroundResource(getPrivateAppIcon(tag));
                    imgAppIconBadge.setVisibility(View.INVISIBLE);
                } else {
                    imgCloned.setVisibility(View.VISIBLE);
                    txtAppName.setText(item.mLabel);
                    imgAppIcon.setBackground(BitmapLoader.getAppIcon(item.mPkgName));
                    if (SettingsUtils.shouldShowBadge(item.mPkgName)) {
                        imgAppIconBadge.setVisibility(View.VISIBLE);
                    } else {
                        imgAppIconBadge.setVisibility(View.INVISIBLE);
                    }
                }
                imgAppIcon.setVisibility(View.VISIBLE);
                txtAppName.setVisibility(View.VISIBLE);
            } else {
                imgCloned.setVisibility(View.INVISIBLE);
                imgAppIcon.setVisibility(View.INVISIBLE);
                txtAppName.setVisibility(View.INVISIBLE);
                imgAppIconBadge.setVisibility(View.INVISIBLE);
            }
            // Set on every bind so that recycled cells stay square.
            convertView.setLayoutParams(gridCellParams);
        return convertView;
        }
    }

    /**
     * Single-choice list for the candidates dialog; checkedPosition -1 means no row is checked.
     */
    public class PackageChoiceAdapter extends BaseAdapter {

        private Context context;
        private List<PackageItem> packageItems;
        private int checkedPosition = -1;

        public PackageChoiceAdapter(Context context, List<PackageItem> packageItems) {
            this.context = context;
            this.packageItems = packageItems;
            this.checkedPosition = -1;
        }

        /**
         * Redraws at once so the check mark moves as soon as a row is tapped.
         */
        public void setCheckedPosition(int position) {
            this.checkedPosition = position;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return packageItems == null ? 0 : packageItems.size();
        }

        @Override
        public Object getItem(int i) {
            return packageItems == null ? null : packageItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ChoiceViewHolder holder;
            // Inflates a row once and stores its views in a holder on the row's tag; recycled rows
            // reuse that holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.dialog_install_package_item_layout, viewGroup, false);
                holder = new ChoiceViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.item_name);
                holder.iconView = (ImageView) convertView.findViewById(R.id.item_icon);
                holder.switchView = (ImageView) convertView.findViewById(R.id.item_switch);
                convertView.setTag(holder);
            } else {
                holder = (ChoiceViewHolder) convertView.getTag();
            }

            if (packageItems != null) {
                PackageItem packageItem = packageItems.get(i);
                holder.nameView.setText(packageItem.mLabel);
                holder.iconView.setBackground(BitmapLoader.getAppIcon(packageItem.mPkgName));
            }
            // Only the row matching checkedPosition gets the checked drawable; every other row is
            // reset to unchecked, because rows are recycled.
            if (checkedPosition == i) {
                holder.switchView.setBackgroundResource(R.drawable.remove_checked);
            } else {
                holder.switchView.setBackgroundResource(R.drawable.remove_unchecked);
            }

            return convertView;
        }

        class ChoiceViewHolder {
            public TextView nameView;
            public ImageView iconView;
            public ImageView switchView;
        }
    }


    /**
     * Asks SecondaryAccountService to monitor this package for the app lock. It goes through
     * mActivity, so the fragment must be attached when this runs, including from the loader
     * thread.
     */
    private void startServiceForAppLockMonitor(String pkgname) {
        Intent intent = new Intent(mContext, SecondaryAccountService.class);
        intent.putExtra("add_applock_monitor_target", pkgname);
        mActivity.startService(intent);
    }

    @Override
    public void onHandleEvent(com.cmcm.support.event.Event event) {
        // Reacts only to impression events for the private-app ad position, and first loads an ad
        // if none exists yet.
        if (event != null && event instanceof AdImpressionTracker
                && NativeAdManager.AD_POSITION_PRIVATE_APP == ((AdImpressionTracker)event).getAdPosition()
                ) {
            if (mAd == null && mEnableAd) {
                mAd = NativeAdManager.getInstance(getActivity())
                        .loadAd(NativeAdManager.AD_POSITION_PRIVATE_APP);
            }
            // View changes are posted to mHandler's thread. When the container has more than one
            // child, the last child, the previous ad view, is removed before the new one is added,
            // so no more than one ad is appended.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mContainer != null) {
                        if (mContainer.getChildCount() > 1) {
                            mContainer.removeViewAt(mContainer.getChildCount() - 1);
                        }
                        View adView = NativeAdManager.getInstance(getActivity())
                                .createAdView(mAd, false);
                        if (adView != null) {
                            mContainer.addView(adView);
                        }
                    }
                }
            });

        }
    }
}
