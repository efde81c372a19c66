/*
 * Interface for operator pen drawing, with lifecycle calls, a stroke given as press, moves and
 * release in coordinates, and clear to erase everything drawn.
 */
package jp.co.telvezo.ore1.host.widget;

/**
 * オペレータのペン描画です。
 */
public interface IPaintView {
    boolean start();
    boolean stop();
    boolean close();
    boolean press(int x, int y);
    boolean move(int x, int y);
    boolean release(int x, int y);
    boolean clear();
}
