package jp.co.telvezo.oru.webapi;

import java.io.Serializable;

/**
 * “リモートオペレーター” のエンドポイントを示します。
 *
 * 一度初期化されると、値の取得しか出来ません。すべてのメンバは変更されません。
 */
public class OperatorEndPoint implements Serializable {
  /**
   * This number ties stored serialized forms to the current fields, so changing the fields without
   * updating it affects reading previously stored instances.
   */
  private static final long serialVersionUID = 1L;

  /**
   * “リモートオペレーター” のリモートアドレスです。
   */
  private String mAddress;

  /**
   * “リモートオペレーター” のリモートポートです。
   */
  private int mPortNumber;

  /**
   * リレーを使う場合は true です。
   */
  private boolean mUsesRelay;

  /**
   * リレーのセッションIDです。
   */
  private String mSessionId;

  /**
   * 指定された値で初期化します。
   *
   * @param address -- “リモートオペレーター” のリモートアドレス。
   * @param port -- “リモートオペレーター” のリモートポート。
   * @param usesRelay -- リレーを使う場合は true。
   * @param sessionId -- リレーのセッションID。
   */
  public OperatorEndPoint(String address, int port, boolean usesRelay, String sessionId) {

    // There is no validation here. Preferences.get rejects an empty address or session id, and
    // ports outside 1 to 65535, before building one.
    mAddress = address;
    mPortNumber = port;
    mUsesRelay = usesRelay;
    mSessionId = sessionId;
  }

  /**
   * “リモートオペレーター” のリモートアドレスを返します。
   */
  public String getAddress() {

    return mAddress;
  }

  /**
   * “リモートオペレーター” のリモートポートを返します。
   */
  public int getPortNumber() {

    return mPortNumber;
  }

  /**
   * リレーを使う場合のみ true を返します。
   */
  public boolean getUsesRelay() {

    return mUsesRelay;
  }

  /**
   * リレーを使う場合のセッションIDを返します。
   */
  public String getSessionId() {

    return mSessionId;
  }
}
