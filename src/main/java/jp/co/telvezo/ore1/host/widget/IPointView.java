/*
 * Interface for the operator's pointer mark. show places a chosen form at a position, move shifts
 * the shown mark, and hide removes it, within start and stop.
 */
package jp.co.telvezo.ore1.host.widget;

/**
 * オペレータのポイント表示です。form は表示する形の番号です。
 */
public interface IPointView {
    boolean start();
    boolean stop();
    boolean show(int form, int x, int y);
    boolean hide();
    boolean move(int x, int y);
}
