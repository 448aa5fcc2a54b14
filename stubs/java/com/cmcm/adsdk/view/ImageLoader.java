package com.cmcm.adsdk.view;

import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/** Stands in for the ad SDK's image loader (not in the tree): Picasso fills the view. */
public class ImageLoader {
    public static void load(ImageView view, String url) {
        Picasso.with(view.getContext()).load(url).into(view);
    }
}
