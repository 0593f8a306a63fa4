/*
 * Shows a one-time guide bubble as its own window on the current activity's window manager.
 * showGuide checks a per-user preference flag, fills the bubble text with the maximum record
 * duration, measures the inflated view and adds it at a fixed offset that depends on orientation,
 * and remove takes it down again. The showing flag links the two calls: remove only calls
 * removeView after show has added the view, and the flag is cleared even if removal throws.
 */
package cn.m4399.operate.video.record.sus;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.video.record.container.RecordSettings;

class BubbleTip {
    private boolean showing;
    private final View arrowView;

    BubbleTip(@NonNull Context context) {
        arrowView = View.inflate(context, ResourceUtils.getLayoutId("m4399_record_sus_bubble_arrow_bg"), null);
    }

    /**
     * Returns true only on the first call for the current user id, and writes false before
     * returning, so every later call for that same user returns false while a different uid starts
     * over with true.
     */
    private static boolean checkFirstEnter() {
        String key = "key_first_enter_pop_" +
                AccountProvider.getInstance().getUser().uid;
        boolean isFirst = Prefs.getBoolean(key, true);
        if (isFirst) {
            Prefs.putBoolean(key, false);
        }
        return isFirst;
    }

    /**
     * UNSPECIFIED on both axes lets the view take its natural content size; the origin is 16 dp by
     * 70 dp in landscape and 50 dp by 50 dp in portrait, and show reads only left and top.
     */
    private Rect measureBounds() {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        arrowView.measure(spec, spec);
        int width = arrowView.getMeasuredWidth();
        int height = arrowView.getMeasuredHeight();

        int left = AppContext.getInstance().getConfig().isLandscape() ? ResourceUtils.dpToPx(16) : ResourceUtils.dpToPx(50);
        int top = ResourceUtils.dpToPx(AppContext.getInstance().getConfig().isLandscape() ? 70 : 50);

        return new Rect(left, top, left + width, top + height);
    }

    void remove() {
        if (showing) {
            WindowManager wm = (WindowManager) AccountProvider.getInstance().getActivity()
                    .getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                try {
                    wm.removeView(arrowView);
                } catch (Exception ignored) {
                }
            }
            showing = false;
        }
    }

    /**
     * show does not check showing itself, so callers remove first; the view has to be added before
     * the landscape padding is applied to it.
     */
    void show(@NonNull Rect bounds) {
        WindowManager.LayoutParams params = WindowParamsFactory.create();
        params.x = bounds.left;
        params.y = bounds.top;
        ((WindowManager) AccountProvider.getInstance().getActivity()
                .getSystemService(Context.WINDOW_SERVICE)).addView(arrowView,
                params);
        // In landscape the right padding grows by 16 dp on top of whatever padding the view
        // already has.
        if (AppContext.getInstance().getConfig().isLandscape()) {
            arrowView.setPadding(arrowView.getPaddingLeft(), arrowView.getPaddingTop(),
                    arrowView.getPaddingRight() + ResourceUtils.dpToPx(16), arrowView.getPaddingBottom());
        }

        showing = true;
    }

    void showGuide() {
        if (checkFirstEnter()) {
            TextView txtTipContent = arrowView.findViewById(
                    ResourceUtils.getViewId("m4399_record_fab_tip_content_click"));
            // 计算气泡提示的位置
            Rect bounds = measureBounds();

            // 点击气泡，移除
            txtTipContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    remove();
                }
            });

            TextView popContent = arrowView.findViewById(
                    ResourceUtils.getViewId("m4399_record_fab_pop_content"));
            popContent.setText(ResourceUtils.getString(
                    ResourceUtils.getStringId("m4399_record_suspension_pop_content"),
                    RecordSettings.getMaxDuration()));

            // Removing first takes off a bubble left from an earlier call, so the same view is not
            // added to the window manager twice.
            remove();
            show(bounds);
        }
    }
}
