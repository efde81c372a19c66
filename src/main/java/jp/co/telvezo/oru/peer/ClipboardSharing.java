/*
 * Holds the clipboard service obtained from the given context. When onSetClipboard is called, it
 * writes the received text to the system clipboard as plain text. The constructor rejects a null
 * context with IllegalArgumentException.
 */
package jp.co.telvezo.oru.peer;

import android.content.Context;
import android.text.ClipboardManager;

/**
 * クリップボード共有クラスです。
 */
public class ClipboardSharing {
	
	private final Context mContext;
	private final ClipboardManager mClipboardManager;
	
	/**
	 * クリップボード共有クラスを初期化します。
	 * @param context コンテキストです。
	 */
	public ClipboardSharing(Context context) {
		if (null == context) throw new IllegalArgumentException("context must be not null.");
		mContext = context;
		// The cast is to android.text.ClipboardManager, which provides the setText call used
		// below.
		mClipboardManager = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
	}
	
	void onInitialized() {
		
	}
	
	void onStarted() {
		
	}
	
	void onSetClipboard(String text) {
		// Replaces the current clipboard content with the given text.
		mClipboardManager.setText(text);
	}
	
	void onClosed() {
		
	}
}
