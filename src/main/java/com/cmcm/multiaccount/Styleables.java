package com.cmcm.multiaccount;

/**
 * The attribute arrays that the custom widgets read by index. Each array is the one aapt builds
 * from res/values/attrs.xml, so its index order is the declaration order of the attributes there.
 */
public final class Styleables {

    public static final class RippleBackgroundStyleable {
        public static final int[] AvatarView = R.styleable.AvatarView;
        public static final int[] ArrowRectangleView = R.styleable.ArrowRectangleView;
        public static final int[] FeedbackShader = R.styleable.FeedbackShader;
    }

    public static final class Styleable {
        public static final int[] RippleBackground = R.styleable.RippleBackground;
    }
}
