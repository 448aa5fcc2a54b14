/*
 * Shows the account slot of one package in one of three states: the package icon as a default
 * avatar, an "add" placeholder, or a signed-in user's remote avatar or text name with a nickname.
 * setPackageAndUser picks the state from account info, preferences and the app list manager, then
 * sets the locale-specific secondary tag and the badge. setPackageIcon forces the icon state. The
 * views looked up in initViews must exist before either setter runs, which the constructor
 * ensures. Touch handling applies the feedback images' color filters while pressed and performs a
 * click on release only if the finger ended within the avatar image's size.
 */
package com.cmcm.multiaccount.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.Styleables;
import com.cmcm.multiaccount.application.AppListManager;
import com.cmcm.multiaccount.application.CMApplication;
import com.cmcm.multiaccount.model.AppConfigInfo;
import com.cmcm.multiaccount.ui.CircleTransform;
import com.cmcm.multiaccount.utils.AccountUtil;
import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.PluginAppUtils;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class AvatarView extends FrameLayout {

    private FeedbackImageView avatarImage;
    private RelativeLayout nameLayout;
    private FeedbackImageView nameImage;
    private TextView nameText;
    private TextView nicknameText;
    private RelativeLayout addLayout;
    private FeedbackImageView secondTagImage;
    private FeedbackImageView circleImage;
    private FeedbackImageView plusImage;
    private ImageView appIcon;
    private ImageView avatarBadge;

    /**
     * True when the last move event of the current gesture was outside the avatar image's bounds;
     * it suppresses the click on ACTION_UP.
     */
    private boolean touchMoved;

    /**
     * Nickname text color, overridable by index 0 of the AvatarView styleable. It must be read
     * before initViews applies it, which is why the attributes are parsed before initViews is
     * called.
     */
    private int nicknameColor = 0xff4a4a4a;

    /**
     * Kept for inflation, resources and the Picasso calls in the setters.
     */
    private Context context;

    public AvatarView(Context context) {
        this(context, null);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, Styleables.RippleBackgroundStyleable.AvatarView, defStyleAttr, 0);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 0:
                    nicknameColor = a.getColor(attr, nicknameColor);
                    break;
            }
        }
        a.recycle();

        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true adds the inflated views as children of this FrameLayout, so the
        // findViewById calls below search them.
        inflater.inflate(R.layout.avatar, this, true);

        avatarImage = (FeedbackImageView) findViewById(R.id.img_avatar);
        nameLayout = (RelativeLayout) findViewById(R.id.layout_name);
        nameImage = (FeedbackImageView) findViewById(R.id.img_name);
        nameText = (TextView) findViewById(R.id.txt_name);
        nicknameText = (TextView) findViewById(R.id.txt_nickname);
        nicknameText.setTextColor(nicknameColor);

        addLayout = (RelativeLayout) findViewById(R.id.layout_add);
        secondTagImage = (FeedbackImageView) findViewById(R.id.img_second_tag);
        circleImage = (FeedbackImageView) findViewById(R.id.img_circle);
        plusImage = (FeedbackImageView) findViewById(R.id.img_plus);
        appIcon = (ImageView) findViewById(R.id.img_app_icon);

        avatarBadge = (ImageView) findViewById(R.id.layout_avatar_badge);
    }

    /**
     * accountRank 2 selects the secondary-account visuals; elsewhere the else branches fall back
     * to the main-account visuals. In the userName == null branch, a rank other than 1 or 2 leaves
     * the nickname text unchanged.
     */
    public void setPackageAndUser(String packageName,
                                  String userName, int accountRank) {
        int accountNumber = AccountUtil.getAccountInfos(packageName).size();
        // The default icon state is used when the package has no accounts, its account info is not
        // accessible, or it is listed as using default avatars.
        if (accountNumber == 0
                || !AppPrefs.isAccountInfoAccessible(packageName)
                || AppListManager.getInstance().getDefaultAvatarPkgs().contains(packageName)) {
            addLayout.setVisibility(INVISIBLE);
            nameLayout.setVisibility(INVISIBLE);
            appIcon.setVisibility(INVISIBLE);

            avatarImage.setVisibility(VISIBLE);

            if (accountRank == 2) {
                avatarImage.setImageResource(R.drawable.minor_default);
                secondTagImage.setVisibility(VISIBLE);
                nicknameText.setText(R.string.second_user);
            } else {
                avatarImage.setImageResource(R.drawable.major_default);
                secondTagImage.setVisibility(INVISIBLE);
                nicknameText.setText(R.string.main_user);
            }

            // Cancelling first prevents a Picasso load from an earlier call on this same view from
            // completing later and overwriting the icon.
            Picasso.with(context).cancelRequest(avatarImage);
            // The icon bitmap is requested at 90 dp converted to pixels for the current density.
            int dimen = AppUtils.dpToPx(CMApplication.getAppContext(), 90);
            avatarImage.setImageBitmap(PluginAppUtils.getAppIconBitmap(packageName, dimen));
        } else if (userName == null) {
            nameLayout.setVisibility(INVISIBLE);
            avatarImage.setVisibility(INVISIBLE);
            secondTagImage.setVisibility(INVISIBLE);
            appIcon.setVisibility(INVISIBLE);

            addLayout.setVisibility(VISIBLE);
            if (accountRank == 2) {
                nicknameText.setText(R.string.second_user);
            } else if (accountRank == 1) {
                nicknameText.setText(R.string.main_user);
            }
        } else {
            addLayout.setVisibility(INVISIBLE);
            if (accountRank == 2) {
                secondTagImage.setVisibility(VISIBLE);
            } else {
                secondTagImage.setVisibility(INVISIBLE);
            }

            // When no nickname is stored, the label falls back to
            // AccountUtil.stripEmailDomain(userName).
            String nickName = AppPrefs.getNickname(packageName, userName);
            String avatarUrl = AppPrefs.getAvatarUrl(packageName, userName);
            if (!TextUtils.isEmpty(nickName)) {
                nicknameText.setText(nickName);
            } else {
                nicknameText.setText(AccountUtil.stripEmailDomain(userName));
            }
            // With a stored avatar URL, Picasso loads it into avatarImage with a CircleTransform.
            // The rank's default drawable serves as both placeholder and error image; here rank 1
            // picks major_default and any other rank picks minor_default.
            if (!TextUtils.isEmpty(avatarUrl)) {
                nameLayout.setVisibility(INVISIBLE);
                avatarImage.setVisibility(VISIBLE);
                Drawable errorDrawable = context.getResources().getDrawable(
                        accountRank == 1 ? R.drawable.major_default : R.drawable
                        .minor_default);
                Picasso.with(context).load(avatarUrl).placeholder(errorDrawable)
                        .error(errorDrawable)
                        .transform(new CircleTransform()).into(avatarImage);
            } else {
                // Without an avatar URL, the name layout is shown: a circle image whose resource
                // and text color depend on the rank, with text from AccountUtil.getAvatarName.
                if (accountRank == 2) {
                    nameImage.setImageResource(R.drawable.avatar_circle_white);
                    nameText.setTextColor(getResources().getColor(R.color.colorMinorAccount));
                } else {
                    nameImage.setImageResource(R.drawable.avatar_circle);
                    nameText.setTextColor(getResources().getColor(R.color.colorWhite));
                }
                nameLayout.setVisibility(VISIBLE);
                avatarImage.setVisibility(INVISIBLE);
                nameText.setText(AccountUtil.getAvatarName(userName));
            }

            AppConfigInfo appConfigInfo = AppListManager.getInstance().getAppConfigMap().get(packageName);
            if (appConfigInfo != null && !TextUtils.isEmpty(appConfigInfo.iconPath)) {
                appIcon.setVisibility(VISIBLE);
                Picasso.with(context).load("file:///android_asset/" + appConfigInfo.iconPath).into(appIcon);
            } else {
                appIcon.setVisibility(INVISIBLE);
            }
        }

        final Locale locale = getResources().getConfiguration().locale;

        String language = locale.getLanguage();
        // The tag image is matched by the suffix of the language code. Any language other than
        // English or Chinese keeps the image the tag view already had.
        if (language.endsWith("en")) {
            secondTagImage.setImageResource(R.drawable.second_tag);
        } else if (language.endsWith("zh")) {
            secondTagImage.setImageResource(R.drawable.second_tag_cn);
        }

        // The badge appears only for a secondary account whose package has the badge preference
        // set.
        if (accountRank == 2 && AppPrefs.isShowBadge(packageName)) {
            avatarBadge.setVisibility(VISIBLE);
        } else {
            avatarBadge.setVisibility(INVISIBLE);
        }

        invalidate();
    }

    /**
     * Same visuals as the default icon state of setPackageAndUser, but it leaves appIcon, the
     * badge and any pending Picasso request untouched.
     */
    public void setPackageIcon(String packageName, int accountRank) {

        addLayout.setVisibility(INVISIBLE);
        nameLayout.setVisibility(INVISIBLE);
        avatarImage.setVisibility(VISIBLE);

        if (accountRank == 2) {
            secondTagImage.setVisibility(VISIBLE);
            nicknameText.setText(R.string.second_user);
        } else {
            secondTagImage.setVisibility(INVISIBLE);
            nicknameText.setText(R.string.main_user);
        }
        int dimen = AppUtils.dpToPx(CMApplication.getAppContext(), 90);
        avatarImage.setImageBitmap(PluginAppUtils.getAppIconBitmap(packageName, dimen));

        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchMoved = false;
                avatarImage.setColorFilter();
                nameImage.setColorFilter();
                secondTagImage.setColorFilter();
                circleImage.setColorFilter();
                plusImage.setColorFilter();
                break;
            case MotionEvent.ACTION_MOVE:
                // Event coordinates are relative to this view but are compared with the avatar
                // image's size only, so with a 90x90 image a move to x 95 counts as leaving. A
                // later move back inside clears the flag again.
                int w = avatarImage.getMeasuredWidth();
                int h = avatarImage.getMeasuredHeight();
                int x = (int) event.getX();
                int y = (int) event.getY();
                if (x < 0 || x > w || y < 0 || y > h) {
                    touchMoved = true;
                } else {
                    touchMoved = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                avatarImage.resetColorFilter();
                nameImage.resetColorFilter();
                secondTagImage.resetColorFilter();
                circleImage.resetColorFilter();
                plusImage.resetColorFilter();
                if (!touchMoved) {
                    performClick();
                }
                touchMoved = false;
                break;
            // Cancel restores the filters without clicking; touchMoved is left as is and is
            // cleared by the next ACTION_DOWN.
            case MotionEvent.ACTION_CANCEL:
                avatarImage.resetColorFilter();
                nameImage.resetColorFilter();
                secondTagImage.resetColorFilter();
                circleImage.resetColorFilter();
                plusImage.resetColorFilter();
                break;
        }
        return true;
    }

}
