/*
 * Builds one ResolverViewStub in onCreate from the window manager and the subclass factory hooks.
 * It returns that stub as the binder from onBind and closes it in onDestroy. Each hook is called
 * once per service instance, during onCreate. revoke forwards to the same stub.
 */
package jp.co.telvezo.oru.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.WindowManager;

import jp.co.telvezo.android.view.floating.FloatingViewManager;
import jp.co.telvezo.android.view.floating.FloatingViewParams;
import jp.co.telvezo.oru.task.Config;
import jp.co.telvezo.oru.webapi.ServerConfig;

/**
 * 受付番号を浮かせて表示しながらオペレータを解決するサービスの基底クラスです。
 * 派生クラスのフックから ResolverViewStub を作り、onBind で返します。
 */
public abstract class ResolverViewServiceBase extends Service {

    /**
     * Null until onCreate, and onBind, revoke and onDestroy all assume it is already set.
     */
    private ResolverViewStub mStub = null;

    @Override
    public void onCreate() {
        super.onCreate();
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Java evaluates arguments left to right, so createViewImpl runs before
        // createOnResumeTask, and the view impl cannot get this call's resume task from it.
        mStub = new ResolverViewStub(new FloatingViewManager(wm), createViewImpl(),
                createFloatingViewParams(), createServerConfig(), createResolveTaskConfig(),
                createRevokeTaskConfig(), createOnResumeTask());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mStub.close();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mStub;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed, the system does not recreate the service for this start, so
        // the service lives through its bindings.
        return START_NOT_STICKY;
    }

    /**
     * 予約済みの予約を取り消します。
     * @param timeout 待ち時間(ミリ秒)
     */
    protected void revoke(long timeout) {
        mStub.revoke(timeout);
    }

    protected abstract FloatingViewParams createFloatingViewParams();

    protected abstract ServerConfig createServerConfig();

    protected abstract Config createResolveTaskConfig();

    protected abstract Config createRevokeTaskConfig();

    protected abstract ResolverViewStub.IViewImpl createViewImpl();

    protected abstract Runnable createOnResumeTask();
}
