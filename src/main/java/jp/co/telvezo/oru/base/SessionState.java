/*
 * A Serializable snapshot of a session that holds the operator endpoint, the active exclusive
 * function, the permanent remote-control acceptance and the operation log. The constructor rejects
 * a null endpoint, a null log and any function outside the four exclusive FunctionStatus values.
 * The fields are final, but the log list is kept and returned by reference, so changes made
 * through it are visible to every holder.
 */
package jp.co.telvezo.oru.base;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import jp.co.telvezo.oru.webapi.OperatorEndPoint;

/**
 * セッションの状態を保持するクラスです。
 */
public class SessionState implements Serializable {

	private static final long serialVersionUID = 1L;
	private final OperatorEndPoint mEndPoint;
	private final int mActiveFunction;
	private final boolean mAcceptsRemoteControlPermanently;
	private final List<String> mOperationLog;
	
	/**
	 * SessionStateを初期化します。
	 * 初期値として、activeFunctionは「0」、permanentlyAcceptsRemoteControlsは「false」、操作ログは空のリストが設定されます。
	 * 
	 * @param ep エンドポイントを指定します。
	 */
	public SessionState(OperatorEndPoint ep) {
		// Delegates with NONE, false and a new LinkedList, so the log can be appended to through
		// getOperationLog.
		this(ep, FunctionStatus.NONE, false, new LinkedList<String>());
	}
	
	/**
	 * SessionStateを初期化します。
	 * 
	 * @param ep エンドポイントを指定します。
	 * @param activeFunction 動作中の機能(FunctionStatusの値)を指定します。
	 * @param permanentlyAcceptsRemoteControls リモート操作を恒久的に許可するかどうかを指定します。
	 * @param operationLog 操作ログを指定します。
	 */
	public SessionState(OperatorEndPoint ep, int activeFunction, boolean permanentlyAcceptsRemoteControls, List<String> operationLog) {
		if (null == ep) throw new IllegalArgumentException("ep must be not null.");
		// FunctionStatus values 4 to 6 (the file transfer states) and any other value throw
		// IllegalArgumentException. For example, activeFunction 4 is rejected.
		switch (activeFunction) {
		case FunctionStatus.NONE:
		case FunctionStatus.REMOTE_CONTROL:
		case FunctionStatus.DESKTOP_PAINT:
		case FunctionStatus.POINT_INDICATOR:
			break;
		default:
			throw new IllegalArgumentException("unexpected activeFunction.");
		}
		if (null == operationLog) throw new IllegalArgumentException("operationLog must be not null.");
		
		mEndPoint = ep;
		mActiveFunction = activeFunction;
		mAcceptsRemoteControlPermanently = permanentlyAcceptsRemoteControls;
		// The list is stored without copying, so the caller and getOperationLog share the same
		// object.
		mOperationLog = operationLog;
	}

	/**
	 * エンドポイントオブジェクトを返します。
	 * 
	 * @return OperatorEndPointオブジェクトを返します。
	 */
	public OperatorEndPoint getEndPoint() {
		return mEndPoint;
	}

	/**
	 * 現在動作しているリモートアクセス機能を返します。
	 * 
	 * @return 動作中の機能(FunctionStatusの値)を返します。
	 */
	public int getActiveFunction() {
		return mActiveFunction;
	}

	/**
	 * リモート操作を恒久的に許可しているかどうかを返します。
	 * 
	 * @return リモート操作を恒久的に許可している場合 trueを返します。
	 */
	public boolean getAcceptesRemoteControlPermanently() {
		return mAcceptsRemoteControlPermanently;
	}

	/**
	 * リモート操作の操作ログ情報を返します。
	 * 
	 * @return リモート操作の操作ログ情報を返します。
	 */
	public List<String> getOperationLog() {
		// Returns the stored list itself, which callers can modify.
		return mOperationLog;
	}
}
