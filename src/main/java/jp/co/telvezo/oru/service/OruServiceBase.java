/*
 * Runs one remote support session at a time inside a service. startSession resets the session
 * fields and runs a RemoteSupportTask on its own thread. The task's callbacks post work to a
 * main-thread handler, which updates ConnectionStatus, FunctionStatus, the notification, the
 * operation log and registered IOruServiceCallback clients. Operator requests arrive through
 * DesktopSharing, and handleOperatorRequest dispatches them to views, commands, reboot, interrupt,
 * stop or escalation. When the task stops, onTaskStopped clears the session and opens the end
 * screen chosen earlier by stopSession, end or keepSessionForReconnect. Subclasses supply
 * configuration, views, intents and resources.
 */
package jp.co.telvezo.oru.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.WindowManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import jp.co.telvezo.android.view.floating.FloatingViewManager;
import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oda.IOdaContext;
import jp.co.telvezo.oda.OdaContextWrappter;
import jp.co.telvezo.orcp1.host.SysInfo;
import jp.co.telvezo.ore1.host.sysinfo.item.Cpu;
import jp.co.telvezo.ore1.host.sysinfo.item.DeviceStatus;
import jp.co.telvezo.ore1.host.sysinfo.item.Hardware;
import jp.co.telvezo.ore1.host.sysinfo.item.NetworkType;
import jp.co.telvezo.ore1.host.sysinfo.item.Os;
import jp.co.telvezo.ore1.host.sysinfo.item.Storage;
import jp.co.telvezo.ore1.host.sysinfo.iterator.BasicItemsBuilder;
import jp.co.telvezo.ore1.host.widget.IInputView;
import jp.co.telvezo.ore1.host.widget.IPaintView;
import jp.co.telvezo.ore1.host.widget.IPointView;
import jp.co.telvezo.oru.app.RemoteSupportNotification;
import jp.co.telvezo.oru.base.ConnectionStatus;
import jp.co.telvezo.oru.base.FunctionStatus;
import jp.co.telvezo.oru.base.SessionState;
import jp.co.telvezo.oru.peer.ClipboardSharing;
import jp.co.telvezo.oru.peer.DesktopSharing;
import jp.co.telvezo.oru.peer.NativeRemoteTask;
import jp.co.telvezo.oru.task.BaseTask;
import jp.co.telvezo.oru.task.CancelTask;
import jp.co.telvezo.oru.task.Config;
import jp.co.telvezo.oru.task.RemoteSupportTask;
import jp.co.telvezo.oru.task.ReserveTask;
import jp.co.telvezo.oru.task.ResolveTask;
import jp.co.telvezo.oru.util.Preferences;
import jp.co.telvezo.oru.webapi.OperatorEndPoint;
import jp.co.telvezo.oru.webapi.ReserveResult;
import jp.co.telvezo.oru.webapi.ServerConfig;
import jp.co.velralio.advop.remotesupport.IRemoteSupportService;

/**
 * リモートサポートのセッションを動かすサービスの基底クラスです。
 * IOruService を提供して RemoteSupportTask を実行し、接続と機能の状態、操作ログ、通知を保持し、
 * オペレータの要求を派生クラスのフック (画面・ビュー・設定) を通して実行します。
 */
public abstract class OruServiceBase extends Service {
    private static final String TAG = "OruServiceBase";

    /** permitRemoteControl の how。 */
    public static final int REMOTE_CONTROL_DECLINED = 0;
    public static final int REMOTE_CONTROL_ACCEPTED = 1;
    public static final int REMOTE_CONTROL_ACCEPTED_PERMANENTLY = 2;
    /**
     * Sent to callbacks only by withdrawRemoteControl; permitRemoteControl handles every how other
     * than DECLINED as an acceptance.
     */
    public static final int REMOTE_CONTROL_CANCELED = 3;

    /** start の戻り値。 */
    public static final int START_OK = 0;
    public static final int START_ALREADY_STARTED = 1;
    public static final int START_STOPPING = 2;
    /**
     * Returned by startSession when getRootPem throws IOException.
     */
    private static final int START_FAILED = -1;

    /**
     * While connected, the notification's elapsed time is refreshed once per interval.
     */
    private static final long TIMER_INTERVAL_MILLIS = 1000;
    /**
     * A command that has not reported command_finished within this time is finished with the
     * commandResultTimeout text.
     */
    private static final long COMMAND_RESULT_TIMEOUT_MILLIS = 30000;

    /**
     * 通知・操作ログの文字列リソースです。
     */
    public interface IStringResId {
        int appName();
        int commandNotPermitted();
        int commandResultTimeout();
        int notifyConnecting();
        int notifyConnected();
        int notifyDisconnected();
        int notifyReconnecting();
        int notifyReconnected();
        int notifyInterrupt();
        int notifyRemoteControlRequested();
        int notifyRemoteControlCanceled();
        int notifyRemoteControlAccepted();
        int notifyRemoteControlDeclined();
        int notifyRemoteControlFinished();
        int notifyPointIndicatorStarted();
        int notifyPointIndicatorStopped();
        int notifyDesktopPaintStarted();
        int notifyDesktopPaintStopped();
        int notifyRebootRequested();
        int notifyRebootAccepted();
        int notifyRebootDeclined();
        int notifyUrlReceived();
        int notifyCommandStarted();
        int notifyCommandFinished();
        int notifyShortcutExecuted();
        int notifyStateCommand();
        int notifyStateRemoteControl();
        int notifyStateDesktopPaint();
        int notifyStatePointIndicator();
        int notifyStateNone();
    }

    /**
     * @param accepted 受け入れた場合 true
     * @param permanently 今後も確認せずに受け入れる場合 true
     * @return permitRemoteControl に渡す値
     */
    public static int getRemoteControlPermissionFlag(boolean accepted, boolean permanently) {
        // Example: (false, true) gives DECLINED (0), because permanently counts only when
        // accepted; (true, false) gives 1, and (true, true) gives 2.
        if (!accepted) {
            return REMOTE_CONTROL_DECLINED;
        }
        return permanently ? REMOTE_CONTROL_ACCEPTED_PERMANENTLY : REMOTE_CONTROL_ACCEPTED;
    }

    /**
     * Main-looper handler; task callbacks, operator requests and timers all post here, so the
     * session work they do runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Clients whose process dies are dropped by the list; broadcast walks it.
     */
    private final RemoteCallbackList<IOruServiceCallback> mCallbacks = new RemoteCallbackList<IOruServiceCallback>();
    /**
     * Every access synchronizes on the list itself, because binder threads, task threads and the
     * main thread all read it or append to it.
     */
    private final LinkedList<String> mOperationLog = new LinkedList<String>();

    private IStringResId mResId;
    private FloatingViewManager mFloatingViewManager;
    private RemoteSupportNotification mNotification = null;
    private ConnectionStatus mConnectionStatus = null;
    private FunctionStatus mFunctionStatus = null;

    /**
     * Non-null while a session task runs; startSession refuses another until onTaskStopped clears
     * it, and switchOperator replaces it during escalation.
     */
    private RemoteSupportTask mTask = null;
    /**
     * True from the abort in stopSession until onTaskStopped; meanwhile start answers
     * START_STOPPING and further stops are ignored.
     */
    private boolean mStopping = false;
    private OperatorEndPoint mEndPoint = null;
    private String mUserId = null;
    private boolean mAcceptsRemoteControlPermanently = false;
    /**
     * Zero means not connected. onSessionOpened sets it once per task, and the timer and status
     * text run only while it is nonzero.
     */
    private long mConnectedAtMillis = 0;
    /** セッション終了後に出す画面。null なら何も出しません。 */
    private Intent mEndIntent = null;

    private DesktopSharing mDesktopSharing = null;
    private SysInfo mSysInfo = null;
    private IInputView mInputView = null;
    private IPaintView mPaintView = null;
    private IPointView mPointView = null;

    /**
     * Set by each operator request and cleared by the first permit or withdraw, so a client's
     * answer is accepted only once per request.
     */
    private boolean mRemoteControlPending = false;
    private boolean mRemoteControlCanceled = false;
    /**
     * Set by a reboot request and cleared by the first permitReboot.
     */
    private boolean mRebootPending = false;
    /**
     * Blocks a second escalate while one is in progress; giveUp, switchOperator and onTaskStopped
     * clear it, and runEscalation aborts new tasks once it is false.
     */
    private boolean mEscalating = false;
    /** FunctionStatus の排他機能 (保存するセッション状態に入れます)。 */
    private int mActiveFunction = FunctionStatus.NONE;
    /** 保存されたセッションの排他機能。接続したらオペレータの開始と同じ道筋で再開します。 */
    private int mStoredFunction = FunctionStatus.NONE;
    /** 実行中のエスカレーションの受付・解決タスク。セッションが終わると中止します。 */
    private volatile BaseTask mEscalationTask = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before anything can call notifyEvent, which reads mResId.
        mResId = createStringResId();
        mFloatingViewManager = new FloatingViewManager((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        // The command service stays bound for the whole service lifetime; until it connects,
        // mRemoteSupportService is null and executeCommand refuses commands.
        bindService(new Intent(IRemoteSupportService.class.getName()), mRemoteSupportConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (this) {
            if (mTask != null) {
                // Drops an end screen chosen by an earlier stop before the task is aborted.
                mEndIntent = null;
                mTask.abort();
            }
        }
        // After kill, the list takes no registrations and broadcasts reach nobody.
        mCallbacks.kill();
        unbindService(mRemoteSupportConnection);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The log is cleared only when no session runs, so a live session keeps its log.
        if (isClearIntent(intent) && mTask == null) {
            synchronized (mOperationLog) {
                mOperationLog.clear();
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    private final IOruService.Stub mBinder = new IOruService.Stub() {
        @Override
        public boolean registerCallback(IOruServiceCallback c) {
            // Null clients are refused without touching the list.
            return (c != null) && mCallbacks.register(c);
        }

        @Override
        public boolean unregisterCallback(IOruServiceCallback c) {
            return (c != null) && mCallbacks.unregister(c);
        }

        @Override
        public int start(String ipAddress, int port, boolean usesRelay, String sessionId,
                         int activeFunction, boolean acceptsRemoteControlPermanently,
                         List<String> operationLog, String userId) {
            // The four address values become one OperatorEndPoint; activeFunction is kept and
            // started once the session opens.
            return startSession(new OperatorEndPoint(ipAddress, port, usesRelay, sessionId), activeFunction,
                    acceptsRemoteControlPermanently, operationLog, userId);
        }

        @Override
        public void stop() {
            // A stop from a client always ends on the thank-you screen, built from the log as it
            // stands at that moment.
            stopSession(createThankyouIntent(getOperationLogArray()));
        }

        @Override
        public boolean permitRemoteControl(int how) {
            return OruServiceBase.this.permitRemoteControl(how);
        }

        @Override
        public boolean permitReboot(boolean permit) {
            return OruServiceBase.this.permitReboot(permit);
        }

        @Override
        public boolean isRemoteControlCanceled() {
            // Set by withdrawRemoteControl and reset by each new request and each new session.
            return mRemoteControlCanceled;
        }
    };

    /**
     * Synchronized with stopSession, end, switchOperator and the cleanup in onTaskStopped, so a
     * start never overlaps a stop or a switch. Example: a second start while a task runs returns
     * 1, or 2 once stopSession has aborted the task.
     */
    private synchronized int startSession(OperatorEndPoint endPoint, int activeFunction, boolean acceptsPermanently,
                                          List<String> operationLog, String userId) {
        if (mTask != null) {
            return mStopping ? START_STOPPING : START_ALREADY_STARTED;
        }
        final String rootPem;
        try {
            // Read before any field changes, so a failure leaves the previous state as it was.
            rootPem = getRootPem();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return START_FAILED;
        }
        mEndPoint = endPoint;
        mUserId = userId;
        mAcceptsRemoteControlPermanently = acceptsPermanently;
        // The passed log continues the session's log; null starts it empty.
        synchronized (mOperationLog) {
            mOperationLog.clear();
            if (operationLog != null) {
                mOperationLog.addAll(operationLog);
            }
        }
        mRemoteControlPending = false;
        mRemoteControlCanceled = false;
        mRebootPending = false;
        mConnectedAtMillis = 0;
        mEndIntent = null;
        // Created once and reused by later sessions.
        if (mNotification == null) {
            mNotification = createRemoteSupportNotification();
        }
        // Each session gets fresh status objects, so transitions from an earlier session do not
        // carry over.
        mConnectionStatus = new ConnectionStatus(mConnectionStatusCallback);
        mActiveFunction = FunctionStatus.NONE;
        // Not applied yet: startStoredFunction replays it once the session opens, while
        // mActiveFunction tracks only what actually runs.
        mStoredFunction = activeFunction;
        mFunctionStatus = new FunctionStatus(mFunctionStatusCallback);
        runTask(rootPem);
        return START_OK;
    }

    private void runTask(String rootPem) {
        // Runs with the monitor held by startSession or switchOperator. mTask is set before the
        // thread starts, so every callback can compare its task with it.
        mStopping = false;
        mTask = new RemoteSupportTask(createRemoteTaskConfig(), mEndPoint, rootPem,
                createProxyProperties(), mTaskCallback);
        new Thread(mTask, "RemoteSupportTask").start();
    }

    /**
     * セッションを終えます。終了後に endIntent の画面を出します。
     */
    private synchronized void stopSession(Intent endIntent) {
        if (mTask == null) {
            // 中断中: タスクは動いていないので、保存したセッションをここで終えます。
            if (Preferences.pop(this) != null) {
                // Reached only when a saved session existed. onTaskStopped(null) passes its task
                // check because mTask is null, and it opens endIntent and tells clients the
                // session stopped.
                mEndIntent = endIntent;
                post(new Runnable() {
                    public void run() {
                        onTaskStopped(null);
                    }
                });
            }
            return;
        }
        // A second stop while the task is aborting keeps the first end screen.
        if (mStopping) {
            return;
        }
        mStopping = true;
        mEndIntent = endIntent;
        // Cleanup and the end screen follow in onTaskStopped once the task reports onStopped.
        mTask.abort();
    }

    private SessionState createSessionState() {
        // The log is copied into a new list, so the saved state does not share the live one.
        return new SessionState(mEndPoint, mActiveFunction, mAcceptsRemoteControlPermanently,
                new LinkedList<String>(Arrays.asList(getOperationLogArray())));
    }

    private String[] getOperationLogArray() {
        synchronized (mOperationLog) {
            // Takes a snapshot under the lock, so callers on any thread get a consistent array.
            return mOperationLog.toArray(new String[mOperationLog.size()]);
        }
    }

    /** 通知のティッカーに出し、操作ログに残します。 */
    private void notifyEvent(int resId, String detail) {
        // Example: resource text "Command started" with detail "ls" becomes "Command started ls"
        // and is logged as "14:03:07 Command started ls"; a null detail adds nothing.
        String text = getString(resId) + ((detail == null) ? "" : " " + detail);
        synchronized (mOperationLog) {
            mOperationLog.add(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + text);
        }
        // Before the first startSession no notification exists, so events are only logged.
        if (mNotification != null) {
            mNotification.notifyEvent(text);
        }
    }

    private final Runnable mTimerTask = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every second while connected; once the connect time is reset or
            // removeCallbacks runs, the chain stops. Example: connected at 10000 ms, with the
            // clock at 75000 ms, shows 65000 ms elapsed.
            if (mNotification != null && mConnectedAtMillis != 0) {
                mNotification.setTimerElapsed(System.currentTimeMillis() - mConnectedAtMillis);
                mHandler.postDelayed(mTimerTask, TIMER_INTERVAL_MILLIS);
            }
        }
    };

    private interface ICallbackCall {
        void call(IOruServiceCallback callback) throws RemoteException;
    }

    private void broadcast(ICallbackCall call) {
        // beginBroadcast must be paired with finishBroadcast and cannot be nested, so the lock
        // serializes broadcasts made from binder threads and the main thread.
        synchronized (mCallbacks) {
            final int n = mCallbacks.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    call.call(mCallbacks.getBroadcastItem(i));
                } catch (RemoteException e) {
                    // A failing client is logged and skipped, so the rest still get the event.
                    Log.e(TAG, e.toString());
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    private final ConnectionStatus.ICallback mConnectionStatusCallback = new ConnectionStatus.ICallback() {
        @Override
        public void onConnectionStatusChanged(int previous, int status) {
            switch (status) {
            case ConnectionStatus.CONNECTING:
                // Connecting changes the status line and ticker but is not written to the
                // operation log; only connect, disconnect and reconnect results are logged.
                mNotification.setStatus(getString(mResId.notifyConnecting()));
                mNotification.notifyEvent(getString(mResId.notifyConnecting()));
                break;
            case ConnectionStatus.CONNECT_OK:
                notifyEvent(mResId.notifyConnected(), null);
                break;
            case ConnectionStatus.DISCONNECTED:
                notifyEvent(mResId.notifyDisconnected(), null);
                break;
            case ConnectionStatus.RECONNECTING:
                mNotification.notifyEvent(getString(mResId.notifyReconnecting()));
                break;
            case ConnectionStatus.RECONNECT_OK:
                notifyEvent(mResId.notifyReconnected(), null);
                break;
            default:
                break;
            }
        }
    };

    private final FunctionStatus.ICallback mFunctionStatusCallback = new FunctionStatus.ICallback() {
        @Override
        public void onFunctionStatusChanged(int status, boolean isCommandExecuting) {
            final int resId;
            // A running command takes precedence over the exclusive function in the status text.
            if (isCommandExecuting) {
                resId = mResId.notifyStateCommand();
            } else if (status == FunctionStatus.REMOTE_CONTROL) {
                resId = mResId.notifyStateRemoteControl();
            } else if (status == FunctionStatus.DESKTOP_PAINT) {
                resId = mResId.notifyStateDesktopPaint();
            } else if (status == FunctionStatus.POINT_INDICATOR) {
                resId = mResId.notifyStatePointIndicator();
            } else {
                resId = mResId.notifyStateNone();
            }
            // The status line changes only while connected, so the notification keeps its
            // connecting text until onSessionOpened.
            if (mNotification != null && mConnectedAtMillis != 0) {
                mNotification.setStatus(getString(resId));
                mNotification.showTimer();
            }
        }

        @Override
        public void onExclusiveStatusChanged(int previous, int current) {
            // Recorded so that a saved session state can restore the function later.
            mActiveFunction = current;
            // Only one exclusive function runs: the one that is replaced is closed here.
            if (previous == FunctionStatus.DESKTOP_PAINT) {
                closePaintView();
            } else if (previous == FunctionStatus.POINT_INDICATOR) {
                closePointView();
            }
        }

        @Override
        public void onCommandStatusChanged(boolean isPeviousExecuting, boolean isCurrentExecuting) {
        }
    };

    private final RemoteSupportTask.ICallback mTaskCallback = new RemoteSupportTask.ICallback() {
        @Override
        public void onStarted(RemoteSupportTask task) {
        }

        @Override
        public void onPeerSetup(RemoteSupportTask task, int objectId) {
            // Runs on the task thread without posting, so the peers are attached to objectId
            // before this callback returns.
            SparseIntArray params = new SparseIntArray();
            setupDesktopSharingInitialParams(params);
            // Uses the first available entry of the subclass's list.
            IOdaContext oda = OdaContextWrappter.findFirstAvailable(createOdaContexts());
            mDesktopSharing = new DesktopSharing(createDesktopSharingParam(), params, oda,
                    getRemoteControlProtocolEncoding(), mOperatorListener);
            NativeRemoteTask.setupPeers(objectId, mDesktopSharing, new ClipboardSharing(OruServiceBase.this));
        }

        @Override
        public void onConnecting(RemoteSupportTask task, final int tries) {
            post(new Runnable() {
                public void run() {
                    mConnectionStatus.notifyConnecting();
                }
            });
        }

        @Override
        public void onSessionRelayConnected(RemoteSupportTask task, int objectId) {
        }

        @Override
        public void onSessionOpened(RemoteSupportTask task, int objectId) {
            post(new Runnable() {
                public void run() {
                    // The zero connect-time check makes this setup run once per task, so a
                    // reconnect neither restarts the timer nor replays the stored function;
                    // switchOperator resets the time so that the new task runs it again.
                    if (mConnectionStatus.notifyConnected() && mConnectedAtMillis == 0) {
                        mConnectedAtMillis = System.currentTimeMillis();
                        mSysInfo = new SysInfo(createSysInfoCallback());
                        // Function state is cleared first, so startStoredFunction starts from
                        // NONE.
                        mFunctionStatus.clear();
                        mActiveFunction = FunctionStatus.NONE;
                        // Called directly to show the idle status text now that the connect time
                        // is set.
                        mFunctionStatusCallback.onFunctionStatusChanged(FunctionStatus.NONE, false);
                        startStoredFunction();
                        mHandler.post(mTimerTask);
                        broadcast(new ICallbackCall() {
                            public void call(IOruServiceCallback c) throws RemoteException {
                                c.onConnected();
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void onIdle(RemoteSupportTask task, int objectId) {
        }

        @Override
        public void onSessionClosed(RemoteSupportTask task, int objectId) {
            post(new Runnable() {
                public void run() {
                    closeViews();
                }
            });
        }

        @Override
        public void onSessionClosedSuccessfully(RemoteSupportTask task, int objectId) {
            // Runs on the task thread; end is synchronized and picks the thank-you screen unless
            // another screen is already set.
            end(task, null);
        }

        @Override
        public void onDisconnected(RemoteSupportTask task, int tries) {
            post(new Runnable() {
                public void run() {
                    mConnectionStatus.notifyDisconnected();
                }
            });
        }

        @Override
        public void onFailed(RemoteSupportTask task) {
            // Failures and fatal errors keep the session, so it can be taken up again from the
            // reconnect screen.
            keepSessionForReconnect(task);
        }

        @Override
        public void onAborted(RemoteSupportTask task) {
            end(task, null);
        }

        @Override
        public void onFatalErrorOccured(RemoteSupportTask task) {
            keepSessionForReconnect(task);
        }

        @Override
        public void onStopped(final RemoteSupportTask task) {
            // Posted, so cleanup runs on the main thread after the callbacks this task posted
            // earlier.
            post(new Runnable() {
                public void run() {
                    onTaskStopped(task);
                }
            });
        }
    };

    /** 正常終了・中止: 終了画面が決まっていなければサンキュー画面です。置き換えられたタスクは何もしません。 */
    private synchronized void end(RemoteSupportTask task, Intent intent) {
        // Example: after stopSession set the interrupt screen, a later onAborted leaves that
        // screen in place; a task already replaced by switchOperator changes nothing.
        if (task == mTask && mEndIntent == null) {
            mEndIntent = (intent != null) ? intent : createThankyouIntent(getOperationLogArray());
        }
    }

    /** 再試行しても接続できない: セッションを保存して再接続画面を出します。 */
    private void keepSessionForReconnect(final RemoteSupportTask task) {
        // Posted to the main thread, so the state is read where the session fields are changed.
        post(new Runnable() {
            public void run() {
                if (task != mTask) {
                    return; // replaced by an escalated session
                }
                SessionState state = createSessionState();
                // Saved state that a later stop with no running task finds through
                // Preferences.pop.
                Preferences.put(OruServiceBase.this, state);
                end(task, createReconnectIntent(state, getOperationLogArray()));
            }
        });
    }

    /**
     * Runs on the main thread, from onStopped or from a stop made while no task runs.
     */
    private void onTaskStopped(RemoteSupportTask task) {
        final Intent endIntent;
        synchronized (this) {
            if (task != mTask) {
                return; // replaced by an escalated session
            }
            // Views, timer, system information and notification are released under the lock before
            // mTask is cleared, so a new start cannot begin during the release.
            closeViews();
            mHandler.removeCallbacks(mTimerTask);
            mConnectedAtMillis = 0;
            if (mSysInfo != null) {
                mSysInfo.close();
                mSysInfo = null;
            }
            if (mNotification != null) {
                mNotification.cancel();
            }
            mTask = null;
            mStopping = false;
            mEscalating = false;
            // The end screen is taken and cleared under the lock, and the activity starts after
            // the lock is released.
            endIntent = mEndIntent;
            mEndIntent = null;
        }
        // Read once into a local, because the volatile field is set from other threads.
        final BaseTask escalation = mEscalationTask;
        if (escalation != null) {
            escalation.abort(); // its receipt is canceled as it gives up
        }
        broadcast(new ICallbackCall() {
            public void call(IOruServiceCallback c) throws RemoteException {
                c.onStopped();
            }
        });
        if (endIntent != null) {
            // A service context needs this flag to start an activity.
            endIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(endIntent);
        }
    }

    private void post(Runnable task) {
        mHandler.post(task);
    }

    private final DesktopSharing.IListener mOperatorListener = new DesktopSharing.IListener() {
        @Override
        public void onOperatorRequest(final String request, final String[] args) {
            post(new Runnable() {
                public void run() {
                    try {
                        // A malformed request, such as a missing or non-numeric argument, throws
                        // from arg and is answered with "error <request>" instead of stopping the
                        // main thread.
                        handleOperatorRequest(request, args);
                    } catch (RuntimeException e) {
                        Log.e(TAG, String.format("bad request %s: %s", request, e));
                        answer("error " + request);
                    }
                }
            });
        }
    };

    private void answer(String message) {
        if (mDesktopSharing != null) {
            mDesktopSharing.send(message);
        }
    }

    private static int arg(String[] args, int i) {
        // Throws ArrayIndexOutOfBoundsException or NumberFormatException on bad input; the
        // listener turns either into an error answer.
        return Integer.parseInt(args[i]);
    }

    private static String rest(String[] args) {
        // Example: args {"ls", "-l"} become "ls -l".
        return TextUtils.join(" ", args);
    }

    /** 保存されていた機能を、オペレータがその機能を始める要求として実行します。 */
    private void startStoredFunction() {
        // Cleared before the replay, so the function is replayed only once.
        final int function = mStoredFunction;
        mStoredFunction = FunctionStatus.NONE;
        if (function == FunctionStatus.REMOTE_CONTROL) {
            // rc without arguments needs no confirmation, so it is granted at once.
            handleOperatorRequest("rc", new String[0]);
        } else if (function == FunctionStatus.DESKTOP_PAINT) {
            handleOperatorRequest("paint", new String[] { "start" });
        } else if (function == FunctionStatus.POINT_INDICATOR) {
            handleOperatorRequest("point", new String[] { "start" });
        }
    }

    private void handleOperatorRequest(String request, String[] args) {
        // The first argument is the subcommand; with no arguments it is empty.
        final String sub = (args.length > 0) ? args[0] : "";
        if (request.equals("rc")) {
            if (sub.equals("withdraw")) {
                withdrawRemoteControl();
            } else if (sub.equals("finish")) {
                if (mFunctionStatus.notifyRemoteControlFinished()) {
                    notifyEvent(mResId.notifyRemoteControlFinished(), null);
                }
            } else {
                boolean confirm = false;
                boolean permanently = false;
                // Flags can appear anywhere: "rc confirm permanent" asks the user and offers
                // permanent acceptance, while "rc" alone is granted at once.
                for (String a : args) {
                    confirm |= a.equals("confirm");
                    permanently |= a.equals("permanent");
                }
                onRemoteControlRequested(confirm, permanently);
            }
        } else if (request.equals("reboot")) {
            // The reboot waits for a client to call permitReboot.
            mRebootPending = true;
            notifyEvent(mResId.notifyRebootRequested(), null);
            broadcast(new ICallbackCall() {
                public void call(IOruServiceCallback c) throws RemoteException {
                    c.onRebootRequested();
                }
            });
        } else if (request.equals("interrupt")) {
            broadcast(new ICallbackCall() {
                public void call(IOruServiceCallback c) throws RemoteException {
                    c.onInterruptRequested();
                }
            });
            notifyEvent(mResId.notifyInterrupt(), null);
            // The session is saved before stopping, so it can be taken up later; stopSession then
            // ends the task with the interrupt screen.
            Preferences.put(this, createSessionState());
            stopSession(createRemoteControlInterruptIntent(false));
        } else if (request.equals("stop")) {
            broadcast(new ICallbackCall() {
                public void call(IOruServiceCallback c) throws RemoteException {
                    c.onStopRequested();
                }
            });
            stopSession(createThankyouIntent(getOperationLogArray()));
        } else if (request.equals("paint")) {
            handlePaint(sub, args);
        } else if (request.equals("point")) {
            handlePoint(sub, args);
        } else if (request.equals("cursor")) {
            // Created on the first cursor request and kept until closeViews.
            if (mInputView == null) {
                mInputView = createInputView(mFloatingViewManager, mHandler);
                mInputView.start();
            }
            // Example: "cursor 120 340" moves the view to 120, 340.
            mInputView.move(arg(args, 0), arg(args, 1));
        } else if (request.equals("sysinfo")) {
            sendSysInfo();
        } else if (request.equals("url")) {
            // sub is the URL; it is logged, opened with ACTION_VIEW and acknowledged to the
            // operator.
            notifyEvent(mResId.notifyUrlReceived(), sub);
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(sub)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(view);
            answer("url opened " + sub);
        } else if (request.equals("command")) {
            // The whole argument list, joined again with spaces, is the command line.
            startCommand(rest(args));
        } else if (request.equals("command_finished")) {
            finishCommand(mResId.notifyCommandFinished());
        } else if (request.equals("shortcut")) {
            notifyEvent(mResId.notifyShortcutExecuted(), sub);
            answer("shortcut executed " + sub);
        } else if (request.equals("escalate")) {
            escalate();
        } else {
            // Unknown requests are answered, so the operator sees them rejected.
            answer("unknown " + request);
        }
    }

    /**
     * オペレータの遠隔操作の要求です。確認が要らないか、恒久的に許可されていればすぐに許可します。
     */
    public void onRemoteControlRequested(boolean needsToConfirm, final boolean acceptsPermanently) {
        // Pending is set first, because permitRemoteControl does nothing unless a request is
        // pending.
        mRemoteControlPending = true;
        mRemoteControlCanceled = false;
        if (!needsToConfirm || mAcceptsRemoteControlPermanently) {
            // Example: once permanent acceptance has been stored, a confirm request is granted
            // with ACCEPTED_PERMANENTLY and nobody is asked.
            permitRemoteControl(getRemoteControlPermissionFlag(true, acceptsPermanently || mAcceptsRemoteControlPermanently));
            return;
        }
        notifyEvent(mResId.notifyRemoteControlRequested(), null);
        broadcast(new ICallbackCall() {
            public void call(IOruServiceCallback c) throws RemoteException {
                c.onRemoteControlRequested(acceptsPermanently);
            }
        });
        // Brings the app's screen forward so the user can answer.
        startActivity(createResumeIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private boolean permitRemoteControl(final int how) {
        // A stale or repeated answer returns false, because the first answer clears the pending
        // flag.
        if (!mRemoteControlPending) {
            return false;
        }
        mRemoteControlPending = false;
        if (how == REMOTE_CONTROL_DECLINED) {
            notifyEvent(mResId.notifyRemoteControlDeclined(), null);
        } else {
            // Permanent acceptance lasts for the rest of the session and goes into the saved
            // session state.
            mAcceptsRemoteControlPermanently |= (how == REMOTE_CONTROL_ACCEPTED_PERMANENTLY);
            mFunctionStatus.notifyRemoteControlStarted();
            notifyEvent(mResId.notifyRemoteControlAccepted(), null);
        }
        // Example: accepting permanently sends "rc permission 2" to the operator.
        answer("rc permission " + how);
        broadcast(new ICallbackCall() {
            public void call(IOruServiceCallback c) throws RemoteException {
                c.onRemoteControlPermitted(how);
            }
        });
        return true;
    }

    private void withdrawRemoteControl() {
        // Ignored once the user has already answered.
        if (!mRemoteControlPending) {
            return;
        }
        mRemoteControlPending = false;
        mRemoteControlCanceled = true;
        notifyEvent(mResId.notifyRemoteControlCanceled(), null);
        broadcast(new ICallbackCall() {
            public void call(IOruServiceCallback c) throws RemoteException {
                c.onRemoteControlPermitted(REMOTE_CONTROL_CANCELED);
            }
        });
    }

    private boolean permitReboot(final boolean permit) {
        if (!mRebootPending) {
            return false;
        }
        mRebootPending = false;
        // The answer is logged, sent to the operator and broadcast before any reboot starts.
        notifyEvent(permit ? mResId.notifyRebootAccepted() : mResId.notifyRebootDeclined(), null);
        answer("reboot " + (permit ? "accepted" : "declined"));
        broadcast(new ICallbackCall() {
            public void call(IOruServiceCallback c) throws RemoteException {
                c.onRebootPermitted(permit);
            }
        });
        if (permit) {
            ((PowerManager) getSystemService(Context.POWER_SERVICE)).reboot(null);
        }
        return true;
    }

    private void handlePaint(String sub, String[] args) {
        // A view is created only when FunctionStatus accepts the start.
        if (sub.equals("start")) {
            if (mFunctionStatus.notifyDesktopPaintStarted()) {
                mPaintView = createPaintView(mFloatingViewManager, mHandler);
                mPaintView.start();
                notifyEvent(mResId.notifyDesktopPaintStarted(), null);
            }
        } else if (sub.equals("stop")) {
            // This branch closes no view itself; onExclusiveStatusChanged or closeViews closes it.
            if (mFunctionStatus.notifyDesktopPaintFinished()) {
                notifyEvent(mResId.notifyDesktopPaintStopped(), null);
            }
        } else if (mPaintView != null) {
            if (sub.equals("press")) {
                // Coordinates are at args 1 and 2 because args 0 is the subcommand: "paint press
                // 10 20" presses at 10, 20.
                mPaintView.press(arg(args, 1), arg(args, 2));
            } else if (sub.equals("move")) {
                mPaintView.move(arg(args, 1), arg(args, 2));
            } else if (sub.equals("release")) {
                mPaintView.release(arg(args, 1), arg(args, 2));
            } else if (sub.equals("clear")) {
                mPaintView.clear();
            }
        }
    }

    private void handlePoint(String sub, String[] args) {
        if (sub.equals("start")) {
            if (mFunctionStatus.notifyPointIndicatorStarted()) {
                mPointView = createPointView(mFloatingViewManager, mHandler);
                mPointView.start();
                notifyEvent(mResId.notifyPointIndicatorStarted(), null);
            }
        } else if (sub.equals("stop")) {
            if (mFunctionStatus.notifyPointIndicatorFinished()) {
                notifyEvent(mResId.notifyPointIndicatorStopped(), null);
            }
        } else if (mPointView != null) {
            if (sub.equals("show")) {
                // Passes args 1, 2 and 3 in order, after the subcommand.
                mPointView.show(arg(args, 1), arg(args, 2), arg(args, 3));
            } else if (sub.equals("move")) {
                mPointView.move(arg(args, 1), arg(args, 2));
            } else if (sub.equals("hide")) {
                mPointView.hide();
            }
        }
    }

    private void closePaintView() {
        if (mPaintView != null) {
            mPaintView.stop();
            mPaintView.close();
            mPaintView = null;
        }
    }

    private void closePointView() {
        if (mPointView != null) {
            mPointView.stop();
            mPointView = null;
        }
    }

    /**
     * Each view field is set to null, so the next request creates a fresh view.
     */
    private void closeViews() {
        closePaintView();
        closePointView();
        if (mInputView != null) {
            mInputView.close();
            mInputView = null;
        }
    }

    private void sendSysInfo() {
        BasicItemsBuilder builder = new BasicItemsBuilder(this)
                .addOsItems(createOsResId())
                .addHardwareItems(createHardwareResId())
                .addCpuItems(createCpuResId())
                .addStorageItems(createStorageResId())
                .addDeviceStatusItems(createDeviceStatusResId());
        // Relies on mSysInfo, which exists only from onSessionOpened until onTaskStopped.
        for (String[] item : mSysInfo.collect(builder.build())) {
            // Each item is sent as one "sysinfo key=value" line.
            answer("sysinfo " + item[0] + "=" + item[1]);
        }
        final int networkType = NetworkType.get(this);
        answer("sysinfo network=" + getString(NetworkType.toResId(createNetworkTypeResId(), networkType)));
        // After the answer lines, the current battery and network state are passed to SysInfo.
        mSysInfo.notifyStateChanged(DeviceStatus.Battery.getStatus(this), networkType);
    }

    private final Runnable mCommandTimeoutTask = new Runnable() {
        public void run() {
            // Runs after the timeout unless finishCommand removed it first.
            finishCommand(mResId.commandResultTimeout());
        }
    };

    /** オペレータのコマンドをリモートサポートサービスに実行させます。 */
    private void startCommand(String command) {
        // Refused when the command service is not bound, rejects the command or the call throws.
        if (!executeCommand(command)) {
            notifyEvent(mResId.commandNotPermitted(), command);
            answer("command not permitted " + command);
            return;
        }
        mFunctionStatus.notifyCommandStarted();
        notifyEvent(mResId.notifyCommandStarted(), command);
        answer("command started " + command);
        // Example: a started command with no command_finished within 30 s is finished with the
        // timeout text.
        mHandler.postDelayed(mCommandTimeoutTask, COMMAND_RESULT_TIMEOUT_MILLIS);
    }

    private void finishCommand(int resId) {
        // The timeout is removed first, so it cannot finish the command a second time; the guarded
        // notify keeps a repeated finish silent.
        mHandler.removeCallbacks(mCommandTimeoutTask);
        if (mFunctionStatus.notifyCommandFinished()) {
            notifyEvent(resId, null);
            answer(getString(resId));
        }
    }

    /** オペレータのコマンドを実行するリモートサポートサービスです。 */
    private volatile IRemoteSupportService mRemoteSupportService = null;

    private final ServiceConnection mRemoteSupportConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mRemoteSupportService = IRemoteSupportService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mRemoteSupportService = null;
        }
    };

    /**
     * @return リモートサポートサービスが実行を受け付けた場合 true
     */
    private boolean executeCommand(String command) {
        // Read once into a local, so a disconnect between the null check and the call cannot make
        // the call on null.
        final IRemoteSupportService service = mRemoteSupportService;
        try {
            return (service != null) && service.executeCommand(command);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }

    private void escalate() {
        // Only one escalation runs at a time.
        if (mEscalating) {
            return;
        }
        mEscalating = true;
        // Taken once and reused by the reserve, resolve and cancel steps.
        final ServerConfig server = createServerConfig();
        final ProxyProperties proxy = createProxyProperties();
        // The reservation yields a receipt number, which is sent to the operator, and a cookie,
        // which the resolve step uses to find the new operator's endpoint.
        runEscalation(new ReserveTask(server, createEscalationReserveTaskConfig(), mUserId, proxy, new ReserveTask.ICallback() {
            public void onSucceeded(final ReserveResult result) {
                answer("escalation receipt " + result.receiptNumber);
                runEscalation(new ResolveTask(server, createEscalationResolveTaskConfig(), result.cookie, mUserId, proxy,
                        new ResolveTask.ICallback() {
                            public void onSucceeded(final OperatorEndPoint endPoint) {
                                // The switch is posted to the main thread, where the session
                                // fields are changed.
                                post(new Runnable() {
                                    public void run() {
                                        switchOperator(endPoint);
                                    }
                                });
                            }

                            public void onFailed() {
                                // Every failure after a reservation passes its result, so giveUp
                                // can cancel the receipt.
                                giveUp(result);
                            }

                            public void onAborted(OperatorEndPoint endPoint) {
                                giveUp(result);
                            }

                            public void onRequiredProxyAuthetication() {
                                giveUp(result);
                            }

                            public void onUnresolvedProxyHost() {
                                giveUp(result);
                            }
                        }));
            }

            public void onFailed() {
                giveUp(null);
            }

            public void onAborted(ReserveResult result) {
                giveUp(result);
            }

            public void onRequiredProxyAuthetication() {
                giveUp(null);
            }

            public void onUnresolvedProxyHost() {
                giveUp(null);
            }
        }));
    }

    private void runEscalation(BaseTask task) {
        // Stored before the check, so onTaskStopped can abort it; if the session has already
        // ended, the task is aborted before its thread starts.
        mEscalationTask = task;
        if (!mEscalating) {
            task.abort(); // the session ended meanwhile
        }
        new Thread(task).start();
    }

    private void giveUp(ReserveResult result) {
        if (result != null) {
            // The cancel runs on the calling thread rather than on a new one.
            new CancelTask(createServerConfig(), createEscalationCancelTaskConfig(), mUserId, result.cookie,
                    createProxyProperties()).run();
        }
        mEscalating = false;
        answer("escalation failed");
    }

    /** 今のセッションを閉じ、同じ状態のまま新しいオペレータにつなぎます。 */
    private synchronized void switchOperator(OperatorEndPoint endPoint) {
        // Cleared first, so a later escalate can run even when the switch is skipped.
        mEscalating = false;
        if (mTask == null || mStopping) {
            return;
        }
        final String rootPem;
        try {
            rootPem = getRootPem();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return;
        }
        // The new task starts before the old one is aborted; callbacks from the old task then fail
        // their task == mTask checks and are ignored.
        RemoteSupportTask old = mTask;
        closeViews();
        mEndPoint = endPoint;
        // A fresh ConnectionStatus and a zero connect time make the new task's onSessionOpened
        // repeat the connect setup, while the log and permanent remote-control acceptance carry
        // over.
        mConnectionStatus = new ConnectionStatus(mConnectionStatusCallback);
        mConnectedAtMillis = 0;
        runTask(rootPem);
        old.abort();
    }

    protected abstract ServerConfig createServerConfig();

    protected abstract ProxyProperties createProxyProperties();

    protected abstract Config createRemoteTaskConfig();

    protected abstract Config createEscalationReserveTaskConfig();

    protected abstract Config createEscalationResolveTaskConfig();

    protected abstract Config createEscalationCancelTaskConfig();

    /**
     * Decides whether onStartCommand clears the log.
     */
    protected abstract boolean isClearIntent(Intent intent);

    protected abstract RemoteSupportNotification createRemoteSupportNotification();

    protected abstract IInputView createInputView(FloatingViewManager manager, Handler handler);

    protected abstract IPaintView createPaintView(FloatingViewManager manager, Handler handler);

    protected abstract IPointView createPointView(FloatingViewManager manager, Handler handler);

    protected abstract SysInfo.ICallback createSysInfoCallback();

    protected abstract IOdaContext[] createOdaContexts();

    protected abstract String getRemoteControlProtocolEncoding();

    protected abstract DesktopSharing.DesktopSharingParam createDesktopSharingParam();

    protected abstract void setupDesktopSharingInitialParams(SparseIntArray params);

    protected abstract Intent createResumeIntent();

    /**
     * The interrupt request calls this with false.
     */
    protected abstract Intent createRemoteControlInterruptIntent(boolean inSupport);

    protected abstract Intent createThankyouIntent(String[] operationLog);

    protected abstract Intent createReconnectIntent(SessionState sessionState, String[] operationLog);

    /**
     * Called by startSession and switchOperator before each task; an IOException stops the start
     * or the switch.
     */
    protected abstract String getRootPem() throws IOException;

    protected abstract IStringResId createStringResId();

    protected abstract Os.IResId createOsResId();

    protected abstract Hardware.IResId createHardwareResId();

    protected abstract Cpu.IResId createCpuResId();

    protected abstract Storage.IResId createStorageResId();

    protected abstract DeviceStatus.IResId createDeviceStatusResId();

    protected abstract NetworkType.IResId createNetworkTypeResId();
}
