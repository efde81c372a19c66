/*
 * Immutable value that travels between screens as one Serializable Intent extra: IntentFactory
 * packs it from the three reserve values, and the resolve screen reads it back under the same key.
 */
package jp.co.telvezo.oru.webapi;

import java.io.Serializable;

/**
 * /client/reserve の結果です。すべてのメンバは変更されません。
 */
public class ReserveResult implements Serializable {

  /**
   * Fixed, so a serialized copy reads back only while the field layout stays as it is.
   */
  private static final long serialVersionUID = 1L;

  /** /client/resolve, /client/cancel に渡すクッキー。 */
  public final String cookie;

  /** 受付番号。 */
  public final String receiptNumber;

  /** 待ち受け画面の HTML。無い場合は null。 */
  public final String htmlContent;

  public ReserveResult(String cookie, String receiptNumber, String htmlContent) {
    this.cookie = cookie;
    this.receiptNumber = receiptNumber;
    this.htmlContent = htmlContent;
  }
}
