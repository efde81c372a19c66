/*
 * Represents the desktop-sharing side of a session. The engine in this package calls onStarted
 * with an operator channel, onRequest for each operator request, and onClosed at the end.
 * onStarted stores the channel and sends a one-line summary of the sharing settings. send works
 * only between onStarted and onClosed. The operator reference is volatile, because send may run on
 * a different thread from these callbacks.
 */
package jp.co.telvezo.oru.peer;

import android.util.SparseIntArray;

import jp.co.telvezo.oda.IOdaContext;

/**
 * デスクトップ共有のピアです。エンジンが開始を伝えると共有パラメータをオペレータに送り、
 * オペレータからの要求をリスナーに渡します。
 */
public class DesktopSharing {

	/**
	 * 共有の設定です。
	 */
	public static class DesktopSharingParam {
		/** 共有中の壁紙に使う drawable リソース。 */
		public final int wallpaperResId;
		/** 端末の壁紙をそのまま見せる場合 true。 */
		public final boolean showsWallpaper;

		public DesktopSharingParam(int wallpaperResId, boolean showsWallpaper) {
			this.wallpaperResId = wallpaperResId;
			this.showsWallpaper = showsWallpaper;
		}
	}

	/** オペレータからの要求を受けます。args は要求の引数です。 */
	public interface IListener {
		void onOperatorRequest(String request, String[] args);
	}

	/** オペレータへの送信手段です。エンジンが渡します。 */
	public interface IOperator {
		void send(String message);
	}

	private final DesktopSharingParam mParam;
	/**
	 * Read in onStarted without a null check, so it must not be null, and likewise mParam.
	 */
	private final SparseIntArray mInitialParams;
	private final IOdaContext mOdaContext;
	private final String mEncoding;
	private final IListener mListener;
	/**
	 * Null whenever no session is open. onStarted sets it and onClosed clears it.
	 */
	private volatile IOperator mOperator = null;

	public DesktopSharing(DesktopSharingParam param, SparseIntArray initialParams, IOdaContext odaContext,
						  String encoding, IListener listener) {
		if (null == listener) throw new IllegalArgumentException("listener must be not null.");
		mParam = param;
		mInitialParams = initialParams;
		mOdaContext = odaContext;
		mEncoding = encoding;
		mListener = listener;
	}

	/**
	 * オペレータに送ります。
	 * @return セッションが開いていない場合 false。
	 */
	public boolean send(String message) {
		// The field is read once into a local, so a concurrent onClosed cannot null it between the
		// check and the send.
		final IOperator operator = mOperator;
		if (operator == null) {
			return false;
		}
		operator.send(message);
		return true;
	}

	void onStarted(IOperator operator) {
		// Stored before the summary is sent, so send() already works for anything the operator
		// triggers in reply.
		mOperator = operator;
		StringBuilder sb = new StringBuilder("desktop");
		sb.append(" encoding=").append(mEncoding);
		// For example, resource id 7 with showsWallpaper false is written as "wallpaper=7/hidden".
		sb.append(" wallpaper=").append(mParam.wallpaperResId).append(mParam.showsWallpaper ? "/shown" : "/hidden");
		// Only the simple class name of the access means is sent, or "none" when there is no
		// access means.
		sb.append(" oda=").append((mOdaContext == null) ? "none" : mOdaContext.getClass().getSimpleName());
		for (int i = 0; i < mInitialParams.size(); i++) {
			// SparseIntArray keeps keys in ascending order, so {2:30, 1:100} is sent as " 1=100
			// 2=30".
			sb.append(' ').append(mInitialParams.keyAt(i)).append('=').append(mInitialParams.valueAt(i));
		}
		operator.send(sb.toString());
	}

	void onRequest(String request, String[] args) {
		// Forwarded on the caller's thread with no check of whether a session is open.
		mListener.onOperatorRequest(request, args);
	}

	void onClosed() {
		mOperator = null;
	}
}
