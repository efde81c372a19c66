/*
 * Builds and reads every Intent that carries data between the app's screens and its service, so
 * the extra keys stay inside this class. Data moves step by step: reserve result to the resolve
 * screen, session state to connect, then operation log and state to thank-you or reconnect. Each
 * screen-side create method copies the extra the next screen needs out of the incoming result
 * intent. When the service must open a step, the intent instead targets SubControllerActivity with
 * a mode number, usually in a fresh cleared task. Two service actions are recognized by their
 * action string alone.
 */
package jp.co.telvezo.orurcmf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import jp.co.telvezo.oru.base.SessionState;
import jp.co.telvezo.oru.webapi.ReserveResult;
import jp.co.telvezo.orurcmf.activity.ConnectActivity;
import jp.co.telvezo.orurcmf.activity.EulaActivity;
import jp.co.telvezo.orurcmf.activity.MainControllerActivity;
import jp.co.telvezo.orurcmf.activity.ReconnectActivity;
import jp.co.telvezo.orurcmf.activity.RemoteSupportActivity;
import jp.co.telvezo.orurcmf.activity.RemoteSupportEulaViewActivity;
import jp.co.telvezo.orurcmf.activity.RemoteSupportInformationActivity;
import jp.co.telvezo.orurcmf.activity.RemoteSupportLicensesActivity;
import jp.co.telvezo.orurcmf.activity.ReserveActivity;
import jp.co.telvezo.orurcmf.activity.ResolveActivity;
import jp.co.telvezo.orurcmf.activity.SubControllerActivity;
import jp.co.telvezo.orurcmf.activity.ThankyouActivity;

/**
 * 画面とサービスに渡す Intent を作ります。SubControllerActivity 宛ての Intent はモードを持ち
 * (1 使用許諾, 2 サンキュー, 3 再接続, 4 リモートサポート, 6 接続, 8 中断)、
 * サービスから画面を出すときはこのコントローラを新しいタスクで起動して結果を受けさせます。
 */
public class IntentFactory {

	/**
	 * Keys carry the package name so they do not clash with other extras in the same Intent.
	 */
	private static final String EXTRA_MODE = "jp.co.telvezo.orurcmf.MODE";
	private static final String EXTRA_RESERVE_RESULT = "jp.co.telvezo.orurcmf.RESERVE_RESULT";
	private static final String EXTRA_SESSION_STATE = "jp.co.telvezo.orurcmf.SESSION_STATE";
	private static final String EXTRA_OPERATION_LOG = "jp.co.telvezo.orurcmf.OPERATION_LOG";
	private static final String EXTRA_INTERRUPTED_WAIT = "jp.co.telvezo.orurcmf.INTERRUPTED_WAIT";

	private static final String ACTION_CLEAR = "jp.co.telvezo.orurcmf.action.CLEAR";
	private static final String ACTION_STOP_INTERRUPTED_VIEW = "jp.co.telvezo.orurcmf.action.STOP_INTERRUPTED_VIEW";

	/**
	 * Mode numbers read through getMode; an intent with no mode reads as 0, which matches none of
	 * them.
	 */
	public static final int MODE_EULA = 1;
	public static final int MODE_THANKYOU = 2;
	public static final int MODE_RECONNECT = 3;
	public static final int MODE_CONNECT = 6;
	public static final int MODE_INTERRUPT = 8;

	public static int getMode(Intent intent) {
		return intent.getIntExtra(EXTRA_MODE, 0);
	}

	public static void setupEulaIntent(Intent intent) {
		intent.putExtra(EXTRA_MODE, MODE_EULA);
	}

	/** 再作成された画面が使用許諾からやり直さないようにモードを消します。 */
	public static void removeEulaIntent(Intent intent) {
		intent.removeExtra(EXTRA_MODE);
	}

	public static Intent createEulaIntent(Context context) {
		return new Intent(context, EulaActivity.class);
	}

	public static Intent createReserveIntent(Context context) {
		return new Intent(context, ReserveActivity.class);
	}

	public static void setupReserveResultIntent(Intent intent, String cookie, String receiptNumber, String htmlContent) {
		// Wraps the three values into one object so they travel under a single key; htmlContent
		// may be null.
		intent.putExtra(EXTRA_RESERVE_RESULT, new ReserveResult(cookie, receiptNumber, htmlContent));
	}

	public static ReserveResult getReserveResult(Intent intent) {
		// Returns null when the intent holds no reserve result; the cast holds because only
		// setupReserveResultIntent and createResolveIntent write this key.
		return (ReserveResult) intent.getSerializableExtra(EXTRA_RESERVE_RESULT);
	}

	public static Intent createResolveIntent(Context context, Intent reserveResultIntent) {
		// Copies the reserve result straight across, so a missing one arrives at the resolve
		// screen as null.
		return new Intent(context, ResolveActivity.class)
				.putExtra(EXTRA_RESERVE_RESULT, getReserveResult(reserveResultIntent));
	}

	/**
	 * The two overloads write different keys, so a result carrying both state and log needs both
	 * calls on the same intent.
	 */
	public static void setupResolveResultIntent(Intent intent, SessionState sessionState) {
		intent.putExtra(EXTRA_SESSION_STATE, sessionState);
	}

	public static void setupResolveResultIntent(Intent intent, String[] operationLog) {
		intent.putExtra(EXTRA_OPERATION_LOG, operationLog);
	}

	public static SessionState getSessionState(Intent intent) {
		return (SessionState) intent.getSerializableExtra(EXTRA_SESSION_STATE);
	}

	public static String[] getOperationLog(Intent intent) {
		return intent.getStringArrayExtra(EXTRA_OPERATION_LOG);
	}

	/**
	 * Only the session state is carried; the connect screen gets no operation log.
	 */
	public static Intent createConnectIntent(Context context, Intent sessionIntent) {
		return new Intent(context, ConnectActivity.class)
				.putExtra(EXTRA_SESSION_STATE, getSessionState(sessionIntent));
	}

	/** 保存されたセッションにつなぎ直す Intent。newTask ならサービスなどから新しいタスクで起動します。 */
	public static Intent createAutoReconnectIntent(Context context, SessionState sessionState, boolean newTask) {
		// Unlike the service-side reconnect and thank-you builders, the new-task flags here are
		// optional, chosen by the caller.
		Intent intent = createController(context, MODE_CONNECT, newTask);
		// Reuses the resolve-result setter, so the controller finds the state under the same key
		// createConnectIntent reads.
		setupResolveResultIntent(intent, sessionState);
		return intent;
	}

	public static Intent createRemoteSupportIntent(Context context) {
		return new Intent(context, RemoteSupportActivity.class);
	}

	/**
	 * セッション画面の Intent。inSupport が false なら中断待ち (再開ボタン) の画面です。
	 * アクティビティ以外 (セッションのサービス) からは、結果を受けるコントローラを中断モードで起動します。
	 */
	public static Intent createRemoteControlInterruptIntent(Context context, boolean inSupport) {
		// Only a non-activity context takes the controller route, and then inSupport is dropped,
		// since that intent carries just the interrupt mode.
		if (!(context instanceof Activity)) {
			return createController(context, MODE_INTERRUPT, true);
		}
		// Stores the inverse: true means the waiting variant of the session screen.
		return createRemoteSupportIntent(context).putExtra(EXTRA_INTERRUPTED_WAIT, !inSupport);
	}

	public static boolean isRemoteControlInterruptedWait(Intent intent) {
		// Defaults to false, so an intent without the extra opens the session screen in its active
		// form.
		return intent.getBooleanExtra(EXTRA_INTERRUPTED_WAIT, false);
	}

	/**
	 * Screen-side variant: the log is copied from the result intent; the overload below always
	 * starts the controller in a new, cleared task.
	 */
	public static Intent createThankyouIntent(Context context, Intent intent) {
		return new Intent(context, ThankyouActivity.class)
				.putExtra(EXTRA_OPERATION_LOG, getOperationLog(intent));
	}

	public static Intent createThankyouIntent(Context context, String[] operationLog) {
		return createController(context, MODE_THANKYOU, true).putExtra(EXTRA_OPERATION_LOG, operationLog);
	}

	public static Intent createReconnectIntent(Context context, Intent intent) {
		return new Intent(context, ReconnectActivity.class)
				.putExtra(EXTRA_SESSION_STATE, getSessionState(intent))
				.putExtra(EXTRA_OPERATION_LOG, getOperationLog(intent));
	}

	/**
	 * Service-side variant: a new, cleared task in reconnect mode, carrying state and log directly
	 * rather than copying them from another intent.
	 */
	public static Intent createReconnectIntent(Context context, SessionState sessionState, String[] operationLog) {
		return createController(context, MODE_RECONNECT, true)
				.putExtra(EXTRA_SESSION_STATE, sessionState)
				.putExtra(EXTRA_OPERATION_LOG, operationLog);
	}

	/** ランチャーと同じ Intent: 動いているタスクを前面に戻します。 */
	public static Intent createResumeIntent(Context context) {
		return new Intent(context, MainControllerActivity.class)
				.setAction(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/** 操作ログを消すようサービスに頼む Intent。 */
	public static Intent createClearIntent(Context context) {
		// Addressed explicitly to OruService, so only its action tells it apart from other starts.
		return new Intent(context, OruService.class).setAction(ACTION_CLEAR);
	}

	public static boolean isClearIntent(Intent intent) {
		// Null-safe, as onStartCommand can receive a null intent when the system restarts a
		// service.
		return intent != null && ACTION_CLEAR.equals(intent.getAction());
	}

	/** サービスの中断画面を閉じさせる Intent。 */
	public static Intent createStopInterruptedViewIntent(Context context) {
		return new Intent(context, OruService.class).setAction(ACTION_STOP_INTERRUPTED_VIEW);
	}

	public static boolean isStopInterruptedViewIntent(Intent intent) {
		return intent != null && ACTION_STOP_INTERRUPTED_VIEW.equals(intent.getAction());
	}

	public static Intent createRemoteSupportInformationIntent(Context context, boolean interrupt) {
		return createInterruptible(context, RemoteSupportInformationActivity.class, interrupt);
	}

	public static Intent createRemoteSupportEulaViewIntent(Context context, boolean interrupt) {
		return createInterruptible(context, RemoteSupportEulaViewActivity.class, interrupt);
	}

	public static Intent createRemoteSupportLicensesIntent(Context context, boolean interrupt) {
		return createInterruptible(context, RemoteSupportLicensesActivity.class, interrupt);
	}

	/**
	 * Each information screen opens in a new task kept out of the recents list; interrupt is
	 * stored under the key that isRemoteControlInterruptedWait reads.
	 */
	private static Intent createInterruptible(Context context, Class<?> activity, boolean interrupt) {
		return new Intent(context, activity)
				.putExtra(EXTRA_INTERRUPTED_WAIT, interrupt)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	}

	/**
	 * Shared builder for SubControllerActivity intents. With newTask, NEW_TASK plus CLEAR_TASK
	 * make it the only activity of its task, finishing whatever that task held; without it, it
	 * joins the caller's task.
	 */
	private static Intent createController(Context context, int mode, boolean newTask) {
		Intent intent = new Intent(context, SubControllerActivity.class).putExtra(EXTRA_MODE, mode);
		if (newTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		return intent;
	}
}
