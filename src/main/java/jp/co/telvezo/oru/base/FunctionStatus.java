/*
 * Tracks one exclusive remote function (remote control, desktop paint or point indicator)
 * alongside an independent flag for command use. Starting a function replaces whichever one is
 * active, while finishing clears the state only if that same function is active. Every change
 * first calls onFunctionStatusChanged with the combined state, then the specific callback:
 * onExclusiveStatusChanged for functions or onCommandStatusChanged for the flag. The constructor
 * reports the initial state (NONE, false), so the callback must already accept calls during
 * construction.
 */
package jp.co.telvezo.oru.base;

/**
 * リモートの機能を表すクラスです。
 */
public class FunctionStatus {

	public static final int NONE = 0;
	public static final int REMOTE_CONTROL = 1;
	public static final int DESKTOP_PAINT = 2;
	public static final int POINT_INDICATOR = 3;
	public static final int FILE_TRANSFER = 4;
	public static final int FILE_TRANSFER_FINISHED = 5;
	public static final int FILE_TRANSFER_CANCELED = 6;
	
	// 排他処理により1のみ使用
	private int mPreviousStatus = NONE;
	/**
	 * The methods here only ever set NONE, REMOTE_CONTROL, DESKTOP_PAINT or POINT_INDICATOR. The
	 * FILE_TRANSFER* values are never assigned by this class.
	 */
	private int mStatus = NONE;
	
	// コマンド使用中は独立して動作
	private boolean mIsUsingCommand = false;
	private final ICallback mCallback;
	
	public interface ICallback {
		void onFunctionStatusChanged(int status, boolean isCommandExecuting);
		void onExclusiveStatusChanged(int pevious, int current);
		void onCommandStatusChanged(boolean isPeviousExecuting, boolean isCurrentExecuting);
	}
	
	/**
	 * FunctionStatusを初期化します。
	 * 
	 * @param callback コールバック。コールバックをnullにすることはできません。
	 */
	public FunctionStatus(ICallback callback) {
		if (null == callback) throw new IllegalArgumentException("callback must be not null.");
		mCallback = callback;
		
		// 初期状態をCallbackで教える
		notifyStatusChanged();
	}
	
	/**
	 * リモートコントロールを開始します。
	 * 
	 * @return 成功した場合はtrue、既に同じ状態の場合はfalseを返します。
	 */
	public boolean notifyRemoteControlStarted() {
		return notifyStarted(REMOTE_CONTROL);
	}
	
	/**
	 * リモートコントロールを終了します。
	 * 
	 * @return 成功した場合はtrue、失敗(リモートコントロールが動作中でない場合)はfalseを返します。
	 */
	public boolean notifyRemoteControlFinished() {
		return notifyFinished(REMOTE_CONTROL);
	}
	
	/**
	 * デスクトップペイントを開始します。
	 * 
	 * @return 成功した場合はtrue、既に同じ状態の場合はfalseを返します。
	 */
	public boolean notifyDesktopPaintStarted() {
		return notifyStarted(DESKTOP_PAINT);
	}
	
	/**
	 * デスクトップペイントを終了します。
	 * 
	 * @return 成功した場合はtrue、失敗(デスクトップペイントが動作中でない場合)はfalseを返します。
	 */
	public boolean notifyDesktopPaintFinished() {
		return notifyFinished(DESKTOP_PAINT);
	}
	
	/**
	 * ポイントインディケータを開始します。
	 * 
	 * @return 成功した場合はtrue、既に同じ状態の場合はfalseを返します。
	 */
	public boolean notifyPointIndicatorStarted() {
		return notifyStarted(POINT_INDICATOR);
	}
	
	/**
	 * ポイントインディケータを終了します。
	 * 
	 * @return 成功した場合はtrue、失敗(ポイントインディケータが動作中でない場合)はfalseを返します。
	 */
	public boolean notifyPointIndicatorFinished() {
		return notifyFinished(POINT_INDICATOR);
	}
	

	/**
	 * コマンドの使用を開始します。
	 * 他の機能とは独立して開始状態にします。
	 * 相手へのコマンドの開始ではありません。
	 * 
	 * @return 成功した場合はtrue、失敗した場合はfalseを返します。
	 * @see #notifyCommandFinished
	 */
	public boolean notifyCommandStarted() {
		return notifyCommandStatusChanged(true);
	}
	
	/**
	 * コマンドの使用を終了します。
	 * 他の機能とは独立して終了状態にします。
	 * 相手へのコマンドの終了ではありません。
	 * 
	 * @return 成功した場合はtrue、失敗した場合はfalseを返します。
	 * @see #notifyCommandStarted
	 */
	public boolean notifyCommandFinished() {
		return notifyCommandStatusChanged(false);
	}
	
	/**
	 * ステータス状態を初期化します。
	 */
	public void clear() {
		// Resets the function without firing any callback. mPreviousStatus and the command flag
		// keep their values, so listeners still hold the last state that was reported.
		mStatus = NONE;
	}
	
	private boolean notifyStarted(int newStatus) {
		boolean statusUpdated = false;
		// Starting a different function is allowed while another is active. For example, during
		// DESKTOP_PAINT, notifyRemoteControlStarted reports the pair (DESKTOP_PAINT,
		// REMOTE_CONTROL). Starting the active function again returns false.
		if (mStatus != newStatus) {
			setStatus(newStatus);
			statusUpdated = true;
		}
		return statusUpdated;
	}
	
	private boolean notifyCommandStatusChanged(boolean commandExecutingStatus) {
		boolean statusUpdated = false;
		if (mIsUsingCommand != commandExecutingStatus) {
			boolean currentStatus = mIsUsingCommand;
			mIsUsingCommand = commandExecutingStatus;
			
			// The general callback is called first with the new flag, then the command callback
			// with the old and new flag values.
			notifyStatusChanged();
			mCallback.onCommandStatusChanged(currentStatus, mIsUsingCommand);
			statusUpdated = true;
		}
		return statusUpdated;
	}
	
	private boolean notifyFinished(int finished) {
		boolean statusUpdated = false;
		// Finishing a function that is not active returns false and keeps the state. For example,
		// notifyDesktopPaintFinished during REMOTE_CONTROL does nothing.
		if (mStatus == finished) {
			setStatus(NONE);
			statusUpdated = true;
		}
		return statusUpdated;
	}
	
	private void setStatus(int newStatus) {
		mPreviousStatus = mStatus;
		mStatus = newStatus;
		// Only a real change is reported: the general callback fires first, then the exclusive
		// callback with the old and new function.
		if (mPreviousStatus != mStatus) {
			notifyStatusChanged();
			mCallback.onExclusiveStatusChanged(mPreviousStatus, mStatus);
		}
	}
	
	private void notifyStatusChanged() {
		mCallback.onFunctionStatusChanged(mStatus, mIsUsingCommand);
	}
}
