/*
 * Configures the remote-support service with app-specific settings, mostly read from Android
 * resources. It covers the web API server, retry settings for the remote and escalation tasks, the
 * cursor, paint and pointer overlays, the root certificate PEM, desktop-sharing parameters and the
 * string resource tables. Each override answers a hook of OruServiceBase and only builds and
 * returns the object asked for. Proxy settings and ODA contexts come from OruApplication, and
 * Intents come from IntentFactory. The service refuses to run on devices that CheckTargetDevice
 * rejects, and a boolean resource can force remote-control requests to be accepted automatically.
 */
package jp.co.telvezo.orurcmf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.telvezo.android.framebuffer.FrameBufferScaler;
import jp.co.telvezo.android.view.floating.FloatingViewManager;
import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oda.IOdaContext;
import jp.co.telvezo.oda.OdaContextWrappter;
import jp.co.telvezo.oda.system.OdaContextSystem;
import jp.co.telvezo.orcp1.host.SysInfo;
import jp.co.telvezo.ore1.host.sysinfo.item.Cpu;
import jp.co.telvezo.ore1.host.sysinfo.item.DeviceStatus;
import jp.co.telvezo.ore1.host.sysinfo.item.Hardware;
import jp.co.telvezo.ore1.host.sysinfo.item.NetworkType;
import jp.co.telvezo.ore1.host.sysinfo.item.Os;
import jp.co.telvezo.ore1.host.sysinfo.item.Storage;
import jp.co.telvezo.ore1.host.widget.FloatingCursorView;
import jp.co.telvezo.ore1.host.widget.FloatingPaintViewBitmapCanvas;
import jp.co.telvezo.ore1.host.widget.FloatingPointView;
import jp.co.telvezo.ore1.host.widget.IInputView;
import jp.co.telvezo.ore1.host.widget.IPaintView;
import jp.co.telvezo.ore1.host.widget.IPointView;
import jp.co.telvezo.oru.app.RemoteSupportNotification;
import jp.co.telvezo.oru.base.SessionState;
import jp.co.telvezo.oru.peer.DesktopSharing;
import jp.co.telvezo.oru.service.OruServiceBase;
import jp.co.telvezo.oru.task.Config;
import jp.co.telvezo.oru.webapi.ServerConfig;

/**
 * サービスクラス.<br>
 * サービスの初期化、およびアプリ内サービス依存の初期化を行う。
 */
public class OruService extends OruServiceBase {

	@Override
	public void onCreate() {
		super.onCreate();

		// Non-target devices stop the service right after base initialisation, and the return
		// skips anything that follows in this method.
		if (!CheckTargetDevice.isTargetDevice()) {
			stopSelf();
			return ;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected ServerConfig createServerConfig() {
		// The three strings go in as host name, service id and company code;
		// ReceiptNumberViewService builds its ServerConfig from the same resources.
		return new ServerConfig(
				getString(R.string.webapi_hostname),
				getString(R.string.webapi_service_id),
				getString(R.string.webapi_service_company_code));
	}

	@Override
	protected ProxyProperties createProxyProperties() {
		// The cast needs the manifest's application class to be OruApplication, otherwise a
		// ClassCastException is thrown.
		OruApplication app = (OruApplication)getApplication();
		return app.getProxyProperties();
	}

	@Override
	protected Config createRemoteTaskConfig() {
		Resources res = getResources();
		// Config takes the maximum retry count, the retry interval in milliseconds and the
		// wait-for-abort time in milliseconds, in that order; the three escalation configs below
		// follow the same pattern with their own resource keys.
		return new Config(
				res.getInteger(R.integer.remote_task_retry_count_max),
				res.getInteger(R.integer.remote_task_retry_interval_millis),
				res.getInteger(R.integer.remote_task_wait_for_abort_millis)
			);
	}

	@Override
	protected Config createEscalationReserveTaskConfig() {
		Resources res = getResources();
		return new Config(
				res.getInteger(R.integer.escalation_reserve_task_retry_count_max),
				res.getInteger(R.integer.escalation_reserve_task_retry_interval_millis),
				res.getInteger(R.integer.escalation_reserve_task_wait_for_abort_millis)
			);
	}

	@Override
	protected Config createEscalationResolveTaskConfig() {
		Resources res = getResources();
		return new Config(
				res.getInteger(R.integer.escalation_resolve_task_retry_count_max),
				res.getInteger(R.integer.escalation_resolve_task_retry_interval_millis),
				res.getInteger(R.integer.escalation_resolve_task_wait_for_abort_millis)
			);
	}

	@Override
	protected Config createEscalationCancelTaskConfig() {
		Resources res = getResources();
		return new Config(
				res.getInteger(R.integer.escalation_cancel_task_retry_count_max),
				res.getInteger(R.integer.escalation_cancel_task_retry_interval_millis),
				res.getInteger(R.integer.escalation_cancel_task_wait_for_abort_millis)
		);
	}

	@Override
	protected boolean isClearIntent(Intent intent) {
		return IntentFactory.isClearIntent(intent);
	}

	/** 中断画面を閉じる Intent で、フローティングアイコンを下ろします。 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If FloatingIconViewService is not running, stopService just returns false; either way
		// the same Intent is still passed to the base class, whose return value decides the
		// restart behaviour.
		if (IntentFactory.isStopInterruptedViewIntent(intent)) {
			stopService(new Intent(this, FloatingIconViewService.class));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected RemoteSupportNotification createRemoteSupportNotification() {
		// Tapping the notification resumes the app through the same Intent that createResumeIntent
		// builds, and the timer text format is passed as a resource id.
		return new RemoteSupportNotification(
				this,
				IntentFactory.createResumeIntent(this),
				R.string.app_name,
				R.drawable.statusicon,
				R.string.timer_description_format);
	}

	@Override
	protected IInputView createInputView(
			FloatingViewManager manager, Handler handler) {
		// Inflated with no parent, so the root gets no parent layout params; the layout must
		// contain the cursor id, or findViewById returns null.
		final View viewRoot = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE))
									.inflate(R.layout.remote_control_cursor, null);
		final View viewCursor = viewRoot.findViewById(R.id.cursor);

		Resources res = getResources();

		// Both values are milliseconds from integer resources; FloatingCursorView takes the update
		// interval before the fade-out duration, the reverse of the order they are read.
		final int fadeOutDurationMillis = res.getInteger(R.integer.orcp1_input_cursor_fade_out_duration_millis);
		final int updateIntervalMillis = res.getInteger(R.integer.orcp1_input_cursor_update_interval_millis);

		return new FloatingCursorView(manager, viewRoot, viewCursor,
						handler, updateIntervalMillis, fadeOutDurationMillis);
	}

	@Override
	protected IPaintView createPaintView(FloatingViewManager manager, Handler handler) {
		Resources res = getResources();

		int color = res.getColor(R.color.orcp1_paint_pen_color);
		int updateIntervalMillis = res.getInteger(R.integer.orcp1_paint_update_interval_millis);
		// The integer resource acts as a flag: 0 turns anti-aliasing off, and any other value,
		// such as 1, turns it on.
		boolean antiAliasEnabled = (res.getInteger(R.integer.orcp1_paint_anti_alias_enabled) != 0);
		int strokeWidth = res.getInteger(R.integer.orcp1_paint_pen_stroke_width);
		return new FloatingPaintViewBitmapCanvas(manager, this, handler, color,
				strokeWidth, antiAliasEnabled, updateIntervalMillis);
	}

	@Override
	protected IPointView createPointView(FloatingViewManager manager, Handler handler) {
		// The alpha resource is clamped to 0..256 and then divided by 256: 128 gives 0.5, 300
		// gives 1.0 and -5 gives 0.0.
		Resources res = getResources();

		// 1/256 単位の固定小数点で値を取得する
		float alpha = Math.max(Math.min((float)res.getInteger(R.integer.orcp1_point_alpha), 256), 0) / 256.0f;
		int updateIntervalMillis = res.getInteger(R.integer.orcp1_point_update_interval_millis);

		LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewNormal = li.inflate(R.layout.point_indicator_normal, null);
		View viewGood = li.inflate(R.layout.point_indicator_good, null);
		// Both indicator views are inflated without a parent, and FloatingPointView receives them
		// in this order, normal first and good second.
		View views[] = new View[] { viewNormal, viewGood };
		return new FloatingPointView(manager, handler, alpha, updateIntervalMillis, views);
	}

	@Override
	protected SysInfo.ICallback createSysInfoCallback() {
		// All three callbacks are empty, so system-info lifecycle events and changes in device
		// status or network type cause no action here.
		return new SysInfo.ICallback() {
			@Override
			public void onCreate() {
			}

			@Override
			public void onStateChanged(int device_status, int network_type) {
			}

			@Override
			public void onDestroy() {
			}
		};
	}

	@Override
	protected IOdaContext[] createOdaContexts() {
		OruApplication app = (OruApplication)getApplication();
		// Delegates to the application; setupDesktopSharingInitialParams also gets its contexts
		// through this same method.
		return app.createOdaContexts();
	}

	@Override
	protected String getRemoteControlProtocolEncoding() {
		return getString(R.string.protocolEncoding);
	}

	@Override
	protected DesktopSharing.DesktopSharingParam createDesktopSharingParam() {
		return new DesktopSharing.DesktopSharingParam(
				R.drawable.wallpaper_black,
				false);
	}

	@Override
	protected Intent createResumeIntent() {
		return IntentFactory.createResumeIntent(this);
	}

	@Override
	protected Intent createRemoteControlInterruptIntent(boolean in_support) {
		return IntentFactory.createRemoteControlInterruptIntent(this, in_support);
	}

	@Override
	protected Intent createThankyouIntent(String[] operationLog) {
		return IntentFactory.createThankyouIntent(this, operationLog);
	}

	@Override
	protected Intent createReconnectIntent(SessionState sessionState, String[] operationLog) {
		return IntentFactory.createReconnectIntent(this, sessionState, operationLog);
	}

	@Override
	protected String getRootPem() throws IOException {
		// Reads the raw root certificate resource line by line and adds a newline after each line,
		// so any line endings become LF and the text always ends in a newline. An empty resource
		// gives an empty string, and a read failure propagates as IOException.
		InputStream is = getResources().openRawResource(R.raw.root);
		InputStreamReader sr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(sr);

		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = br.readLine()) != null) {
			sb.append(line + "\n");
		}
		return sb.toString();
	}

	@Override
	protected OruServiceBase.IStringResId createStringResId() {
		// Each ResId getter returns a static table from ResId rather than building a new object.
		return ResId.service;
	}

	@Override
	protected Os.IResId createOsResId() {
		return ResId.SysInfo.os;
	}

	@Override
	protected Hardware.IResId createHardwareResId() {
		return ResId.SysInfo.hardware;
	}

	@Override
	protected Cpu.IResId createCpuResId() {
		return ResId.SysInfo.cpu;
	}

	@Override
	protected Storage.IResId createStorageResId() {
		return ResId.SysInfo.storage;
	}

	@Override
	protected DeviceStatus.IResId createDeviceStatusResId() {
		return ResId.SysInfo.deviceStatus;
	}

	@Override
	protected NetworkType.IResId createNetworkTypeResId() {
		return ResId.SysInfo.networkType;
	}

	@Override
	protected void setupDesktopSharingInitialParams(SparseIntArray params) {
		Resources res = getResources();

		final int codecVersion     = res.getInteger(R.integer.orcp1_desktop_initial_codec_version);
		final int jpegQuality      = res.getInteger(R.integer.orcp1_desktop_initial_jpeg_quality);
		final int progressiveLevel = res.getInteger(R.integer.orcp1_desktop_initial_progressive_level);
		// Not final, because a value of 0 is replaced below.
		int scale                  = res.getInteger(R.integer.orcp1_desktop_initial_scale);
		final int bufferingEnabled = res.getInteger(R.integer.orcp1_desktop_initial_buffering_enabled);

		// 0 means automatic: if the resource is left at 0, the scale is derived from the current
		// window through getReasonableScale.
		if (scale == 0) {
			// 0 の場合は、デバイスの解像度から妥当と思われる倍率を指定する
			scale = getReasonableScale();
		}

		// キー: 1=コーデックバージョン, 2=JPEG品質, 3=プログレッシブレベル, 4=倍率, 6=バッファリング有効
		params.append(1, codecVersion);
		params.append(2, jpegQuality);
		params.append(3, progressiveLevel);
		params.append(4, scale);
		params.append(6, bufferingEnabled);

		// Creates the ODA contexts again. Key 8 is set to 5 only when at least one context is
		// available and the first available one is an OdaContextSystem; otherwise key 8 is not
		// added at all.
		IOdaContext[] odaContexts = createOdaContexts();
		if (OdaContextWrappter.hasAvailable(odaContexts)) {
			IOdaContext odaContext = OdaContextWrappter.findFirstAvailable(odaContexts);
			if (odaContext instanceof OdaContextSystem) {
				params.append(8, 5);
			}
		}
	}

	private int getReasonableScale() {
		final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// The int cast truncates toward zero, so a scaler result of 1.5 becomes 1.
		return (int)FrameBufferScaler.getScaledReasonableScale(wm);
	}

	@Override
	public void onRemoteControlRequested(
			boolean needsToConfirm,
			boolean acceptsPermanently) {

		// 自動承認フラグを取得しOn の場合自動で承認する

		final boolean isAutoAccept =
				getResources().getBoolean(R.bool.remote_task_remote_control_auto_accept);

		// With auto-accept on, the caller's arguments are ignored and the base class is told that
		// no confirmation is needed and that acceptance is permanent; with it off, the arguments
		// pass through unchanged.
		if (isAutoAccept) {
			super.onRemoteControlRequested(false, true);
		} else {
			super.onRemoteControlRequested(needsToConfirm, acceptsPermanently);
		}

	}
}
