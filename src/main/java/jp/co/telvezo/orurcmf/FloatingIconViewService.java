/*
 * Supplies the app-specific parts the base floating-icon service needs: the intent to open on tap,
 * and layout and view ids for the normal and paused looks. The tap intent is the launcher intent,
 * so the running task comes forward rather than a new one.
 */
package jp.co.telvezo.orurcmf;

import android.content.Intent;

import jp.co.telvezo.orurcmf.service.FloatingIconViewServiceBase;
import jp.co.telvezo.orurcmf.widget.FloatingIconView;

/**
 * セッション画面が裏に回っている間に出すフローティングアイコン。タップでセッション画面に戻ります。
 */
public class FloatingIconViewService extends FloatingIconViewServiceBase {

	@Override
	protected Intent createPendingIntent() {
		return IntentFactory.createResumeIntent(this);
	}

	@Override
	protected FloatingIconView.Params createNormalFloatingIconViewParams() {
		return new FloatingIconView.Params(R.layout.floating_icon, R.layout.floating_balloon,
				R.id.floating_icon, R.id.floating_balloon_text, R.id.floating_icon_moving,
				R.id.floating_balloon_text);
	}

	@Override
	protected FloatingIconView.Params createPausedFloatingIconViewParams() {
		// Only the two layouts differ from the normal case; every view id passed is the same.
		return new FloatingIconView.Params(R.layout.floating_icon_paused, R.layout.floating_balloon_paused,
				R.id.floating_icon, R.id.floating_balloon_text, R.id.floating_icon_moving,
				R.id.floating_balloon_text);
	}
}
