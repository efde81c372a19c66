/*
 * Builds and shows a settings dialog where the user picks automatic or manual proxy detection and,
 * for manual mode, types a host and port. show() inflates the layout, looks up the two edit
 * fields, fills them from the stored AppPreferences and attaches a spinner listener and text
 * watchers. Those listeners keep mProxyAutomatic current and enable or disable OK through
 * ProxyProperties' host and port checks. OK packs the current mode, host and port into a new
 * AppPreferences for the callback without touching the stored one. Listeners reach mAlertDialog,
 * so they must not run before show() has created it.
 */
package jp.co.telvezo.orurcmf.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.orurcmf.AppPreferences;
import jp.co.telvezo.orurcmf.R;

/**
 * 環境設定ダイアログ
 */
public class PreferencesDialog {
	private static final String TAG = PreferencesDialog.class.getName();
	private final AppPreferences mPreferences; // 環境設定情報
	private final Activity mActivity;
	/**
	 * Stays null unless setCallback is called; both button handlers check it, and the dialog still
	 * closes without it.
	 */
	private ICallback mCallback = null;	
	private View mDialogView = null; // ダイアログのView
	private EditText mProxyHostEdit = null;
	private EditText mProxyPortEdit = null;
	/**
	 * Read once from resources here; getIntegerSafety cuts the port text to this many characters
	 * before parsing.
	 */
	private final int mMaxLengthPreferencesProxyPortEdit; // フィールド変数 プロキシポート値入力フィールドの最大文字数
	/**
	 * Null until show() creates the dialog; setPositiveButtonEnabled dereferences it without a
	 * check.
	 */
	private AlertDialog mAlertDialog = null;
	/**
	 * Current detection mode as the OK handler sees it, updated by initProxyPreferenceViews and
	 * the spinner listener.
	 */
	private boolean mProxyAutomatic = true;
	
	/**
	 * コンストラクター 
	 * @param activity The Activity. Must not null.
	 * @param preferences AppPreferences preferences.
	 */
	public PreferencesDialog(Activity activity, AppPreferences preferences) {
		if (activity == null) {
			throw new NullPointerException("context must be not null.");
		}
		if (preferences == null) {
			throw new NullPointerException("preferences must be not null.");
		}
		mActivity = activity;
		mPreferences = preferences;
		mMaxLengthPreferencesProxyPortEdit =
				mActivity.getResources().getInteger(R.integer.max_length_preferences_proxy_port_edit);
	}
	
	public void setCallback(ICallback callback) {
		mCallback = callback;
	}
	
	/**
	 * ダイアログを表示します。
	 */
	@SuppressLint("InflateParams") // アラートダイアログをつくる。
	public void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.preferences);
        
		// ダイアログに表示するビューを取得します。
    	LayoutInflater inflater = mActivity.getLayoutInflater();
    	mDialogView = inflater.inflate(R.layout.preferences, null);
    	// Throws before any dialog exists if the layout lacks either edit field, since the other
    	// setup steps use both fields unchecked.
    	findViews();
    	initProxyPreferenceViews();
        
        builder.setView(mDialogView);
        setButtonLisners(builder);
        builder.setOnKeyListener(mDialogOnKeyListener);
        
        mAlertDialog = builder.create();
        // AlertDialog buttons exist only once the dialog is shown, so OK can be toggled only after
        // this call.
        mAlertDialog.show();
	}
	
	private void findViews() {
		mProxyHostEdit =
				(EditText) mDialogView.findViewById(R.id.preferences_proxy_host_edit);
		mProxyPortEdit =
				(EditText) mDialogView.findViewById(R.id.preferences_proxy_port_edit);
		if(mProxyHostEdit == null) {
			throw new NullPointerException(
					String.format("The view ID(%d) is not exitst.", R.id.preferences_proxy_host_edit));
		}
		if(mProxyPortEdit == null) {
			throw new NullPointerException(
					String.format("The view ID(%d) is not exitst.", R.id.preferences_proxy_port_edit));
		}
	}
	
	/**
	 * 環境設定情報に応じたテキストボックスのテキスト(プロキシホスト値、プロキシポート値）をセットします。
	 */
	private void initProxyPreferenceViews() {
		// 環境設定情報に応じたテキストボックスのテキスト(プロキシホスト値、プロキシポート値）をセットします。
		if (mPreferences.automaticProxySetting) { // プロキシ　検出方法（自動設定 or マニュアル）
			setProxyEditsEnabled(false);
            mProxyAutomatic = true;
		} else {
			setProxyEditsEnabled(true);
			mProxyAutomatic = false;
			// Texts are set before the watchers are attached in setProxyEditsListener, so these
			// calls cannot reach setPositiveButtonEnabled while mAlertDialog is still null; in
			// automatic mode the fields stay empty.
			mProxyHostEdit.setText(mPreferences.proxyHost);
			// The stored port is written in decimal, for example 8080 becomes "8080".
			mProxyPortEdit.setText(Integer.toString(mPreferences.proxyPort));			
		}
		setProxyDetectionMethodSpiner();
		setProxyEditsListener();
	}

	/**
	 * プロキシ ビューの有効、無効を一括して設定します。
	 * @param enabled 有効なる場合、true.
	 */
	private void setProxyEditsEnabled(boolean enabled) {
		mProxyHostEdit.setEnabled(enabled);
		mProxyPortEdit.setEnabled(enabled);
	}
	
	/**
	 * プロキシホスト値入力テキストボックス、
	 * プロキシポート値入力フィールドのテキスト変更のイベントリスナーを設定します。
	 */
	private void setProxyEditsListener() {
		// Each field gets its own watcher, but every watcher reads both fields, so editing either
		// one revalidates the whole host and port pair.
		mProxyHostEdit.addTextChangedListener(new MyTextWatcher());
		mProxyPortEdit.addTextChangedListener(new MyTextWatcher());
	}
	
	/**
	 * If true, the "OK" (Positive) button is active.
	 * @param enabled True, then active.
	 */
	private void setPositiveButtonEnabled(boolean enabled) {
		mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
	}
	
	private void setProxyDetectionMethodSpiner() {
		Spinner spinner = (Spinner) mDialogView.findViewById(R.id.preferences_proxy_detection_method_spiner);
        final int[] itemIds = {
                R.string.preferences_proxy_automation,
                R.string.preferences_proxy_manual
        };

        // Entries stay in the same order as itemIds, so a spinner position indexes straight into
        // itemIds to learn which mode was picked.
        String[] itemStr = new String[2];
        itemStr[0] = mActivity.getString(itemIds[0]);
        itemStr[1] = mActivity.getString(itemIds[1]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, itemStr);
        spinner.setAdapter(adapter);
        
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Swallows the first selection event the spinner fires once laid out and uses it to
            // select the stored mode instead.
            private boolean mBlockEvent = true; // イベント発動不要フラグ
            
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (mBlockEvent) { // 最初に自動的に発動されたイベント時
					mBlockEvent = false;
					// Position 0 is automatic and 1 is manual; the new selection can fire this
					// listener again, now unblocked, which runs the matching branch below.
					spinner.setSelection(mPreferences.automaticProxySetting ? 0 : 1);
				} else if (itemIds[position] == R.string.preferences_proxy_automation) { // 自動設定
					setProxyEditsEnabled(false);
					// Each setText fires the text watchers, which may disable OK for the empty
					// values, so OK is enabled only after both fields are cleared.
					mProxyHostEdit.setText("");
					mProxyPortEdit.setText("");
					setPositiveButtonEnabled(true);
					mProxyAutomatic = true;
				} else if(itemIds[position] == R.string.preferences_proxy_manual) { // マニュアル
					setProxyEditsEnabled(true);
					// Switching to manual keeps any typed text and sets OK from it at once. Empty
					// fields give "" and -1.
					setPositiveButtonAutomatically(getStringSafety(mProxyHostEdit), getIntegerSafety(mProxyPortEdit));
					mProxyAutomatic = false;
				} else {
					Log.e(TAG, "Unexpected item." + view.toString());
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
        });
	}
	
	/**
	 * Set the events of the buttons.
	 * @param builder The builder of the dialog.
	 */
	private void setButtonLisners(AlertDialog.Builder builder) {
		builder.setPositiveButton(
				R.string.ok, new DialogInterface.OnClickListener() { // OK
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(mCallback != null) {
					String host = getStringSafety(mProxyHostEdit);
					int port = getIntegerSafety(mProxyPortEdit);
					// In automatic mode the fields are empty, so the result carries "" and -1
					// alongside the automatic flag.
					AppPreferences p = new AppPreferences(mProxyAutomatic, host, port);
					mCallback.onPositiveButtonClicked(dialog, which, p);
				}
			}
		});

        builder.setNegativeButton(
        		R.string.cancel, new DialogInterface.OnClickListener() { // Cancel
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(mCallback != null) {					
					mCallback.onNegativeButtonClicked(dialog, which);
				}
			}
		});
	}
	
	/**
	 * TextViewからテキストを取得します。(セキュリティー対応済み）
	 * @param textView 値を取得するTextView
	 */
	private String getStringSafety(TextView textView) {
		// Empty text yields "", never null, so callers can pass the result on without a check.
		String str = textView.getText().toString();
		if(str == null) {
			str = "";
		}
		return str;
	}

	/**
	 * TextViewからテキストを取得し、整数(int)に変換します。(セキュリティー対応済み）
	 * @param textView 値を取得するTextView
	 */
	private int getIntegerSafety(TextView textView) {
		// Stays -1 when the text is empty or does not parse, for example "abc" or "-".
		int value = -1;
		String str = getStringSafety(textView);
		
		// セキュリティー対策（長すぎる場合は、値を切り捨てる）
		if (str.length() > mMaxLengthPreferencesProxyPortEdit) {
			// If the limit were 5, "123456" would become "12345" and parse as 12345. Cutting the
			// text also stops a long string of digits from overflowing int.
			str = str.substring(0, mMaxLengthPreferencesProxyPortEdit);
		}
		
		if (TextUtils.isEmpty(str) == false) {
			try {
				value = Integer.valueOf(str);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				// 無視する。
			}
		}		
		return value;
	}
	
	/**
	 * プロキシホスト値とプロキシポート値が変更された場合、その値をもとに、
	 * OKボタンを自動的に有効、もしくは無効にします。
	 * @param proxyHost プロキシホスト値
	 * @param proxyPort プロキシポート値
	 */
	private void setPositiveButtonAutomatically(String proxyHost, int proxyPort) {
		// OK is enabled only when both checks pass. Any other pair, including the -1 that
		// getIntegerSafety returns, gets whatever result isValidPort gives for it.
		if (ProxyProperties.isValidHost(proxyHost) &&
				ProxyProperties.isValidPort(proxyPort)) {
            setPositiveButtonEnabled(true);
		} else {
            setPositiveButtonEnabled(false);
        }
	}
	
	/**
	 * EditText（プロキシホスト、ポート）専用のテキスト監視
	 */
	private class MyTextWatcher implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// 何もせず
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// 何もせず
		}

		/**
		 * Runs after every edit in either field and rechecks both current values.
		 */
		@Override
		public void afterTextChanged(Editable s) {
			// OKボタンを自動的に有効、もしくは無効にします。
			setPositiveButtonAutomatically(getStringSafety(mProxyHostEdit), getIntegerSafety(mProxyPortEdit));
		}
	}
	
	/**
	 * 検索キーのイベントをダイアログ内で消費させる（基点アプリへは伝送されないようにする)
	 */
	private final DialogInterface.OnKeyListener mDialogOnKeyListener
				= new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		{
			// Only the key-down of the search key is consumed. Its key-up and every other key
			// return false, so normal handling, such as back closing the dialog, still happens.
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				switch (event.getKeyCode())
				{
				case KeyEvent.KEYCODE_SEARCH:
					return true;
				default:
					return false;
				}
			}
			return false;
		}
	};

	/**
	 * 本ダイアログのインタフェース
	 */
	public interface ICallback {
		/**
		 * If you press "OK" button the method will be called.
		 * @param dialog The Dialog. The button on the dialog was clicked.
		 * @param which The value of the identifier specified.
		 * @param preferences Input value.
		 */
		void onPositiveButtonClicked(DialogInterface dialog, int which, AppPreferences preferences);
		/**
		 * If you press "Cancel" button the method will be called.
		 * @param dialog The DialogInterface.
		 * @param which The value of the identifier specified.
		 */
		void onNegativeButtonClicked(DialogInterface dialog, int which);
	}

}
