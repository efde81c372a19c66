package jp.co.telvezo.orurcmf.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import jp.co.telvezo.orurcmf.R;

/**
 * プロキシアカウント設定ダイアログ
 */
public class ProxyServerAccountDialog {
	private final Activity mActivity;
	private ICallback mCallback = null;
	private final String mProxyUrl; // プロキシURL
	
	/**
	 * コンストラクター
	 * @param activity The Activity. Must not null.
	 * @param proxyUrl The proxy URL. Must not null.
	 */
	public ProxyServerAccountDialog(Activity activity, String proxyUrl) {
		// Both arguments are required. proxyUrl is inserted into the message text.
		if (activity == null) {
			throw new NullPointerException("context must be not null.");
		}
		if (proxyUrl == null) {
			throw new NullPointerException("proxyServer must be not null.");
		}
		mActivity = activity;
		mProxyUrl = proxyUrl;
	}
	
	public void setCallback(ICallback callback) {
		mCallback = callback;
	}
	
	public void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.confirm_to_proxy_server_authentication_title); // ダイアログのタイトル
		// The dialog cannot be dismissed by back. It closes only through OK or Finish.
		builder.setCancelable(false); // ハードウェアのバックキーの無効化
		
		StringBuffer sb = new StringBuffer();
		// The message is content1, then the proxy URL, then content2, joined with no separator.
		sb.append(mActivity.getString(R.string.confirm_to_proxy_server_authentication_content1));
		sb.append(mProxyUrl);
		sb.append(mActivity.getString(R.string.confirm_to_proxy_server_authentication_content2));
		builder.setMessage(sb.toString());
		
		// ダイアログに表示するビューを取得します。
    	LayoutInflater inflater = mActivity.getLayoutInflater();
    	// Final so the OK listener can read the fields from this view when clicked.
    	final View dialogView = inflater.inflate(R.layout.proxy_server_authentication, null);
    	
    	builder.setView(dialogView);
    	
    	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { // OKボタン
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With no callback, the entered values are never read.
				if(mCallback != null) {
					EditText userNameEdit = (EditText) dialogView.findViewById(R.id.proxy_server_user_name_edit);
					EditText passwordEdit = (EditText) dialogView.findViewById(R.id.proxy_server_password_edit);
					// Values are passed as typed, including empty strings.
					String userName = userNameEdit.getText().toString();
					String pw = passwordEdit.getText().toString();
					mCallback.onPositiveButtonClicked(dialog, which, userName, pw);
				}
			}
		});

        builder.setNegativeButton(R.string.finish, new DialogInterface.OnClickListener() { // 終了ボタン
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(mCallback != null) {
					mCallback.onNegativeButtonClicked(dialog, which);
				}
			}
		});
        
        builder.setOnKeyListener(mDialogOnKeyListener);
        // Creates and shows in one step. No reference is kept, so the dialog is closed only by its
        // buttons.
        builder.show();
	}
	
	/**
	 * 検索キーのイベントをダイアログ内で消費させる
	 */
	private final DialogInterface.OnKeyListener mDialogOnKeyListener
				= new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		{
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				switch (event.getKeyCode())
				{
				// Consumes the search key press inside the dialog. Every other key and action
				// returns false.
				case KeyEvent.KEYCODE_SEARCH:
					return true;
				default:
					return false;
				}
			}
			return false;
		}
	};
	
	public interface ICallback {
		/**
		 * If you press "OK" button the method will be called.
		 * @param dialog The Dialog. The button on the dialog was clicked.
		 * @param which The value of the identifier specified.
		 * @param proxyUserName Input user name.
		 * @param proxyPw Input password.
		 */
		void onPositiveButtonClicked(DialogInterface dialog, int which, String proxyUserName, String proxyPw);
		/**
		 * If you press "Finish" button the method will be called.
		 * @param dialog The DialogInterface.
		 * @param which The value of the identifier specified.
		 */
		void onNegativeButtonClicked(DialogInterface dialog, int which);
	}

}
