/*
 * A floating view added straight to the window manager, which TouchHandler drives through the
 * DragHost methods. It keeps its own position mirrored into the layout params, pushes changes with
 * updateViewLayout only while attached, and passes a tap to handleClick, whose result code and
 * message go to the Listener. attach and detach both check the attached flag, so the view is added
 * or removed at most once per cycle, and attach always starts a fling that settles the window
 * against a side.
 */
package cn.m4399.operate.video.record.sus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.support.ScreenUtils;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;

@SuppressLint("ViewConstructor")
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class SuspensionWindow extends SuspensionView implements DragHost {
    private final WindowManager windowManager;
    private final TouchHandler touchHandler;
    private final WindowManager.LayoutParams params;

    private boolean attached;
    private Listener listener;

    private int lastX;
    private int lastY;
    private int positionX;
    private int positionY;

    private int screenWidth;
    private int screenHeight;

    /**
     * Without a window manager the constructor returns early, leaving the screen size at zero and
     * calling neither expand nor shrink.
     */
    SuspensionWindow(Context context, SuspensionOptions options, boolean isFullDisplay) {
        super(context, options, isFullDisplay);
        this.touchHandler = new TouchHandler(this);
        this.params = WindowParamsFactory.create();

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return;
        }

        Pair<Integer, Integer> window = ScreenUtils.getScreenSize(context);
        screenWidth = window.first;
        screenHeight = window.second;

        if (isFullDisplay) {
            expand();
        } else {
            shrink();
        }
    }

    /**
     * y is clamped to [0, screenHeight - height] for both positionY and params. Example: screen
     * 2000, height 200, y 1900 gives params.y and positionY 1800.
     */
    private void moveTo(int x, int y) {
        // x is never clamped; only y is held on screen.
        params.x = (positionX = x);
        params.y = (positionY = y);

        if (positionY < 0) {
            positionY = 0;
        } else if (positionY > screenHeight - getHeight()) {
            positionY = screenHeight - getHeight();
        }
        params.y = positionY;
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    @Override
    public int getPositionX() {
        return positionX;
    }

    @Override
    public int getPositionY() {
        return positionY;
    }

    /**
     * Nothing moves until attach. lastX and lastY hold the last values sent, so updateViewLayout
     * runs only on a real change, such as a drag with dx 0 that is already clamped at the bottom
     * edge, which sends nothing; window manager exceptions are printed and swallowed.
     */
    @Override
    public void moveBy(int dx, int dy) {
        if (!attached) {
            return;
        }

        moveTo(positionX + dx, positionY + dy);

        if (lastX != params.x || lastY != params.y) {
            lastX = params.x;
            lastY = params.y;
            try {
                windowManager.updateViewLayout(this, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * offsetX is the tap position inside the window as computed by TouchHandler; with no listener,
     * such as after detach, the result is dropped.
     */
    @Override
    public void dock(int offsetX) {
        handleClick(offsetX, new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (listener != null) {
                    listener.onAction(result.getCode(), result.getMessage());
                }
            }
        });
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // 触摸时需要隐藏界面引导
        listener.onTouch();
        // Every event reaches the listener before drag handling, so the guide bubble is removed on
        // the first touch.
        return touchHandler.handleTouch(event);
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * fling runs even when already attached, so calling attach again re-settles the position.
     */
    void attach() {
        if (!attached) {
            attached = true;
            windowManager.addView(this, params);
        }
        touchHandler.fling();
    }

    void detach() {
        if (attached) {
            // The fling stops first so the scroll runnable no longer moves a view that is being
            // removed; removal errors are printed.
            touchHandler.stopFling();
            attached = false;
            try {
                windowManager.removeViewImmediate(this);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    boolean isAttached() {
        return attached;
    }

    public interface Listener {
        void onTouch();

        void onAction(int cmd, String msg);
    }
}
