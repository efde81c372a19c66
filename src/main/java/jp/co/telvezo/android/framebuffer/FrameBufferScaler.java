/*
 * Picks a percentage scale for the shared screen so that its long side fits within
 * REASONABLE_LONG_SIDE pixels, using the display's real size.
 */
package jp.co.telvezo.android.framebuffer;

import android.graphics.Point;
import android.view.WindowManager;

/**
 * 画面の解像度から、デスクトップ共有で送るのに妥当な縮小率を求めます。
 */
public class FrameBufferScaler {

    /** 縮小後の長辺の上限(ピクセル)。 */
    private static final int REASONABLE_LONG_SIDE = 1024;

    /**
     * @return 百分率の倍率。長辺が上限以下なら 100、超えるなら上限に収まる最大の倍率。
     */
    public static float getScaledReasonableScale(WindowManager wm) {
        Point size = new Point();
        // getRealSize gives the full physical resolution, including areas such as system bars that
        // the plain display size can leave out.
        wm.getDefaultDisplay().getRealSize(size);
        final int longSide = Math.max(size.x, size.y);
        if (longSide <= REASONABLE_LONG_SIDE) {
            return 100;
        }
        // Rounding down keeps the scaled long side at or under the limit: a 1920x1080 screen gives
        // 100 * 1024 / 1920 = 53.33, floored to 53, and 1920 * 0.53 = 1017.6 pixels.
        return (float)Math.floor(100.0 * REASONABLE_LONG_SIDE / longSide);
    }
}
