/*
 * Turns a millisecond span into whole seconds and reads it back as total hours, minute of the hour
 * and second of the minute.
 */
package jp.co.telvezo.oru.util;

/**
 * 経過時間を時・分・秒に分けて保持するクラスです。
 */
public class Duration {

  private long mTotalSeconds = 0;

  /**
   * 経過時間を設定します。
   *
   * @param millis 経過時間(ミリ秒)。負の値は 0 とみなします。
   */
  public void update(long millis) {
    // Fractions of a second are dropped, so for example 3,725,999 ms gives 3725 s, read as 1 h 2
    // min 5 s.
    mTotalSeconds = Math.max(0, millis) / 1000;
  }

  public long getTotalHours() {
    return mTotalSeconds / 3600;
  }

  public long getMinutes() {
    return (mTotalSeconds / 60) % 60;
  }

  public long getSeconds() {
    return mTotalSeconds % 60;
  }
}
