/*
 * Keeps one ongoing status bar notification that the user cannot clear, posted under a fixed id,
 * and rebuilds its content whenever it changes. The status text, the timer flag and the elapsed
 * time live in fields, and updateAndNotify turns them into the title and body lines before posting
 * through NotificationManager. notifyEvent swaps in a fresh Notification so that a ticker and a
 * new timestamp are shown, then removes the ticker from that object once it has been posted.
 * setStatus only stores its text, so the text first appears on the next post.
 */
package jp.co.telvezo.oru.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import jp.co.telvezo.oru.util.Duration;

public class RemoteSupportNotification {
	
	/**
	 * ステータスバーに表示する可変通知
	 *   当クラスでは、開始や終了などのアクションをイベント発行、
	 *   リモートサポート経過時間の表示/非表示、終了処理を提供します。
	 */
	
	private Notification mNotification; 
	/**
	 * Decides whether setTimerElapsed reposts and whether the body line is a formatted time or an
	 * empty string.
	 */
	private boolean mTimerVisible = false;
	private final Duration mDuration = new Duration();
	private String mStateDesc = null;
	private final Intent mIntent;
	private final Context mContext;
	
	private final NotificationManager mManager;
	private final PendingIntent mContentIntent;
	private final int mNotificationId;
	private final int mIconResId;
	private final int mTimerDescriptionFormatStringResId;
	
	/**
	 * 可変通知のインスタンスを作成します。
	 * 
	 * @param context コンテキストオブジェクトです。
	 * @param intent 可変通知をクリックした際に発動されるインテントを指定します。
	 * @param notificationId 通知IDです。
	 * @param iconResId 通知アイコンのリソースIDです。
	 * @param timerDescriptionFormatStringResId 経過時間表示の書式文字列のリソースIDです。
	 */
	public RemoteSupportNotification(Context context, Intent intent, int notificationId, int iconResId, int timerDescriptionFormatStringResId) {
		mContext = context;
		mManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		mIntent = intent;
		// The flags are added to the caller's own Intent object before it is wrapped in the
		// PendingIntent, so the caller's intent is changed as well.
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		mContentIntent = PendingIntent.getActivity(mContext, 0, mIntent, 0);
		
		mNotificationId = notificationId;
		mIconResId = iconResId;
		mTimerDescriptionFormatStringResId = timerDescriptionFormatStringResId;
		// A Notification exists from construction onward, so showTimer and the other update paths
		// can fill it in without a null check. Nothing is posted until the first updateAndNotify.
		createNotification();
	}
	
	/**
	 * 可変通知内部の時間表示(タイマー)を表示します。このタイマーによりリモートサポート経過時間を表示させることができます。
	 */
	public void showTimer() {
		mTimerVisible = true;
		updateAndNotify();
	}
	
	/**
	 * 可変通知内部の時間表示(タイマー)を隠します。
	 */
	public void hideTimer() {
		mTimerVisible = false;
		updateAndNotify();
	}
	
	/**
	 * リモートサポートが経過した時間を設定します。
	 * 
	 * @param milliSeconds 経過時間です。
	 */
	public void setTimerElapsed(long milliSeconds) {
		// The duration is recorded even while the timer is hidden, so a later showTimer displays
		// the latest value at once.
		mDuration.update(milliSeconds);
		if (mTimerVisible) {
			updateAndNotify();
		}
	}
	
	/**
	 * イベントを通知します。イベントの説明はティッカーに表示されます。
	 * 
	 * @param eventDescription イベントの説明です。
	 */
	public void notifyEvent(String eventDescription) {
		createNotification();
		mNotification.when = System.currentTimeMillis();
		mNotification.tickerText = eventDescription;
		updateAndNotify();
		// Clearing the ticker after posting means later posts from this object, such as timer
		// ticks, carry no ticker and do not repeat the event text.
		mNotification.tickerText = null;
	}
	
	/**
	 * ステータスバーに表示される現在のステータスを設定します。
	 * 
	 * @param stateDescription ステータスの説明です。
	 */
	public void setStatus(String stateDescription) {
		// Stored only. It is shown at the next updateAndNotify, for example from showTimer, a tick
		// while the timer is visible, or notifyEvent.
		mStateDesc = stateDescription;
	}
	
	/**
	 * 当クラスによりステータスバーに表示された通知(Notification)を削除します。ステータスバーから当クラスのエリアを削除します。
	 */
	public void cancel() {
		mManager.cancel(mNotificationId);
	}
	
	/**
	 * ティッカーテキストを消して可変通知を更新します。
	 */
	public void notifyClear() {
		if (null != mNotification) {
			mNotification.tickerText = null;
			// Reposts the current title and body without ticker text, under the same id so the
			// existing entry is replaced.
			mManager.notify(mNotificationId, mNotification);
		}
	}
	
	/**
	 * Notificationオブジェクトを返します。
	 * 
	 * @return Notificationオブジェクトです。
	 */
	public Notification getNotification() {
		return mNotification;
	}
	
	private void createNotification() {
		mNotification = new Notification();
		mNotification.icon = mIconResId; 
		mNotification.flags |= Notification.FLAG_NO_CLEAR; // ユーザが消すことはできません。
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT; // 継続中のイベントとして表示します。
		mNotification.number = 0;
	}
	
	private void updateAndNotify() {
		// The title is the status text, or an empty string when no status is set. The body is the
		// timer text, and tapping the notification fires the stored PendingIntent.
		mNotification.setLatestEventInfo(mContext.getApplicationContext(), getStateDescription(), getTimerDescription(), mContentIntent);
		mManager.notify(mNotificationId, mNotification);
	}
	
	private String getStateDescription() {
		return (null == mStateDesc) ? "" : mStateDesc;
	}
	
	private String getTimerDescription() {
		// The format resource receives three arguments in order: total hours, minutes and seconds
		// from Duration. The format string must consume them in that order. When the timer is
		// hidden the result is an empty string.
		return mTimerVisible ?
			String.format(
				mContext.getString(mTimerDescriptionFormatStringResId),
				mDuration.getTotalHours(),
				mDuration.getMinutes(),
				mDuration.getSeconds()) : "";
	}

}
