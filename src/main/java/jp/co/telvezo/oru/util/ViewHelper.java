package jp.co.telvezo.oru.util;

import android.content.res.Resources;
import android.view.View;

/**
 * View#findViewById の結果チェックを簡略化するためのヘルパクラスです。
 *
 */
public class ViewHelper {

  /**
   * id を元に View を取得します。見つからない場合は例外を送出します。
   *
   * @param rootView
   * @param id
   * @return
   * @throws Resources.NotFoundException 指定された id を対象となる View が内側に含んでいない場合。
   */
  public static View findViewByIdWithThrow(View rootView, int id) {

    View view = rootView.findViewById(id);
    if (view == null) {
      // The id is printed in decimal and hex; for example, 255 gives
      // "findViewById(255(0x000000ff)) not found."
      throw new Resources.NotFoundException(String.format("findViewById(%d(0x%08x)) not found.", id, id));
    }
    return view;
  }
}
