/*
 * Builds the floating receipt-number view from resource IDs given by the caller and inflates the
 * layout as soon as it is constructed. A tap on the root view, or on the icon when the layout has
 * one, runs the onResume task. setReceiptNumber keeps the last number so that resetView, which
 * inflates a new root, can put the text back. onVisibledChanged starts or stops a frame animation
 * on the progress view's background to follow visibility.
 */
package jp.co.telvezo.oru.service;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jp.co.telvezo.net.proxy.ProxyProperties;

/**
 * 浮かせて表示する受付番号の View です。タップするとアプリに戻ります。
 */
public class ResolverViewImpl implements ResolverViewStub.IViewImpl {

    private final Context mContext;
    private final int mLayoutId;
    private final int mIconId;
    private final int mReceiptNumId;
    private final int mProcessImageViewId;
    private final int mLeftBraceStrId;
    private final int mRightBraceStrId;
    private final int mTimeoutLabelStrId;
    private final ProxyProperties mProxyProperties;
    private final Runnable mOnResume;
    /**
     * Replaced on every resetView, so callers must not keep child views taken from an earlier
     * root.
     */
    private View mRootView = null;
    /**
     * resetView restores the text only when this is non-null, so a stored null (timeout) is not
     * shown again on a fresh root.
     */
    private String mReceiptNumber = null;

    public ResolverViewImpl(Context context, int layoutId, int iconId, int receiptNumId,
                            int processImageViewId, int leftBraceStrId, int rightBraceStrId,
                            int timeoutLabelStrId, ProxyProperties proxyProperties, Runnable onResume) {
        mContext = context;
        mLayoutId = layoutId;
        mIconId = iconId;
        mReceiptNumId = receiptNumId;
        mProcessImageViewId = processImageViewId;
        mLeftBraceStrId = leftBraceStrId;
        mRightBraceStrId = rightBraceStrId;
        mTimeoutLabelStrId = timeoutLabelStrId;
        mProxyProperties = proxyProperties;
        mOnResume = onResume;
        // Must run here because getRootView and setReceiptNumber dereference mRootView without a
        // null check.
        resetView();
    }

    @Override
    public View getRootView() {
        return mRootView;
    }

    /**
     * null はオペレータの解決に失敗したことを表し、タイムアウトの表示になります。
     */
    @Override
    public boolean setReceiptNumber(String receiptNumber) {
        // Stored before the lookup, so the number survives even when this layout lacks the text
        // view and a later resetView can apply it again.
        mReceiptNumber = receiptNumber;
        TextView view = (TextView) mRootView.findViewById(mReceiptNumId);
        if (view == null) {
            return false;
        }
        // For example, "123" is shown as the left-brace string, then "123", then the right-brace
        // string, while null shows only the timeout label.
        view.setText((receiptNumber == null) ? mContext.getString(mTimeoutLabelStrId)
                : mContext.getString(mLeftBraceStrId) + receiptNumber + mContext.getString(mRightBraceStrId));
        return true;
    }

    @Override
    public boolean resetView() {
        mRootView = LayoutInflater.from(mContext).inflate(mLayoutId, null);
        // A single listener is shared, so a tap on the root or on the icon runs the same resume
        // task.
        View.OnClickListener resume = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnResume.run();
            }
        };
        mRootView.setOnClickListener(resume);
        View icon = mRootView.findViewById(mIconId);
        if (icon != null) {
            icon.setOnClickListener(resume);
        }
        // Returns true when no number is stored; otherwise it returns the result of reapplying the
        // number, which is false if the new layout has no receipt text view.
        return (mReceiptNumber == null) || setReceiptNumber(mReceiptNumber);
    }

    @Override
    public ProxyProperties getProxyProperties() {
        return mProxyProperties;
    }

    @Override
    public void onVisibledChanged(boolean visibled) {
        // Looked up on the current root, so after a resetView only the newly inflated view's
        // animation is controlled.
        View process = mRootView.findViewById(mProcessImageViewId);
        Drawable background = (process == null) ? null : process.getBackground();
        // A missing view or background gives null, which fails instanceof, so that case does
        // nothing.
        if (background instanceof AnimationDrawable) {
            if (visibled) {
                ((AnimationDrawable) background).start();
            } else {
                ((AnimationDrawable) background).stop();
            }
        }
    }
}
