/*
 * Reads a launch mode from its intent, starts the matching form with startActivityForResult, and
 * chains the next form from each form's result. The main chain runs EULA, then reserve, resolve,
 * connect, and finally the remote-control interrupt form. Each step passes the previous form's
 * result intent on, and a cancel on the early forms finishes the activity. The interrupt and
 * reconnect paths use a stored session from Preferences to resume a connection. Any result code
 * other than RESULT_OK or RESULT_CANCELED shows a fatal error dialog, and closing that dialog ends
 * the activity.
 */
package jp.co.telvezo.orurcmf.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import jp.co.telvezo.oru.base.SessionState;
import jp.co.telvezo.oru.util.Preferences;
import jp.co.telvezo.orurcmf.IntentFactory;
import jp.co.telvezo.orurcmf.R;

public class SubControllerActivity extends BaseActivity {

	// Constants
	private static final String TAG = "SubControllerActivity";

	// Request codes
	private static final int EULA_FORM = 10;
	private static final int RESERVE_FORM = 20;
	private static final int RESOLVE_FORM = 30;
	private static final int CONNECT_FORM = 40;
	private static final int REMOTE_SUPPORT_FORM = 50;
	private static final int THANKYOU_FORM = 70;
	private static final int RECONNECT_FORM = 80;
	private static final int REBOOT_PERMISSION_FORM = 90;
	/**
	 * Each form gets its own request code so onActivityResult can route its result; the values
	 * only need to differ from one another.
	 */
	private static final int INTERRUPT_FORM = 100;

	// Views
	private Dialog mFatalErrorDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main, R.string.screen_id_main);
		setBackKeyAsAbort(false);
		// Built once up front so processUnexpectedResultCode can show it from any result handler.
		mFatalErrorDialog = createFatalErrorDialog();

		Intent intent = getIntent();
		switch (IntentFactory.getMode(intent)) {
		case IntentFactory.MODE_EULA:
			IntentFactory.removeEulaIntent(intent);
			startEulaActivity();
			break;
		case IntentFactory.MODE_THANKYOU:
			startThankyouActivity(IntentFactory.createThankyouIntent(this,
					intent));
			break;
		case IntentFactory.MODE_RECONNECT:
			intent = IntentFactory.createReconnectIntent(this, intent);
			startActivityForResult(intent, RECONNECT_FORM);
			break;
		// Opens the remote support form under REMOTE_SUPPORT_FORM, so its result goes to
		// onCompleteRemoteSupport.
		case 4:
			intent = IntentFactory.createRemoteSupportIntent(this);
			startActivityForResult(intent, REMOTE_SUPPORT_FORM);
			break;
		case IntentFactory.MODE_CONNECT:
			// getIntent() is still the untouched launch intent here, so the connect form is built
			// from the session data the activity was started with.
			startConnectActivity(getIntent());
			break;
		case IntentFactory.MODE_INTERRUPT:
			// Only on a fresh start: when the activity is recreated from saved state, the form
			// started earlier is left to deliver its result instead of a second one being stacked
			// on top.
			if (savedInstanceState == null) {
				intent = IntentFactory
						.createRemoteControlInterruptIntent(this, false);
				startActivityForResult(intent, INTERRUPT_FORM);
			} else {
				Log.v(TAG, "request ignored.");
			}
			break;
		default:
			// An unknown mode finishes a fresh start; a recreated activity stays alive to receive
			// results from forms it started before recreation.
			if (savedInstanceState == null) {
				finish();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Request codes not listed here are ignored without any action.
		switch (requestCode) {
		case EULA_FORM:
			onCompleteEula(resultCode, intent);
			break;
		case RESERVE_FORM:
			onCompleteReserve(resultCode, intent);
			break;
		case RESOLVE_FORM:
			onCompleteResolve(resultCode, intent);
			break;
		case CONNECT_FORM:
			onCompleteConnect(resultCode, intent);
			break;
		case REMOTE_SUPPORT_FORM:
			onCompleteRemoteSupport(resultCode, intent);
			break;
		case THANKYOU_FORM:
			onCompleteThankyou(resultCode, intent);
			break;
		case RECONNECT_FORM:
			onCompleteReconnect(resultCode, intent);
			break;
		case REBOOT_PERMISSION_FORM:
			onCompleteRebootSupport(resultCode, intent);
			break;
		case INTERRUPT_FORM:
			onCompleteInterrupt(resultCode, intent);
			break;
		}
	}

	private Dialog createFatalErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.fatal_error);
		builder.setOnKeyListener(getDialogOnKeyListener());
		// Both the OK button and any other dismissal end the activity, so a fatal error always
		// leaves the flow.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		Dialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		return dialog;
	}

	private void onCompleteEula(int resultCode, Intent intent) {
		switch (resultCode) {
		case RESULT_OK:
			Intent reserveIntent = IntentFactory
					.createReserveIntent(SubControllerActivity.this);
			startActivityForResult(reserveIntent, RESERVE_FORM);
			break;
		case RESULT_CANCELED:
			finish();
			break;
		default:
			processUnexpectedResultCode(resultCode);
			break;
		}
	}

	private void onCompleteReserve(int resultCode, Intent intent) {
		switch (resultCode) {
		case RESULT_OK:
			// The reserve form's result intent is handed on to build the resolve form's intent.
			Intent resolveIntent = IntentFactory
					.createResolveIntent(this, intent);
			startActivityForResult(resolveIntent, RESOLVE_FORM);
			break;
		case RESULT_CANCELED:
			finish();
			break;
		default:
			processUnexpectedResultCode(resultCode);
			break;
		}
	}

	private void onCompleteResolve(int resultCode, Intent intent) {
		switch (resultCode) {
		case RESULT_OK:
			// The resolve form's result intent becomes the session intent for the connect form.
			startConnectActivity(intent);
			break;
		case RESULT_CANCELED:
			finish();
			break;
		default:
			processUnexpectedResultCode(resultCode);
			break;
		}
	}

	/**
	 * Reopens the remote-control interrupt form with its flag set to true, under
	 * REMOTE_SUPPORT_FORM. A cancel from it calls this method again, so the form keeps returning
	 * until it answers RESULT_OK.
	 */
	private void stockRemoteSupportForm() {
		Intent intent = IntentFactory.createRemoteControlInterruptIntent(this,
				true);
		startActivityForResult(intent, REMOTE_SUPPORT_FORM);
	}

	private void onCompleteConnect(int resultCode, Intent intent) {
		switch (resultCode) {
		case RESULT_OK:
			stockRemoteSupportForm();
			break;
		case RESULT_CANCELED:
			finish();
			break;
		default:
			processUnexpectedResultCode(resultCode);
			break;
		}
	}

	private void onCompleteRemoteSupport(int resultCode, Intent intent) {
		switch (resultCode) {
		case RESULT_OK:
			finish();
			break;
		case RESULT_CANCELED:
			stockRemoteSupportForm();
			break;
		default:
			processUnexpectedResultCode(resultCode);
			break;
		}
	}

	private void onCompleteInterrupt(int resultCode, Intent intent) {
		SessionState session;
		switch (resultCode) {
		case RESULT_OK:
			Preferences.pop(this);// delete stored session
			finish();
			break;
		case RESULT_CANCELED:
			// pop yields the stored session or null. With a session, a cancel reconnects
			// automatically through the connect form; with none there is nothing to resume, so the
			// activity finishes.
			session = Preferences.pop(this);
			if (session != null) {
				intent = IntentFactory.createAutoReconnectIntent(this, session,
						false);
				startConnectActivity(intent);
			} else {
				finish();
			}
			break;
		default:
			processUnexpectedResultCode(resultCode);
			break;
		}
	}

	private void onCompleteReconnect(int resultCode, Intent intent) {
		switch (resultCode) {
		case RESULT_OK:
			startConnectActivity(intent);
			break;
		case RESULT_CANCELED:
			// A declined reconnect goes to the thank-you form, built from the reconnect form's
			// result intent.
			startThankyouActivity(intent);
			break;
		default:
			processUnexpectedResultCode(resultCode);
			break;
		}
	}

	private void onCompleteRebootSupport(int resultCode, Intent intent) {
		switch (resultCode) {
		case RESULT_OK:
			finish();
			break;
		case RESULT_CANCELED:
			stockRemoteSupportForm();
			break;
		default:
			processUnexpectedResultCode(resultCode);
			break;
		}
	}

	/**
	 * The thank-you screen ends the flow whichever way it closes.
	 */
	private void onCompleteThankyou(int resultCode, Intent intent) {
		switch (resultCode) {
		case RESULT_OK:
			finish();
			break;
		case RESULT_CANCELED:
			finish();
			break;
		default:
			processUnexpectedResultCode(resultCode);
			break;
		}
	}

	/**
	 * For example, a result code of RESULT_FIRST_USER (1) from any form is logged, and then the
	 * fatal dialog appears, whose closing finishes the activity.
	 */
	private void processUnexpectedResultCode(int resultCode) {
		Log.e(TAG, String.format("catch unexpected resultCode: %1$d",
				resultCode));
		mFatalErrorDialog.show();
	}

	private void startEulaActivity() {
		Preferences.pop(this); // delete stored session
		Intent intent = IntentFactory.createEulaIntent(SubControllerActivity.this);
		startActivityForResult(intent, EULA_FORM);
	}

	private void startConnectActivity(Intent sessionIntent) {
		// Every path to the connect form goes through here, so its result always reaches
		// onCompleteConnect.
		Intent intent = IntentFactory.createConnectIntent(this, sessionIntent);
		startActivityForResult(intent, CONNECT_FORM);
	}

	private void startThankyouActivity(Intent intent) {
		intent = IntentFactory.createThankyouIntent(this, intent);
		startActivityForResult(intent, THANKYOU_FORM);
	}
}
