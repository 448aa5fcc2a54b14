/*
 * Runs a three-page welcome pager with an indicator of dots and leaves for HomeActivity either
 * from the skip button or when the pager reports a swipe out. All three pages are inflated up
 * front and kept in pages, which the adapter serves directly. Each page title is pushed down by
 * the same share of the screen height.
 */
package com.cmcm.multiaccount;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.multiaccount.ui.widget.CustomViewPager;
import com.cmcm.multiaccount.utils.DisplayUtils;
import com.cmcm.multiaccount.utils.LogConfig;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends Activity {

    public static final String TAG = LogConfig.getTag(WelcomeActivity.class);

    /**
     * 页面Viewpager
     */
    private CustomViewPager pageViewPager;

    /**
     * 存放页面的容器
     */
    private List<View> pages;

    /**
     * 页面指示圆点
     */
    private LinearLayout pageIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        findViewById(R.id.txt_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WelcomeActivity.this, HomeActivity.class));
                finish();
            }
        });

        pageIndicator = (LinearLayout) findViewById(R.id.page_indicator);

        pages = new ArrayList<View>();

        // Title top padding is 17% of the screen height; for a 1920 px tall screen that is
        // (int)(0.17 * 1920) = 326 px.
        int pageBarHeight = (int) (0.17 * DisplayUtils.getScreenHeight(this));

        View item1 = LayoutInflater.from(this).inflate(R.layout.page_welcome_1, null);
        ImageView img = (ImageView) item1.findViewById(R.id.img_phone);

        String country = getResources().getConfiguration().locale.getCountry();
        // Only the first page's image depends on locale, and the choice is made by country, not
        // language.
        if (country.equals("CN")) {
            img.setImageResource(R.drawable.welcome_page1_cn);
        } else {
            img.setImageResource(R.drawable.welcome_page1_en);
        }

        TextView txt = (TextView) item1.findViewById(R.id.txt_title);
        txt.setPadding(0, pageBarHeight, 0, 0);

        pages.add(item1);

        View item2 = LayoutInflater.from(this).inflate(R.layout.page_welcome_2, null);
        txt = (TextView) item2.findViewById(R.id.txt_title);
        txt.setPadding(0, pageBarHeight, 0, 0);
        pages.add(item2);

        View item3 = LayoutInflater.from(this).inflate(R.layout.page_welcome_3, null);
        txt = (TextView) item3.findViewById(R.id.txt_title);
        txt.setPadding(0, pageBarHeight, 0, 0);
        pages.add(item3);

        // The loop starts at 1, so it adds pages.size() - 1 dots, which is 2 for three pages. Each
        // dot is 8 dp square with a 12 dp left margin, and all start unselected.
        for (int i = 1; i < pages.size(); i++) {
            View breadItem = new View(this);
            breadItem.setBackgroundResource(R.drawable.page_unselect_circle);
            LinearLayout.LayoutParams pointParams =
                    new LinearLayout.LayoutParams(DisplayUtils.dp2px(this, 8),
                            DisplayUtils.dp2px(this, 8));
            pointParams.setMargins(DisplayUtils.dp2px(this, 12), 0, 0,
                    0);
            pageIndicator.addView(breadItem, pointParams);
        }

        pageViewPager = (CustomViewPager) findViewById(R.id.page_welcome);
        pageViewPager.setAdapter(new WelcomePageAdapter());
        pageViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Marks the dot at the selected position and resets every other indicator child to
                // the unselected drawable.
                for (int i = 0; i < pages.size(); i++) {
                    if (i == position) {
                        pageIndicator.getChildAt(i).setBackgroundResource(R.drawable.page_select_circle);
                    } else {
                        pageIndicator.getChildAt(i).setBackgroundResource(R.drawable.page_unselect_circle);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The pager reports a swipe out through this callback, which ends the walkthrough the same
        // way as the skip button.
        pageViewPager.setOnSwipeOutListener(new CustomViewPager.OnSwipeOutListener() {
            @Override
            public void onSwipeOut() {
                LogConfig.log(TAG, "onSwipeOutAtEnd");
                WelcomeActivity.this.startActivity(new Intent(WelcomeActivity.this, HomeActivity.class));
                WelcomeActivity.this.finish();
            }
        });
    }

    /**
     * 欢迎页面Viewpager适配器
     */
    public class WelcomePageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // A null list gives zero pages rather than a crash.
            return pages == null ? 0 : pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page views are their own keys, returned as-is from instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same pre-inflated View is reused for each position, so destroyItem has to remove
            // it before it is added again; adding a view that still has a parent throws
            // IllegalStateException.
            View view = pages.get(position);

            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
