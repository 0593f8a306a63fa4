/*
 * Gives the dragging code a view through an interface. post and removeCallbacks schedule work on
 * the view, getPositionX/Y and moveBy read and shift its window position by a delta, and
 * getScreenWidth/Height give the screen size to measure against.
 */
package cn.m4399.operate.video.record.sus;

import android.content.Context;

/**
 * The view TouchHandler drags: its View members plus the window position and screen size.
 */
interface DragHost {
    Context getContext();

    int getWidth();

    int getHeight();

    boolean post(Runnable action);

    boolean removeCallbacks(Runnable action);

    int getScreenWidth();

    int getScreenHeight();

    int getPositionX();

    int getPositionY();

    void moveBy(int dx, int dy);

    /**
     * A click at offsetX inside the view.
     */
    void dock(int offsetX);
}
