/*
 * Interface for the operator's cursor overlay. In FloatingCursorView, start and stop return false
 * when the view is already in that state, and move returns false while the view is stopped.
 */
package jp.co.telvezo.ore1.host.widget;

/**
 * オペレータのカーソル表示です。
 */
public interface IInputView {
    boolean start();
    boolean stop();
    boolean close();
    boolean move(int x, int y);
}
