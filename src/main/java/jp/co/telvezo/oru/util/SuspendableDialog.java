package jp.co.telvezo.oru.util;

import android.app.Dialog;

/**
 * ダイアログ表示に関わる管理をするためのクラスです。
 *
 * Activity が pause 中はダイアログを表示せず、表示要求を保持しておき resume 時に反映します。
 */
public class SuspendableDialog {

  private final Dialog mDialog;

  // 表示が要求されているかどうか。
  private boolean mHasShowRequested = false;

  public SuspendableDialog (Dialog dialog) {
    if (dialog == null) {
      throw new IllegalArgumentException("dialog must be not null.");
    }
    mDialog = dialog;
  }

  /**
   * ダイアログの表示を要求します。
   *
   * @param activityIsPaused activity が {onPause} から {onResume} の間かを
   *   示す boolean を渡します。true の場合は resume 時に表示されます。
   *
   * @see SuspendableDialog
   * @see #hide()
   */
  public void show (boolean activityIsPaused) {

    // The flag is set even while paused, so resume() shows the dialog later.
    mHasShowRequested = true;
    if (!activityIsPaused) {
      mDialog.show();
    }
  }

  /**
   * ダイアログ等を非表示状態にします。
   *
   * @see #show(boolean)
   */
  public void hide () {

    mHasShowRequested = false;
    mDialog.dismiss();
  }

  /**
   * Activitiy の {onPause} で呼びます。
   */
  public void pause () {

    // The request flag is kept, so a dialog hidden by pause() comes back on resume().
    mDialog.dismiss();
  }

  /**
   * Activitiy の {onResume} で呼びます。
   */
  public void resume () {

    if (mHasShowRequested) {
      mDialog.show();
    } else {
      mDialog.dismiss();
    }
  }

  /**
   * ダイアログを破棄します。
   */
  public void dismiss () {

    // Like hide(), this drops the request, so a later resume() does not show the dialog again.
    mHasShowRequested = false;
    mDialog.dismiss();
  }
}
