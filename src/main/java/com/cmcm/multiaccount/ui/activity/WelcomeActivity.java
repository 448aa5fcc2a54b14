/*
 * Shows a three-page intro pager with dot indicators, and leaves for HomeActivity when the user
 * taps skip or swipes past the last page. onCreate inflates all pages up front into the pages list
 * and builds the dots that onPageSelected recolours. WelcomePageAdapter hands those stored views
 * back as they are. Both exits start HomeActivity and finish this activity, so back does not
 * return to the intro.
 */
package com.cmcm.multiaccount.ui.activity;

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

import com.cmcm.multiaccount.HomeActivity;
import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.ui.widget.CustomViewPager;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.DisplayUtils;
import com.cmcm.multiaccount.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends Activity {
    public static final String TAG = LogUtils.buildClassTag(WelcomeActivity.class);

    private CustomViewPager pageViewPager;
    private LinearLayout pageIndicator;
    private List<View> pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        findViewById(R.id.txt_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(WelcomeActivity.this, HomeActivity.class));
                finish();
            }
        });
        pageIndicator = (LinearLayout) findViewById(R.id.page_indicator);
        pages = new ArrayList<>();

        // Title padding is 17% of the screen height, truncated to int; for example, a 1920 px
        // screen gives 326 px.
        int marginTop = (int) (DisplayUtils.getScreenHeight(this) * 0.17);

        View page1 = LayoutInflater.from(this).inflate(R.layout.page_welcome_1, null);
        ImageView imgPhone = (ImageView) page1.findViewById(R.id.img_phone);
        // The first page's phone image uses the CN variant only when the locale's country is
        // exactly CN.
        String country = this.getResources().getConfiguration().locale.getCountry();
        if (country.equals("CN")) {
            imgPhone.setImageResource(R.drawable.welcome_page1_cn);
        } else {
            imgPhone.setImageResource(R.drawable.welcome_page1_en);
        }
        TextView txtPage1 = (TextView) page1.findViewById(R.id.txt_title);
        txtPage1.setPadding(0, marginTop, 0, 0);
        pages.add(page1);

        View page2 = LayoutInflater.from(this).inflate(R.layout.page_welcome_2, null);
        TextView txtPage2 = (TextView) page2.findViewById(R.id.txt_title);
        txtPage2.setPadding(0, marginTop, 0, 0);
        pages.add(page2);

        View page3 = LayoutInflater.from(this).inflate(R.layout.page_welcome_3, null);
        TextView txtPage3 = (TextView) page3.findViewById(R.id.txt_title);
        txtPage3.setPadding(0, marginTop, 0, 0);
        pages.add(page3);

        // Each dot is an 8 dp square with a 12 dp left margin, converted to pixels for this
        // display.
        for (int i = 1; i < pages.size(); i++) {
            View indicatorDot = new View(this);
            indicatorDot.setBackgroundResource(R.drawable.page_unselect_circle);
            LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(
                    AppUtils.dpToPx(this, 8.0f),
                    AppUtils.dpToPx(this, 8.0f)
            );
            indicatorParams.setMargins(AppUtils.dpToPx(this, 12.0f), 0, 0, 0);
            pageIndicator.addView(indicatorDot, indicatorParams);
        }

        pageViewPager = (CustomViewPager) findViewById(R.id.page_welcome);
        pageViewPager.setAdapter(new WelcomePageAdapter());
        pageViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Recolours by child index: the dot at the selected position gets the selected
                // drawable and the rest get the unselected one.
                for (int j = 0; j < pages.size(); j++) {
                    if (j == i) {
                        pageIndicator.getChildAt(j).setBackgroundResource(R.drawable.page_select_circle);
                    } else {
                        pageIndicator.getChildAt(j).setBackgroundResource(R.drawable.page_unselect_circle);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Swiping past the end has the same effect as the skip button.
        pageViewPager.setOnSwipeOutListener(new CustomViewPager.OnSwipeOutListener() {
            @Override
            public void onSwipeOutAtEnd() {
                LogUtils.debug(TAG, "onSwipeOutAtEnd");
                startActivity(new Intent(WelcomeActivity.this, HomeActivity.class));
                finish();
            }
        });
    }

    /**
     * Serves the pre-inflated views. Each page's key object is the view itself, which
     * isViewFromObject checks by identity.
     */
    public class WelcomePageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Returns 0 if the list has not been built yet.
            return pages == null ? 0 : pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same view instance is reused every time, so destroyItem must detach it before it
            // can be added again; a view cannot have two parents.
            View page = pages.get(position);
            container.addView(page);
            return page;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
