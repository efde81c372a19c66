/*
 * Tracks a connection as one of ten int states and moves between them through three notify
 * methods. Each method returns whether the state changed. A first attempt goes NOT_CONNECTED,
 * CONNECTING, then CONNECT_OK or CONNECT_NG, and a retry after a failure passes through
 * CONNECT_MORE. After a connected session drops, the state becomes DISCONNECTED, and reconnection
 * follows the parallel RECONNECT_* path. Every real transition calls the mandatory callback with
 * the old and new values.
 */
package jp.co.telvezo.oru.base;

/**
 * 接続ステータスを保持するクラスです。
 */
public class ConnectionStatus {

	public static final int NOT_CONNECTED = 0;
	public static final int CONNECTING = 1;
	public static final int CONNECT_OK = 2;
	public static final int CONNECT_NG = 3;
	public static final int CONNECT_MORE = 4;
	public static final int RECONNECTING = 5;
	public static final int RECONNECT_OK = 6;
	public static final int RECONNECT_NG = 7;
	public static final int RECONNECT_MORE = 8;
	public static final int DISCONNECTED = 9;
	
	private int mStatus = NOT_CONNECTED;
	private final ICallback mCallback;
	
	public interface ICallback {
		void onConnectionStatusChanged(int previous, int status);
	}
	
	/**
	 * ConnectionStatusオブジェクトを初期化します。
	 * 
	 * @param callback コールバック。コールバックをnullとすることはできません。
	 */
	public ConnectionStatus(ICallback callback) {
		if (null == callback) throw new IllegalArgumentException("callback must be not null.");
		mCallback = callback;
	}
	
	/**
	 * 接続中の状態を設定します。
	 * 
	 * @return ステータスが変化した場合true、変化しなかった場合falseを返します。
	 */
	public boolean notifyConnecting() {
		boolean statusUpdated = false;
		// Starting an attempt is accepted only from an idle or failed state. For example,
		// DISCONNECTED becomes RECONNECTING and CONNECT_NG becomes CONNECT_MORE. A state that is
		// already pending or connected returns false and fires no callback.
		switch (mStatus) {
		case NOT_CONNECTED:
			setStatus(CONNECTING);
			statusUpdated = true;
			break;
		case DISCONNECTED:
			setStatus(RECONNECTING);
			statusUpdated = true;
			break;
		case RECONNECT_NG:
			setStatus(RECONNECT_MORE);
			statusUpdated = true;
			break;
		case CONNECT_NG:
			setStatus(CONNECT_MORE);
			statusUpdated = true;
			break;
		default:
			break;
		}
		return statusUpdated;
	}
	
	/**
	 * 接続完了の状態を設定します。
	 * 
	 * @return ステータスが変化した場合true、変化しなかった場合falseを返します。
	 */
	public boolean notifyConnected() {
		return notifyConnectResult(true);
	}
	
	/**
	 * 切断された状態を設定します。
	 * 
	 * @return ステータスが変化した場合true、変化しなかった場合falseを返します。
	 */
	public boolean notifyDisconnected() {
		boolean statusUpdated = false;
		
		// From a connected state a disconnect means DISCONNECTED. While an attempt is pending it
		// counts as a failed result instead, so CONNECTING becomes CONNECT_NG. In any other state
		// nothing changes.
		switch (mStatus) {
		case CONNECT_OK:
		case RECONNECT_OK:
			setStatus(DISCONNECTED);
			statusUpdated = true;
			break;
		default:
			statusUpdated = notifyConnectResult(false);
			break;
		}
		return statusUpdated;
	}
	
	private boolean notifyConnectResult(boolean resultOK) {
		boolean statusUpdated = false;
		// Only the four pending states accept a result. For example, notifyConnected while
		// NOT_CONNECTED returns false.
		switch (mStatus) {
		case CONNECTING:
		case CONNECT_MORE:
			setStatus(resultOK ? CONNECT_OK : CONNECT_NG);
			statusUpdated = true;
			break;
		case RECONNECTING:
		case RECONNECT_MORE:
			setStatus(resultOK ? RECONNECT_OK : RECONNECT_NG);
			statusUpdated = true;
			break;
		default:
			break;
		}
		return statusUpdated;
	}
	
	private void setStatus(int newStatus) {
		int current = mStatus;
		mStatus = newStatus;
		// The callback runs synchronously, after the field has already been updated.
		mCallback.onConnectionStatusChanged(current, mStatus);
	}
}
