/*
 * Forwards each Filex.ICallback notification to a replaceable delegate, dropping the notification
 * when no delegate is set. setCallback and every forwarding method lock the proxy instance. As a
 * result, replacing the delegate waits for any forward already in progress, and once setCallback
 * returns, later notifications go to the new delegate. The delegate runs while the lock is held,
 * so a slow or blocking delegate delays setCallback and callbacks arriving on other threads.
 */
package jp.co.telvezo.orcp1.common;

import jp.co.telvezo.orcp1.common.Filex.ICallback;
import jp.co.telvezo.orcp1.common.Filex.Info;
import jp.co.telvezo.orcp1.common.Filex.Reader;
import jp.co.telvezo.orcp1.common.Filex.Writer;

public class FilexCallbackProxy implements ICallback {
    
    /**
     * Starts with no delegate, so every notification is discarded until setCallback supplies one.
     */
    public FilexCallbackProxy() {
        this(null);
    }
    
    public FilexCallbackProxy(ICallback callback) {
        // Assigning through setCallback means the initial delegate is also written under the lock
        // that the forwarding methods use.
        setCallback(callback);
    }
    
    /**
     * Passing null detaches the current delegate, and the call blocks until any forward already
     * running has finished.
     */
    public void setCallback(ICallback callback) {
        synchronized (this) {
            mCallback = callback;
        }
    }
    
    @Override
    public void onCreate(Filex handle) {
        synchronized (this) {
            // The null check and the call share one lock, so the delegate cannot be replaced or
            // cleared between them.
            if (mCallback != null) { mCallback.onCreate(handle); }
        }
    }
    
    @Override
    public void onDestroy(Filex handle) {
        synchronized (this) {
            if (mCallback != null) { mCallback.onDestroy(handle); }
        }
    }
    
    @Override
    public void onSendStateChanged(Filex handle, int prev, int next) {
        synchronized (this) {
            if (mCallback != null) { mCallback.onSendStateChanged(handle, prev, next); }
        }
    }
    
    @Override
    public void onSendEvent(Filex handle, int event) {
        synchronized (this) {
            if (mCallback != null) { mCallback.onSendEvent(handle, event); }
        }
    }
    
    @Override
    public void onRecvStateChanged(Filex handle, int prev, int next) {
        synchronized (this) {
            if (mCallback != null) { mCallback.onRecvStateChanged(handle, prev, next); }
        }
    }
    
    @Override
    public void onRecvFileInfos(Filex handle, Info[] files) {
        synchronized (this) {
            if (mCallback != null) { mCallback.onRecvFileInfos(handle, files); }
        }
    }
    
    @Override
    public void onRecvEvent(Filex handle, int event) {
        synchronized (this) {
            if (mCallback != null) { mCallback.onRecvEvent(handle, event); }
        }
    }
    
    @Override
    public void onReaderOpen(Reader reader) {
        synchronized (this) {
            if (mCallback != null) { mCallback.onReaderOpen(reader); }
        }
    }
    
    @Override
    public void onReaderProgress(Reader reader, long diff, long done, long total) {
        synchronized (this) {
            // Progress values pass through unchanged, so the delegate sees the same diff, done and
            // total as the proxy.
            if (mCallback != null) { mCallback.onReaderProgress(reader, diff, done, total); }
        }
    }
    
    @Override
    public void onReaderClose(Reader reader) {
        synchronized (this) {
            if (mCallback != null) { mCallback.onReaderClose(reader); }
        }
    }
    
    @Override
    public void onReaderFail(Reader reader, Throwable e) {
        synchronized (this) {
            if (mCallback != null) { mCallback.onReaderFail(reader, e); }
        }
    }
    
    @Override
    public void onWriterOpen(Writer writer) {
        synchronized (this) {
            if (mCallback != null) { mCallback.onWriterOpen(writer); }
        }
    }
    
    @Override
    public void onWriterProgress(Writer writer, long diff, long done, long total) {
        synchronized (this) {
            if (mCallback != null) { mCallback.onWriterProgress(writer, diff, done, total); }
        }
    }
    
    @Override
    public void onWriterClose(Writer writer) {
        synchronized (this) {
            if (mCallback != null) { mCallback.onWriterClose(writer); }
        }
    }
    
    @Override
    public void onWriterFail(Writer writer, Throwable e) {
        synchronized (this) {
            if (mCallback != null) { mCallback.onWriterFail(writer, e); }
        }
    }
    
    /**
     * Guarded by the proxy's own monitor, and read and written only inside synchronized blocks on
     * this.
     */
    private ICallback mCallback;
}
