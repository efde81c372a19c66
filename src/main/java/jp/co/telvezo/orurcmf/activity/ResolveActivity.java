/*
 * Shows a waiting screen with the receipt number and, when calling is enabled, a support-center
 * phone number and call button, while a bound resolver service searches for an operator endpoint.
 * onCreate starts a ServiceClient for ReceiptNumberViewService; once it connects, the binder goes
 * into the shared static mService and start() hands it the reserve result together with mCallback.
 * A success callback stores the endpoint, or parks it while a dialog is open, and mConnectTask
 * returns it with RESULT_OK; a failure shows an error dialog whose button cancels. Separately, a
 * remote-support service is bound and queried on each resume, and a report that it is unavailable
 * finishes the activity as canceled.
 */
package jp.co.telvezo.orurcmf.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oru.base.SessionState;
import jp.co.telvezo.oru.service.IResolverView;
import jp.co.telvezo.oru.service.IResolverViewCallback;
import jp.co.telvezo.oru.service.ResolverViewParam;
import jp.co.telvezo.oru.util.ViewHelper;
import jp.co.telvezo.oru.webapi.OperatorEndPoint;
import jp.co.telvezo.oru.webapi.ReserveResult;
import jp.co.telvezo.orurcmf.CheckTargetDevice;
import jp.co.telvezo.orurcmf.IntentFactory;
import jp.co.telvezo.orurcmf.OruApplication;
import jp.co.telvezo.orurcmf.R;
import jp.co.telvezo.orurcmf.ReceiptNumberViewService;
import jp.co.telvezo.orurcmf.dialog.ProxyServerAccountDialog;
import jp.co.telvezo.utils.ServiceClient;
import jp.co.velralio.advop.remotesupport.IRemoteSupportService;
import jp.co.velralio.advop.remotesupport.IRemoteSupportServiceCallback;

public class ResolveActivity extends ResolveBaseActivity implements ServiceClient.ICallback {
    private static final String TAG = "ResolveActivity";
    private AudioManager mAudioManager = null;
    private TelephonyManager mTelephonyManager = null;
    private ReserveResult mReserveResult = null;
    private String mPhoneNumber = null;
    private String mDisplayPhoneNumber = null;
    private String mDisplayBusinessHours = null;
    private boolean mUsesSpeackerPhoneDefaultChecked = false;
    /**
     * Starts true but is always overwritten from a resource by setDefaultAndroidExtraOption before
     * it is read in onCreate.
     */
    private boolean mCallbable = true;
    private Intent mCallIntent = null;
    private Dialog mConfirmToCallDialog = null;
    private Dialog mCannotCallDialog = null;
    private CheckBox mUsesSpeakerphoneCheckBox = null;
    /**
     * Created while the activity is constructed, so posted tasks run on the UI thread; binder
     * callbacks use it to reach the UI.
     */
    private final Handler mHandler = new Handler();
    /**
     * Guards mEndPoint and mPendingEndPoint, which the binder thread in onSucceeded and the UI
     * thread in onConfirmAbortCompleted both touch.
     */
    private final Object mEndPointLock = new Object();
    private OperatorEndPoint mEndPoint = null;
    private OperatorEndPoint mPendingEndPoint = null;
    /**
     * Set when hide() in onResume found no resolver service yet; onServiceConnected then calls
     * hide() once the service arrives.
     */
    private boolean mHideIsPending = false;
    /**
     * Used by the error dialog and the proxy dialog's cancel button: passing aborted=true sets
     * RESULT_CANCELED and finishes, then the base hook onConfirmAbortAccepted runs.
     */
    private final DialogInterface.OnClickListener mNegativeHandler =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onConfirmAbortCompleted(true);
                    onConfirmAbortAccepted();
                }
            };

    /**
     * mServiceLock, mServiceBound and mServiceCallbackRegisted track the remote-support binding,
     * so the callback is registered at most once and unregistered only while bound.
     */
    protected final Object mServiceLock = new Object();
    protected boolean mServiceBound = false;
    protected boolean mServiceCallbackRegisted = false;
    private IRemoteSupportService mRemoteSupportService = null;
    protected Intent mServiceIntent = null;
    /**
     * On connect, registers the availability callback first and then asks for availability, so the
     * answer can reach notifyRemoteServiceAvailability.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (mServiceLock) {
                try {
                    mRemoteSupportService = IRemoteSupportService.Stub.asInterface(service);
                    mServiceBound = true;

                    Log.d(TAG, "call registerCallback()");
                    mRemoteSupportService.registerCallback(mRemoteSupportServiceCallback);
                    mServiceCallbackRegisted = true;

                    Log.d(TAG, "call getRemoteServiceAvailability()");
                    mRemoteSupportService.getRemoteServiceAvailability();
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }

        // Runs without mServiceLock; after this onResume takes the rebind path.
        public void onServiceDisconnected(ComponentName name) {
            mRemoteSupportService = null;
            mServiceBound = false;
        }
    };
    /**
     * Only an unavailable report acts: it unregisters itself if registered and finishes with
     * RESULT_CANCELED; available=true is only logged.
     */
    private IRemoteSupportServiceCallback mRemoteSupportServiceCallback = new IRemoteSupportServiceCallback.Stub() {
        public void notifyRemoteServiceAvailability(boolean available, String reason) throws RemoteException {
            Log.d(TAG, "notifyRemoteServiceAvailability available:"+available+" reason:"+reason);
            if (!available) {
                Log.d(TAG, "RemoteSupportService unavailabled! finish.");
                try {
                    if (mServiceCallbackRegisted) {
                        Log.d(TAG, "call unregisterCallback()");
                        mRemoteSupportService.unregisterCallback(mRemoteSupportServiceCallback);
                        mServiceCallbackRegisted = false;
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                }
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    };

    /**
     * Receives the resolver service's outcome on a binder thread; every UI work is handed to
     * mHandler or runOnUiThread.
     */
    private final IResolverViewCallback mCallback = new IResolverViewCallback.Stub() {
        public void onSucceeded(String ipAddress, int port, boolean usesRelay, String sessionId)
                throws RemoteException {
            Log.v(TAG, "onSucceeded");
            synchronized (mEndPointLock) {
                OperatorEndPoint endPoint = new OperatorEndPoint(ipAddress, port, usesRelay, sessionId);
                // While a dialog is up the activity must not finish underneath it, so the endpoint
                // is held until onConfirmAbortCompleted(false) delivers it.
                if (isDialogVisibled()) { // ダイアログが表示中?
                    mPendingEndPoint = endPoint; // 保留する
                } else {
                    mEndPoint = endPoint;
                    // Posting moves setResult and finish onto the UI thread.
                    mHandler.post(mConnectTask);
                }
            }
        }

        // Asks the resolver service to resume, then shows the error dialog through
        // onPollingTimeout; a remote error on resume is logged and the dialog still appears.
        public void onFailed() throws RemoteException {
            Log.v(TAG, "onFailed");

            if (ResolveBaseActivity.mService != null) {
                try {
                    ResolveBaseActivity.mService.resume();
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                }
            }

            onPollingTimeout();
        }

        // Prompts for proxy credentials, labelled with the current proxy's host:port, e.g.
        // "proxy.local:8080" for host "proxy.local" and port 8080.
        public void onRequiredProxyAuthetication() throws RemoteException {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    final OruApplication app = (OruApplication)getApplication();
                    final ProxyProperties origin = app.getProxyProperties();
                    ProxyServerAccountDialog dialog
                            = new ProxyServerAccountDialog(ResolveActivity.this,
                                String.format("%s:%d", origin.host, origin.port));
                    dialog.setCallback(new ProxyServerAccountDialog.ICallback() {
                        @Override
                        public void onPositiveButtonClicked(DialogInterface dialog, int which, String userName, String password) {
                            // Keeps host, port and exclusion list from the current settings and
                            // adds only the entered user name and password.
                            ProxyProperties pp = new ProxyProperties(origin.host, origin.port, origin.exclusionList, userName, password);
                            app.setProxyProperties(pp);
                            mServiceClient.startService();
                            // The running resolver is stopped and its service stopped, then a
                            // fresh ServiceClient is started; its onServiceConnected calls start()
                            // again with the stored proxy settings.
                            stop();
                            mServiceClient.stopService();
                            mServiceClient = new ServiceClient(ResolveActivity.this,
                                    ReceiptNumberViewService.class, ResolveActivity.this);
                            mServiceClient.startService();
                            dialog.dismiss();
                        }

                        @Override
                        public void onNegativeButtonClicked(DialogInterface dialog, int which) {
                            mNegativeHandler.onClick(dialog, which);
                        }
                    });
                    dialog.show();
                }
            });
        }

        @Override
        public void onUnresolvedProxyHost() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ResolveActivity.this);
                    builder.setTitle("test dialog");
                    builder.setMessage("onUnresolvedProxyHost()");
                    builder.show();
                }
            });
        }
    };

    /**
     * Reuses the launching intent as the result, adding a SessionState built from mEndPoint, so
     * the caller receives the endpoint with RESULT_OK.
     */
    private final Runnable mConnectTask = new Runnable() {
        public void run() {
            Intent intent = getIntent();
            IntentFactory.setupResolveResultIntent(intent, new SessionState(mEndPoint));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Replaced with a new client when proxy credentials are entered, so onDestroy acts on the
     * latest instance.
     */
    private ServiceClient mServiceClient = null;

    /**
     * Any failure while building the screen finishes the activity through finishByResult with a
     * code chosen by the error kind: 4 for a missing resource, 3 for out of memory, 2 for
     * InternalError (thrown for an invalid phone number) or any other exception.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        
        // ターゲットデバイス以外だったら、Activity を終了させる
        if (!CheckTargetDevice.isTargetDevice()) {
        	finish();
        }

        // The resolver service is started before the layout, so onServiceConnected may fire once
        // the UI thread is free.
        mServiceClient = new ServiceClient(this, ReceiptNumberViewService.class, this);
        mServiceClient.startService();

        try {
            setDefaultAndroidExtraOption();

            mReserveResult = IntentFactory.getReserveResult(getIntent());

            // mCallbable has just been set from resources, so this call must follow
            // setDefaultAndroidExtraOption.
            if (mCallbable) {
                setCallbleContentView();
            } else {
                setContentView(R.layout.resolve_no_call, R.string.screen_id_resolve);
            }
            // Both layouts must contain the receiptNum view, or findViewByIdWithThrow throws and
            // the catch blocks finish the activity.
            setReceiptNumber(mReserveResult.receiptNumber);
            setAbortButton();
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, e.toString());
            finishByResult(4);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, e.toString());
            finishByResult(3);
        } catch (InternalError e) {
            Log.e(TAG, e.toString());
            finishByResult(2);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            finishByResult(2);
        }
    }

    /**
     * A configuration change only unregisters and unbinds, leaving the resolver service running
     * for the recreated activity; any other destroy stops the resolver and its service.
     */
    @Override
    public void onDestroy() {
    	Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Unregisters the remote-support callback and drops that binding in both cases.
        unbindService(false);
        if(getChangingConfigurations() != 0) {
        	// Configuration の変化により Activity が再作成される場合の処理。この場合、サービスの再始動はしない。
        	unregister();
        	mServiceClient.unbindService();
        } else {
        	// Configuration の変化以外で Activity が破棄される場合の処理
        	stop();
        	mServiceClient.stopService();
        }
        sendMenuCloseMessage();
    }

    /**
     * mServiceBound is cleared before unbinding, so a second call does nothing; the callback is
     * unregistered first so the service stops calling back.
     */
    protected void unbindService(boolean stopsService) {
        synchronized (mServiceLock) {
            if (mServiceBound) {
                try {
                    if (mServiceCallbackRegisted) {
                        Log.d(TAG, "call unregisterCallback()");
                        mRemoteSupportService.unregisterCallback(mRemoteSupportServiceCallback);
                        mServiceCallbackRegisted = false;
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                }

                mServiceBound = false;
                unbindService(mServiceConnection);
            }
        }
    }
    
    @Override
    public void onPause() {
    	Log.d(TAG, "onPause");
        if (mCallbable) {
            // Both dialogs exist only on the callable layout, which is why they are checked only
            // when mCallbable is set.
            if (mConfirmToCallDialog.isShowing()) {
                mConfirmToCallDialog.dismiss();
            }
            if (mCannotCallDialog.isShowing()) {
                mCannotCallDialog.dismiss();
            }
        }

        // The base onPause may call show() on the resolver service here.
        super.onPause();

        // The callback is unregistered but the binding is kept; onResume registers it again and
        // re-queries availability.
        synchronized (mServiceLock) {
            if (mServiceBound) {
                try {
                    if (mServiceCallbackRegisted) {
                        Log.d(TAG, "call unregisterCallback()");
                        mRemoteSupportService.unregisterCallback(mRemoteSupportServiceCallback);
                        mServiceCallbackRegisted = false;
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    }

    /**
     * The base onResume calls hide() before the remote-support checks below run.
     */
    @Override
    public void onResume() {
    	
        super.onResume();

        Log.d(TAG, "onResume");

        // If no installed service answers the IRemoteSupportService action, the screen finishes at
        // once; otherwise binding triggers the register-and-query step in mServiceConnection.
        if (!mServiceBound) {
            mServiceIntent = new Intent(IRemoteSupportService.class.getName());

            // check remote-support-service is enabled
            if (getPackageManager().resolveService(mServiceIntent, 0) == null) {
                Log.v(TAG, "service RemoteSupportService not found. finish.");
                finish();
                return;
            }

            Log.v(TAG, "rebind");
            bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        } else {
            try {
                if (!mServiceCallbackRegisted) {
                    Log.d(TAG, "call registerCallback()");
                    mRemoteSupportService.registerCallback(mRemoteSupportServiceCallback);
                    mServiceCallbackRegisted = true;
                }

                Log.d(TAG, "call getRemoteServiceAvailability()");
                mRemoteSupportService.getRemoteServiceAvailability();
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
        // hide() returns false only when mService is still null, i.e. the resolver service has not
        // connected yet, so the hide is deferred to onServiceConnected.
        if (!isFinishing() && !hide()) {
            mHideIsPending = true;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        Log.v(TAG, String.format("onWindowFocusChanged(%s)", String.valueOf(hasFocus)));

    }

    /**
     * aborted=true cancels and finishes; false means the dialog closed without aborting, so an
     * endpoint parked by onSucceeded is now delivered.
     */
    @Override
    protected void onConfirmAbortCompleted(boolean aborted) {
        if (aborted) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            synchronized (mEndPointLock) {
                if (mPendingEndPoint != null) {
                    mEndPoint = mPendingEndPoint;
                    mPendingEndPoint = null;
                    mHandler.post(mConnectTask);
                }
            }
        }
    }

    /**
     * Calling is allowed only when there is no ringing or active call.
     */
    private boolean callable() {
        return mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
    }

    private void setCallButton() {
        Button callButton = (Button) findViewByIdWithThrow(R.id.bt_call);
        callButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The speakerphone box is reset to its default each time, so a choice from an
                // earlier opening does not carry over.
                if (callable()) {
                    mUsesSpeakerphoneCheckBox.setChecked(mUsesSpeackerPhoneDefaultChecked);
                    mConfirmToCallDialog.show();
                } else {
                    mCannotCallDialog.show();
                }
            }
        });
    }

    /**
     * Yes starts the call and then turns on the speakerphone if the box is ticked; No only closes
     * the dialog.
     */
    private Dialog createConfirmToCallDialog() {
        View dialogView = getLayoutInflator().inflate(R.layout.confirm_to_call_dialog, null);
        
        mUsesSpeakerphoneCheckBox = (CheckBox) ViewHelper.findViewByIdWithThrow(dialogView, R.id.uses_speakerphone);
        TextView textView = (TextView) ViewHelper.findViewByIdWithThrow(dialogView, R.id.display_phone_number_text_view);
        textView.setText(mDisplayPhoneNumber);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setTitle(R.string.confirm);
        builder.setMessage(R.string.confirm_to_call);
        builder.setOnKeyListener(getDialogOnKeyListener());
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
            	mCallIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(mCallIntent);
                if (mUsesSpeakerphoneCheckBox.isChecked()) {
                    mAudioManager.setSpeakerphoneOn(true);
                }
            }
        });
        builder.setNegativeButton(R.string.no, null);

        Dialog dialog = builder.create();

        return dialog;
    }

    private Dialog createCannotCallDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm);
        builder.setMessage(R.string.cannot_call);
        builder.setOnKeyListener(getDialogOnKeyListener());
        builder.setPositiveButton(R.string.ok, null);

        return builder.create();
    }

    /**
     * Resource defaults that the HTML options can override; a nonzero integer means true, so
     * support_center_default_callable = 0 selects the no-call layout.
     */
    private void setDefaultAndroidExtraOption() {
        mPhoneNumber = getString(R.string.support_center_default_phone_number);
        mDisplayBusinessHours = getString(R.string.resolve_support_center_business_hours_default);
        mUsesSpeackerPhoneDefaultChecked =
        		getResources().getInteger(R.integer.support_center_default_uses_speakerphone) != 0;
        mCallbable = getResources().getInteger(R.integer.support_center_default_callable) != 0;
    }

    /**
     * Accepts 10 to 15 digits with nothing else, so a 10-digit string passes while a leading '+',
     * a hyphen or 9 digits fail.
     */
    private boolean isValidPhoneNumberForMobile(String value) {
        return Pattern.matches("^\\d{10,15}$", value);
    }

    /**
     * The InternalError is caught in onCreate and finishes the activity with code 2.
     */
    private void validatePhoneNumberForMobile(String value) {
        if (!isValidPhoneNumberForMobile(value)) {
            throw new InternalError(String.format("invalid phone number '%s'", value));
        }
    }

    /**
     * Reads settings hidden in the reserve result's HTML: lines are skipped until one equals
     * exactly the start marker, then each name=value line is read until "//-->" or the end.
     */
    private void parseAndroidExtraOption(String option) {
        // Anchored, so the whole line must match: a name of at most 32 word characters not
        // starting with a digit, then a value of at most 64 characters.
        final Pattern PATTERN = Pattern.compile("^([a-zA-Z_]\\w{0,31})=(.{0,64})$");

        BufferedReader reader = new BufferedReader(new StringReader(option));

        boolean started = false;

        try {
            for (;;) {
                String line = reader.readLine();
                if (line == null) break;

                if (started) {
                    if (line.equals("//-->")) break;
                    Matcher m = PATTERN.matcher(line);
                    if (m.find() && m.groupCount() == 2) {
                        String name = m.group(1);
                        String value = m.group(2);
                        // For example "phone_number=0312345678" passes validation and replaces the
                        // default number; an invalid value throws and aborts onCreate.
                        if (name.equals("phone_number")) {
                            validatePhoneNumberForMobile(value);
                            mPhoneNumber = value;
                        } else if (name.equals("display_business_hours")) {
                            mDisplayBusinessHours = value;
                        } else if (name.equals("speakerphone_default_checked")) {
                            // Only the exact strings "true" and "false" change the default; any
                            // other value and any unknown name are ignored.
                            if (value.equals("true")) {
                                mUsesSpeackerPhoneDefaultChecked = true;
                            } else if (value.equals("false")) {
                                mUsesSpeackerPhoneDefaultChecked = false;
                            }
                        }
                    }
                } else {
                    if (line.equals("<!-- DO NOT DELETE FOR ANDROID")) {
                        started = true;
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    private void setReceiptNumber(String receiptNumber) {
        TextView textView = (TextView) findViewByIdWithThrow(R.id.receiptNum);
        textView.setText(receiptNumber);
    }

    /**
     * The number is inserted into a resource format string before display.
     */
    private void setDisplayPhoneNumber(String value) {
        TextView textView = (TextView) findViewByIdWithThrow(R.id.phone_number_text_view);
        String text =
                String.format(getString(R.string.resolve_support_center_phone_number_format), value);
        textView.setText(text);
    }

    private void setDisplayBusinessHours(String value) {
        TextView textView = (TextView) findViewByIdWithThrow(R.id.business_hours_text_view);
        String text = String.format(getString(R.string.resolve_support_center_business_hours_format), value);
        textView.setText(text);
    }

    /**
     * Order matters: the layout is set first so views resolve, options are parsed to override
     * defaults, and the final number is validated again because a default from resources also has
     * to pass.
     */
    private void setCallbleContentView() {
        setContentView(R.layout.resolve, R.string.screen_id_resolve);
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        parseAndroidExtraOption(mReserveResult.htmlContent);
        validatePhoneNumberForMobile(mPhoneNumber);
        mDisplayPhoneNumber = PhoneNumberUtils.formatNumber(mPhoneNumber);
        mCallIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mPhoneNumber));
        // The dialogs must exist before setCallButton wires the button that shows them, and before
        // onPause checks them.
        mConfirmToCallDialog = createConfirmToCallDialog();
        mCannotCallDialog = createCannotCallDialog();
        setDisplayPhoneNumber(mDisplayPhoneNumber);
        setDisplayBusinessHours(mDisplayBusinessHours);
        setCallButton();
    }

    /**
     * Not cancelable, so the only way out is OK via mNegativeHandler, which cancels the activity;
     * a BadTokenException when the window is already gone is logged and ignored.
     */
    private void showErrorDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.error_code_01_030_03);
        dialog.setMessage(R.string.error_desc_01_030_03);
        dialog.setCancelable(false);
        dialog.setOnKeyListener(getDialogOnKeyListener());
        dialog.setNegativeButton(R.string.ok, mNegativeHandler);
        AlertDialog d = dialog.create();
        try {
            d.show();
        } catch (WindowManager.BadTokenException e) {
            Log.w(TAG, e.toString());
        }
    }

/**
 * 機能：オペレータとの接続に失敗した場合、エラーダイアログを表示する。
 * 
 */
    public void onPollingTimeout() {
        
    	// onFailed calls this on a binder thread, so the dialog is built on the UI thread through
    	// mHandler.
    	mHandler.post(new Runnable() {
            public void run() {
            	showErrorDialog();
            }
        });
    }
    
    /**
     * Returns false when the resolver service is not connected or the remote call fails; the
     * resolver reports results through mCallback.
     */
    private boolean start() {
        boolean result = false;
        if (mService != null) {
            ResolverViewParam param = new ResolverViewParam(mReserveResult, getUserId_2());
            try {
                result = mService.start(param, mCallback);
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
        return result;
    }

    /**
     * Does nothing while the resolver service is not connected; remote errors are only logged.
     */
    private void stop() {
        if (mService != null) {
            try {
                mService.stop();
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
    }    

    /**
     * Used on configuration change instead of stop(), so the resolver keeps running.
     */
    private void unregister() {
        if (mService != null) {
            try {
                mService.unregister();
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
    }    

    /**
     * A finishing activity does not start a search; otherwise the binder is stored in the static
     * shared with ResolveBaseActivity, the search starts and a deferred hide is applied.
     */
    @Override
    public void onServiceConnected(final IBinder binder) {
        Log.d(TAG, "onServiceConnected");
        if (isFinishing()) {
            Log.v(TAG, "activity is finishing. start canceled.");
        } else {
            mHandler.post(new Runnable() {
                public void run() {
                    ResolveBaseActivity.mService = IResolverView.Stub.asInterface(binder);
                    start();
                    if (mHideIsPending) {
                        hide();
                    }
                }
            });
        }
    }

    /**
     * Cleared on the UI thread, so show() and hide() start skipping remote calls.
     */
    @Override
    public void onServiceDisconnected() {
        Log.d(TAG, "onServiceDisconnected");
        mHandler.post(new Runnable() {
            public void run() {
                ResolveBaseActivity.mService = null;
            }
        });
    }
    
    /**
     * Any menu item opens InformationActivity; the flag stops the base onPause from showing the
     * resolver view while that screen covers this one.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        mIsShowInformation = true;
        
        Intent intent = new Intent(getApplicationContext(), InformationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
        
        return super.onOptionsItemSelected(item);
    }
}
