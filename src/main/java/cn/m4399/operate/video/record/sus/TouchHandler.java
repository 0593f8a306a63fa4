/*
 * Turns raw touch events on the floating window into drags, taps and side-snapping flings. A
 * gesture begins at ACTION_DOWN, which stops any running fling and resets the state; moves past
 * the system touch slop shift the window by the finger delta, and ACTION_UP either reports a tap
 * through dock or starts a fling. ScrollRunnable animates the fling with a Scroller, posting
 * itself on the host until the scroller finishes and moving the host each frame by the change in
 * the scroller position.
 */
package cn.m4399.operate.video.record.sus;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.AndroidVersion;
import cn.m4399.operate.support.ResourceUtils;

/**
 * 接收拖动事件，并根据拖动规则进行拖动。
 */
class TouchHandler {
    private final DragHost host;
    private final ScrollRunnable scrollRunnable;

    private int downX; // ACTION_DOWN 时，手指所在位置
    private int downY;
    private int lastRawX; // 最后一次移动时，手指所在位置
    private int lastRawY;
    private long downTime; // 按下时的时间
    private boolean clicked;
    private boolean longPressed; // 是否长按
    private boolean dragged;

    /**
     * Static, so it is shared by all instances and overwritten by each constructor with the host
     * context's scaled touch slop.
     */
    private static int touchSlop; // 拖动最小距离，将触发状态判为移动，而非点击

    TouchHandler(DragHost host) {
        this.host = host;
        this.scrollRunnable = new ScrollRunnable(host);

        touchSlop = ViewConfiguration.get(host.getContext()).getScaledTouchSlop();
    }

    /**
     * The right limit lets half the window pass the edge; for example, screen 1080 and width 200
     * allow x up to 1080 - 200 + 100 = 980, while y must stay between 0 and screenHeight - height.
     */
    private boolean isOutOfBounds() {
        int winX = host.getPositionX();
        int winY = host.getPositionY();
        return winX < 0
                || winX > host.getScreenWidth() - host.getWidth() + host.getWidth() / 2
                || winY < 0 || winY > host.getScreenHeight() - host.getHeight();
    }

    /**
     * 处理 SuspensionView 上的 touch 事件，响应拖动
     *
     * @param event Touch 事件
     * @return 返回 true 拦截事件，否则消费事件
     */
    boolean handleTouch(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            scrollRunnable.stopScroll();

            downX = lastRawX = (int) event.getRawX();
            downY = lastRawY = (int) event.getRawY();

            // clicked is cleared on every down, so a new gesture is processed again after a tap.
            clicked = false;
            downTime = System.currentTimeMillis();
            longPressed = false;
            dragged = false;
        }

        // 如果点击事件没结束，拦截 MOVE 和 UP 事件
        if (clicked) {
            // After a tap the rest of the gesture is swallowed until the next down.
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Only a MOVE event more than 500 ms after down sets longPressed; a finger held still
            // with no move events still counts as a tap on up.
            if (System.currentTimeMillis() - downTime > 500) {
                longPressed = true;
            }

            int rawX = (int) event.getRawX();
            int rawY = (int) event.getRawY();
            int dx = rawX - lastRawX;
            int dy = rawY - lastRawY;
            lastRawX = rawX;
            lastRawY = rawY;
            // Slop is measured from the down point, but lastRaw is updated on every move, so
            // motion inside the slop radius is dropped and only the deltas after crossing it move
            // the window; moves are also refused while the window is out of bounds.
            boolean isStartMove = Math.max(Math.abs(rawX - downX), Math.abs(rawY - downY)) > touchSlop;
            if (isStartMove && !isOutOfBounds()) {
                host.moveBy(dx, dy);
                dragged = true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!longPressed && !dragged) {
                // 浮窗没有移动切没有长按，则判定为点击!
                int dockSideOffset = !AppContext.getInstance().getConfig().isLandscape() &&
                        !AppContext.getInstance().getConfig().isFullScreen() && ActivityUtils.hasCutout() ?
                        ActivityUtils.getCutoutHeight(host.getContext()) : 0;
                // For Samsung to adjust the offset
                dockSideOffset = "SM-G8870".equals(AndroidVersion.model) ? dockSideOffset << 1 : dockSideOffset;
                // The tap x inside the window: downX 300, window x 250 and offset 0 give 50.
                host.dock(downX - host.getPositionX() - dockSideOffset);
                clicked = true;
            } else {
                // Fling or return back.
                fling();
            }
        }
        // Always true, so the host consumes every event.
        return true;
    }

    void fling() {
        scrollRunnable.start();
    }

    void stopFling() {
        scrollRunnable.cancel();
    }

    private static class ScrollRunnable implements Runnable {
        private final Scroller scroller;
        private final DragHost host;

        private int lastX;
        private int lastY;
        private boolean running;

        ScrollRunnable(DragHost host) {
            scroller = new Scroller(host.getContext(), new AccelerateDecelerateInterpolator());
            this.host = host;
        }

        /**
         * lastX starts at 0, so the first step adds the scroller's start x, and lastY at the start y,
         * so y stays. A left fling ends at x = margin, a right fling at screenWidth - width. Duration
         * example: 400 px gives 400/800*250 = 125 ms. Distances under 320 px get the
         * 100 ms floor.
         */
        void start() {
            // The position is read before stopScroll; the running flag is set here and cleared
            // only by cancel.
            int x = host.getPositionX();
            if (!running) {
                running = true;
            }
            stopScroll();

            int y = AppContext.getInstance().getConfig().isLandscape() ? ResourceUtils.dpToPx(41) : ResourceUtils.dpToPx(21);
            int margin = AppContext.getInstance().getConfig().isLandscape() ? ResourceUtils.dpToPx(12) :  ResourceUtils.dpToPx(46);

            // Windows whose x is left of the screen's middle snap left, all others snap right.
            if (x < host.getScreenWidth() / 2) { // left
                scroller.startScroll(margin, y, -x, 0,
                        Math.max((int) (Math.abs(x) * 1.f / 800 * 250), 100));
            } else {
                // For screen 1080, width 200 and x 700, dx is 180 and the duration is max(56, 100)
                // = 100 ms.
                int dx = host.getScreenWidth() - host.getWidth() - x;
                scroller.startScroll(0, y, dx, 0, Math.max((int) (Math.abs(dx) * 1.f / 800 * 250), 100));
            }
            host.post(this);

            // run executes later from the queue, so it sees these values on its first step.
            lastX = 0;
            lastY = y;
        }

        void stopScroll() {
            // forceFinished makes computeScrollOffset return false, and removeCallbacks drops any
            // frame already queued.
            scroller.forceFinished(true);
            host.removeCallbacks(this);
        }

        void cancel() {
            stopScroll();
            running = false;
        }

        @Override
        public void run() {
            // Each frame moves the host by the scroller's change since the last frame and reposts
            // itself; moveBy does nothing until the host is attached.
            if (scroller.computeScrollOffset()) {
                int x = scroller.getCurrX();
                int y = scroller.getCurrY();

                host.moveBy(x - lastX, y - lastY);

                host.post(this);

                lastX = x;
                lastY = y;
            } else {
                // Once the scroller is done, the frame is not reposted.
                host.removeCallbacks(this);
            }
        }
    }
}
