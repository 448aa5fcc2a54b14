/*
 * Groups of static constants, one nested class per resource kind, each copied from the app's
 * generated R class. Code that reads AdResources therefore gets the app's own resource values, and
 * the class holds no other state or logic.
 */
package com.cmcm.orion.adsdk;

import com.cmcm.multiaccount.R;

/**
 * Stands in for the ad SDK's resource table: the SDK's screens look their layouts, views,
 * drawables, strings and styles up here, and each entry points at the app's own resource.
 */
public class AdResources {

    public static class AdResourceLayouts {
        public static final int activity_brand_detail_image = R.layout.activity_brand_detail_image;
        public static final int activity_brand_detail_image_s = R.layout.activity_brand_detail_image_s;
        public static final int activity_brand_detail_video = R.layout.activity_brand_detail_video;
        public static final int activity_brand_detail_video_s = R.layout.activity_brand_detail_video_s;
        public static final int activity_brand_feeditem_video = R.layout.activity_brand_feeditem_video;
        public static final int activity_brand_feeditem_video_s = R.layout.activity_brand_feeditem_video_s;
        public static final int activity_brand_pg_video = R.layout.activity_brand_pg_video;
        public static final int brand_stream_horizontal_video = R.layout.brand_stream_horizontal_video;
        public static final int cm_activity_incentive_video = R.layout.cm_activity_incentive_video;
        public static final int cm_activity_new_screen_video = R.layout.cm_activity_new_screen_video;
        public static final int cm_activity_picks_interstitial = R.layout.cm_activity_picks_interstitial;
        public static final int cm_activity_video_detail = R.layout.cm_activity_video_detail;
    }

    public static class AdResourceIds {
        public static final int background_image_view = R.id.background_image_view;
        public static final int brand_back = R.id.brand_back;
        public static final int brand_expand_l = R.id.brand_expand_l;
        public static final int brand_expand_normal = R.id.brand_expand_normal;
        public static final int brand_expand_p = R.id.brand_expand_p;
        public static final int brand_news_webview = R.id.brand_news_webview;
        public static final int brand_replay_button = R.id.brand_replay_button;
        public static final int brand_replay_layout = R.id.brand_replay_layout;
        public static final int brand_time_normal = R.id.brand_time_normal;
        public static final int brand_time_p = R.id.brand_time_p;
        public static final int brand_volume_l = R.id.brand_volume_l;
        public static final int brand_volume_normal = R.id.brand_volume_normal;
        public static final int btn_calltoaction = R.id.btn_calltoaction;
        public static final int button_learn_more = R.id.button_learn_more;
        public static final int button_mute_unmute = R.id.button_mute_unmute;
        public static final int button_seconds = R.id.button_seconds;
        public static final int feed_item_image_view = R.id.feed_item_image_view;
        public static final int iv_close = R.id.iv_close;
        public static final int iv_cover_image = R.id.iv_cover_image;
        public static final int iv_coverimage = R.id.iv_coverimage;
        public static final int iv_icon = R.id.iv_icon;
        public static final int iv_replay = R.id.iv_replay;
        public static final int learn_more = R.id.learn_more;
        public static final int learn_more_full = R.id.learn_more_full;
        public static final int learn_more_landscape = R.id.learn_more_landscape;
        public static final int learn_more_normal = R.id.learn_more_normal;
        public static final int learn_more_portrait = R.id.learn_more_portrait;
        public static final int ll_ad_body_inner = R.id.ll_ad_body_inner;
        public static final int ll_ad_detail = R.id.ll_ad_detail;
        public static final int ll_complete_cover = R.id.ll_complete_cover;
        public static final int ll_complete_cover_l = R.id.ll_complete_cover_l;
        public static final int ll_complete_cover_p = R.id.ll_complete_cover_p;
        public static final int media_controller_progress = R.id.media_controller_progress;
        public static final int mp4_viewer = R.id.mp4_viewer;
        public static final int mp4_viewer_container = R.id.mp4_viewer_container;
        public static final int mp4player_container = R.id.mp4player_container;
        public static final int rl_parent = R.id.rl_parent;
        public static final int rl_wifi_tag = R.id.rl_wifi_tag;
        public static final int root_view = R.id.root_view;
        public static final int sponsored_seconds_layout = R.id.sponsored_seconds_layout;
        public static final int tv_des = R.id.tv_des;
        public static final int tv_download_num = R.id.tv_download_num;
        public static final int tv_title = R.id.tv_title;
        public static final int vast_ad = R.id.vast_ad;
        public static final int vast_img_close_landscape = R.id.vast_img_close_landscape;
        public static final int vast_img_close_portrait = R.id.vast_img_close_portrait;
        public static final int vast_img_volume = R.id.vast_img_volume;
        public static final int vast_img_volume_landscape = R.id.vast_img_volume_landscape;
        public static final int vast_img_volume_portrait = R.id.vast_img_volume_portrait;
        public static final int vast_time_sec = R.id.vast_time_sec;
        public static final int vast_time_sec_tag = R.id.vast_time_sec_tag;
        public static final int vast_video_view_container = R.id.vast_video_view_container;
        public static final int vast_wifi_tag = R.id.vast_wifi_tag;
        public static final int video_detail_replay = R.id.video_detail_replay;
        public static final int video_detail_replay_l = R.id.video_detail_replay_l;
        public static final int video_detail_replay_p = R.id.video_detail_replay_p;
        public static final int video_full_screen = R.id.video_full_screen;
        public static final int video_full_screen_progress = R.id.video_full_screen_progress;
        public static final int wifi_time_divider_line = R.id.wifi_time_divider_line;
    }

    public static class AdResourceDrawables {
        public static final int brand_pg_volume_off = R.drawable.brand_pg_volume_off;
        public static final int brand_pg_volume_on = R.drawable.brand_pg_volume_on;
        public static final int brand_volume_off = R.drawable.brand_volume_off;
        public static final int brand_volume_on = R.drawable.brand_volume_on;
        public static final int orion_news_shrink = R.drawable.orion_news_shrink;
        public static final int orion_news_volume_off = R.drawable.orion_news_volume_off;
        public static final int orion_news_volume_on = R.drawable.orion_news_volume_on;
        public static final int vast_volume_off = R.drawable.vast_volume_off;
        public static final int vast_volume_on = R.drawable.vast_volume_on;
    }

    public static class AdResourceStrings {
        public static final int brand_learn_more_text = R.string.brand_learn_more_text;
        public static final int interstitial_default_button_text = R.string.interstitial_default_button_text;
    }

    public static class AdResourceStyles {
        public static final int Widget_GifMoviewView = R.style.Widget_GifMoviewView;
        public static final int cm_interstital = R.style.cm_interstital;
    }

    public static class AdResourceStyleables {
        public static final int CustomTheme_gifMoviewViewStyle = R.attr.gifMoviewViewStyle;
        public static final int[] GifMoviewView = R.styleable.GifMoviewView;
        public static final int GifMoviewView_gif = R.styleable.GifMoviewView_gif;
        public static final int GifMoviewView_paused = R.styleable.GifMoviewView_paused;
    }
}
