/*
 * A singleton, created when the class loads, that posts and cancels status-bar notifications and
 * accepts only ids from a fixed whitelist. The whitelist array is copied into a HashSet, and the
 * constructor throws if the set ends up smaller than the array, so a duplicated id fails class
 * initialization. Each send method builds a Notification with a custom RemoteViews layout and
 * posts it through the system NotificationManager under the caller's id. Posting again with the
 * same id therefore replaces the earlier notification.
 */
package com.cmcm.multiaccount.upgrade.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.utils.AppUtils;

import java.util.Arrays;
import java.util.HashSet;

/**
 *Notification 管理类。
 * 非常重要：此处为统一管理的所有notification，其notification的id必须全局唯一
 **/
public class NotificationManagerWrapper {
	/** 升级通知 */
	public static final int NOTIFICATION_UPGRADE = 100001;
	/**连接通知*/
	public static final int NOTIFICATION_CONNECTING = 100002;
	/** 首次启动服务 */
	public static final int NOTIFICATION_FIRST_START_SERVICE = 100003;
	/** 选择play list 通知 */
	public static final int NOTIFICATION_MEDIA = 100004;
	/** 五星通知 */
	public static final int NOTIFICATION_FIVE_STAR = 100005;
	/**
	 * Created during static initialization. Instance field initializers run before the constructor
	 * body, so the duplicate check sees both the array and the set already filled.
	 */
	private static NotificationManagerWrapper instance = new NotificationManagerWrapper();
	private Integer[] mNotificationId = new Integer[] {
        NOTIFICATION_UPGRADE,
        NOTIFICATION_CONNECTING,
        NOTIFICATION_FIRST_START_SERVICE,
        NOTIFICATION_MEDIA,
        NOTIFICATION_FIVE_STAR,
	};
	/**
	 * Every public method uses this set to reject ids that are not defined, by throwing a
	 * RuntimeException.
	 */
	private HashSet<Integer> mHashNotificationIdSet  = new HashSet<Integer>(Arrays.asList(mNotificationId));

	private NotificationManagerWrapper() {
		// With five distinct ids, the set holds 5, which equals the array length. If two constants
		// shared a value, the set would hold 4 and construction would throw.
		if (mHashNotificationIdSet.size() != mNotificationId.length) {
			throw new RuntimeException("There are equal id in notification id.");
		}
	}

	public static NotificationManagerWrapper getInstance() {
		return instance;
	}

	/**
	 * An unknown id throws before anything else happens. A null context from AppUtils is skipped
	 * without any error, so the cancel then does nothing.
	 */
	public void cancelNotification(int nNotificationId) {
		if (!mHashNotificationIdSet.contains(nNotificationId)) {
			throw new RuntimeException("The notification id is not defined.");
		}
		Context context = AppUtils.getContext();
        if(context != null){
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(nNotificationId);
        }
	}

	/**
	 * @param nNotificationId：必须保证全局唯一
	 * @param strTickerText：状态栏上的提示文字
	 * @param notificationFlag : Notification.FLAG_NO_CLEAR 不可清理。Notification.FLAG_AUTO_CANCEL 可以自动清理
	 * @param rightIconResId :  0 or a drawable resource id
	 */
	public void sendNormalNotification(int nNotificationId, CharSequence strTickerText,CharSequence contentTitle, CharSequence contentText,
			PendingIntent contentIntent, int notificationFlag, int rightIconResId) {
		if (!mHashNotificationIdSet.contains(nNotificationId)) {
			throw new RuntimeException("The notification id is not defined.");
		}
		// Requires AppUtils.getContext() to be non-null, because there is no null check here as
		// there is in cancelNotification.
		NotificationManager nm = (NotificationManager) AppUtils.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.icon = R.drawable.statusbar_icon_24;
		// Any positive flag value is used as given. Zero or a negative value falls back to
		// auto-cancel, so the notification is removed when tapped.
		notification.flags = notificationFlag > 0 ? notificationFlag : Notification.FLAG_AUTO_CANCEL;
		// Zero defaults means no default sound, vibration or lights.
		notification.defaults = 0x0;
		notification.tickerText = strTickerText;
		notification.contentIntent = contentIntent;
		
		
		RemoteViews rv = new RemoteViews(
				AppUtils.getContext().getPackageName(), R.layout.notification_transfer_event);
		rv.setTextViewText(R.id.titleTextView,contentTitle);

		rv.setTextViewText(R.id.msgTextView, contentText);

		// The right icon view is made visible only for a positive resource id. For 0, the view
		// keeps whatever visibility the layout gives it.
		if (rightIconResId > 0) {
			rv.setViewVisibility(R.id.right_icon, View.VISIBLE);
			rv.setImageViewResource(R.id.right_icon, rightIconResId);
		}
		notification.contentView = rv;
		
		nm.notify(nNotificationId, notification);
	}

	/**
	 * Same steps as sendNormalNotification, with the same id check and flag fallback. It also
	 * writes righttext into the right_text view, whether or not an icon is given.
	 */
	public void sendNormalNotificationWithRightText(int nNotificationId, CharSequence strTickerText,CharSequence contentTitle, CharSequence contentText,
			PendingIntent contentIntent, int notificationFlag, int rightIconResId, CharSequence righttext) {
		if (!mHashNotificationIdSet.contains(nNotificationId)) {
			throw new RuntimeException("The notification id is not defined.");
		}
		NotificationManager nm = (NotificationManager) AppUtils.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.icon = R.drawable.statusbar_icon_24;
		notification.flags = notificationFlag > 0 ? notificationFlag : Notification.FLAG_AUTO_CANCEL;
		notification.defaults = 0x0;
		notification.tickerText = strTickerText;
		notification.contentIntent = contentIntent;
		
		
		RemoteViews rv = new RemoteViews(
				AppUtils.getContext().getPackageName(), R.layout.notification_transfer_event);
		rv.setTextViewText(R.id.titleTextView,contentTitle);

		rv.setTextViewText(R.id.msgTextView, contentText);
	    rv.setTextViewText(R.id.right_text, righttext);
		if (rightIconResId > 0) {
			rv.setViewVisibility(R.id.right_icon, View.VISIBLE);
			rv.setImageViewResource(R.id.right_icon, rightIconResId);
		}
		notification.contentView = rv;
		nm.notify(nNotificationId, notification);
	}




	/**
	 * Wraps the text in a builder with a white foreground span over its full length. Null returns
	 * null. An empty string returns an empty builder with no span, because a span over zero
	 * characters is skipped.
	 */
	private SpannableStringBuilder getTitleSpannableText(String strText) {
		SpannableStringBuilder span ;
		if(strText == null){
		    span = null;
		}else{
		    span = new SpannableStringBuilder(strText);
		    if (!TextUtils.isEmpty(strText)) {
	            span.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")),
	                    0, strText.length(),
	                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
	        }
		}
		return span;
	}



	
}
