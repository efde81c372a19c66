/*
 * Saves a SessionState as flat keys in a private SharedPreferences file named "sessionState" and
 * reads it back exactly once. put checks its arguments, writes the session fields, operation log
 * and endpoint fields through overloaded editor helpers, then commits them all together. pop loads
 * through get, logs any load failure, clears the whole file either way, and returns the state or
 * null. The operation log is stored as one newline-joined string and split back on load, with
 * empty entries dropped.
 */
package jp.co.telvezo.oru.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import jp.co.telvezo.oru.base.SessionState;
import jp.co.telvezo.oru.webapi.OperatorEndPoint;

/**
 * SessionState 用の SharedPrefrences のヘルパクラスです。
 *
 */
public class Preferences {

  private static final String TAG = "Preferences";

  /**
   * アドレスのキーかつエディタのキーです。ルールに従った文字列を格納します。
   */
  private static final String NAME_ADDRESS = "address";

  /**
   * ポートのキーかつエディタのキーです。ルールに従った数値を格納します。
   */
  private static final String NAME_PORT = "port";

  /**
   * リレーのキーかつエディタのキーです。ルールに従った論理値を格納します。
   */
  private static final String NAME_USES_RELAY = "usesRelay";

  /**
   * セッションIDのキーかつエディタのキーです。ルールに従った文字列を格納します。
   */
  private static final String NAME_SESSION_ID = "sessionId";

  /**
   * アクティブな機能のキーかつエディタのキーです。
   */
  private static final String NAME_ACTIVE_FUNCTION = "activeFunction";

  /**
   * リモートコントロールの受入を永続的に行うことが選択されたことを示す値のキーかつエディタのキーです。
   */
  private static final String NAME_ACCEPTS_REMOTE_CONTROL_PERMANENTLY = "acceptsRemoteControlPermanently";

  /**
   * 操作ログのキーかつエディタのキーです。操作ログで使う文字列を格納します。
   */
  private static final String NAME_OPERATION_LOG = "operationLog";

  /**
   * セッション状態を保存します。
   *
   * @param context
   * @param sessionState -- 保存するセッション状態。
   * @return -- 保存に成功した場合は true。
   * @throws IllegalArgumentException -- context または sessionState に null が指定された場合。
   */
  public static boolean put(Context context, SessionState sessionState) {

    if (context == null) {
      throw new IllegalArgumentException("context must be not null.");
    }
    if (sessionState == null) {
      throw new IllegalArgumentException("ep must be not null.");
    }

    // All writes go to one editor and reach storage only through the single commit below, which
    // returns false if the write fails.
    SharedPreferences pref = getPreferences(context);
    SharedPreferences.Editor editor = pref.edit();
    put(editor, sessionState);
    return editor.commit();
  }

  /**
   * 保存されたセッション状態を破棄し、返却します。
   *
   * @param context
   * @return -- 保存されたセッション状態。保存されていない場合や値が不正な場合は null です。
   * @throws IllegalArgumentException -- context に null が指定された場合。
   * @throws InternalError -- 保存データの破棄に失敗した場合。
   */
  public static SessionState pop(Context context) {

    if (context == null) {
      throw new IllegalArgumentException("context must be not null.");
    }

    // 見つからなくても null を返し、:
    SharedPreferences pref = getPreferences(context);
    // The editor is taken before reading so the stored values can be wiped after get, whether or
    // not get succeeded.
    SharedPreferences.Editor editor = pref.edit();

    SessionState sessionState = null;

    // get throws ClassCastException when a key holds another type and InternalError for a missing
    // or invalid field; each case here leaves sessionState null.
    try {
      sessionState = get(pref);
    } catch (ClassCastException e) {
      Log.d(TAG, e.toString());
    } catch (IllegalArgumentException e) {
      Log.d(TAG, e.toString());
    } catch (InternalError e) {
      Log.d(TAG, e.toString());
    }

    // pop なので破棄する:
    if (!editor.clear().commit()) {
      // This runs after the read, so a state that loaded correctly is not returned if clearing
      // fails.
      throw new InternalError("failed to clear SharedPreferences.");
    }

    // sessionState が null ならそのまま null を返す:
    return sessionState;
  }

  /**
   * セッション状態が保存されている SharedPreferences を取得します。
   *
   * @param context
   * @return
   */
  private static SharedPreferences getPreferences(Context context) {
    // put and pop must use the same file name, or pop would read a file put never wrote.
    return context.getSharedPreferences("sessionState", Context.MODE_PRIVATE);
  }

  private static void put(SharedPreferences.Editor editor, SessionState sessionState) {

    // get reads this back with a default of 0, so a missing key is indistinguishable from function
    // 0.
    editor.putInt(Preferences.NAME_ACTIVE_FUNCTION,
                  sessionState.getActiveFunction());
    // When this key is missing, get defaults it to true.
    editor.putBoolean(Preferences.NAME_ACCEPTS_REMOTE_CONTROL_PERMANENTLY,
                      sessionState.getAcceptesRemoteControlPermanently());
    put(editor, sessionState.getOperationLog());
    put(editor, sessionState.getEndPoint());
  }

  private static void put(SharedPreferences.Editor editor, OperatorEndPoint ep) {

    // Android treats putString with null as remove, so a null address comes back as "" and get
    // rejects the whole state.
    editor.putString(Preferences.NAME_ADDRESS, ep.getAddress());
    // get accepts only 1 through 65535, so a port of 0 stored here makes pop return null.
    editor.putInt(Preferences.NAME_PORT, ep.getPortNumber());
    editor.putBoolean(Preferences.NAME_USES_RELAY, ep.getUsesRelay());
    editor.putString(Preferences.NAME_SESSION_ID, ep.getSessionId());
  }

  private static void put(SharedPreferences.Editor editor, List<String> operationLog) {

    // An empty log removes the key. get then reads null, and splitOperationLog turns that into an
    // empty list.
    if (operationLog.size() > 0) {
      editor.putString(Preferences.NAME_OPERATION_LOG,
                       concatenateOperationLog(operationLog));
    } else {
      editor.remove(Preferences.NAME_OPERATION_LOG);
    }
  }

  /**
   * 保存データからセッション状態をロードします。
   *
   * @param pref
   * @return -- ロードしたセッション状態。
   * @throws ClassCastException -- プリファレンスの値が不正な型の場合。
   * @throws IllegalArgumentException
   * @throws InternalError -- プリファレンスの値が存在しない、または不正な場合。
   */
  public static SessionState get(SharedPreferences pref)
      throws ClassCastException, IllegalArgumentException, InternalError {

    // The "" default makes a missing key and a stored empty string fail the same way.
    String address = pref.getString(Preferences.NAME_ADDRESS, "");
    if (address.equals("")) {
      throw new InternalError(String.format("%s is bad format.",
                                            Preferences.NAME_ADDRESS));
    }
    int port = pref.getInt(Preferences.NAME_PORT, 0);
    // Example: a missing port reads as 0 and throws, 65536 throws, 443 passes.
    if ((port <= 0) || (65536 <= port)) {
      throw new InternalError(String.format("%s is bad format.",
                                            Preferences.NAME_PORT));
    }
    // usesRelay is not validated; a missing key reads as false.
    boolean usesRelay = pref.getBoolean(Preferences.NAME_USES_RELAY, false);
    String sessionId = pref.getString(Preferences.NAME_SESSION_ID, "");
    if (sessionId.equals("")) {
      throw new InternalError(String.format("%s is bad format.",
                                            Preferences.NAME_SESSION_ID));
    }
    int activeFunc =
        pref.getInt(Preferences.NAME_ACTIVE_FUNCTION, 0);
    boolean acceptsRemoteControlPermanently =
        pref.getBoolean(Preferences.NAME_ACCEPTS_REMOTE_CONTROL_PERMANENTLY, true);

    // 操作ログは空の場合保存されないため、存在しないことがあります:
    String concatedOperationLog = pref.getString(Preferences.NAME_OPERATION_LOG, null);

    // A missing log key arrives as null and becomes an empty list.
    return new SessionState(new OperatorEndPoint(address, port, usesRelay, sessionId),
                            activeFunc,
                            acceptsRemoteControlPermanently,
                            splitOperationLog(concatedOperationLog));
  }

  /**
   * 操作ログの各要素を改行区切りで連結します。
   *
   * SharedPrefrences は List<String> をそのまま格納できないため、一つの文字列として保持します。
   * 戻り値は順序を保ったまま連結された文字列です。空の List を許容しています。
   *
   * @param value -- 操作ログ。
   * @return -- 連結された操作ログ。
   */
  private static String concatenateOperationLog(List<String> value) {
    StringBuilder sb = new StringBuilder();
    for (String log : value) {
      // The separator goes in only once the builder is non-empty, so ["", "b"] gives "b", with no
      // leading newline.
      if (sb.length() > 0) {
        sb.append("\n");
      }
      sb.append(log);
    }
    return sb.toString();
  }

  /**
   * 連結された操作ログを各要素に分解します。
   *
   * 戻り値は順序を保ったまま分解された各要素です。null の場合は空の List を返します。
   *
   * @param value -- 連結された操作ログ。
   * @return -- 分解された操作ログ。
   */
  private static List<String> splitOperationLog(String value) {
    // A new mutable list is returned each time, so callers may change it without touching stored
    // data.
    LinkedList<String> operationLog = new LinkedList<String>();
    if (value != null) {

      // Example: "a\n\nb" splits into ["a", "", "b"] and the loop keeps ["a", "b"]; String.split
      // already drops trailing empty strings.
      String[] splittedOperationLog = value.split("\n");

      // 空の要素は除外します:
      for (String log : splittedOperationLog) {
        if (log.length() > 0) { // 空文字列では無い場合のみ
          operationLog.add(log);
        }
      }
    }

    return operationLog;
  }
}
