/*
 * Wraps a content view in a vertical layout, adds two hidden TextViews below it for an action and
 * a close item, and puts the layout in a wrap-content PopupWindow. setContentView must run first,
 * because the other setters and show use the views and window it creates. show places the window
 * at the top centre of the activity's decor view, moved down by the vertical offset. After
 * destroy, only dismiss may still be called.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A floating bubble: a content view with an optional action and close item, in a PopupWindow
 * made when the content is set.
 */
public class BubbleView {
    private PopupWindow window;
    private TextView action;
    private TextView close;
    /**
     * Vertical offset in pixels, passed as the y of showAtLocation; it is 0 until set.
     */
    private int offset;

    public static BubbleView create() {
        return new BubbleView();
    }

    public void setContentView(View content) {
        LinearLayout layout = new LinearLayout(content.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(content);
        action = new TextView(content.getContext());
        action.setVisibility(View.GONE);
        layout.addView(action);
        close = new TextView(content.getContext());
        close.setVisibility(View.GONE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping close only dismisses the window; no other callback is made.
                dismiss();
            }
        });
        layout.addView(close);
        window = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A close item with text; icon is a drawable resource shown left of it, 0 for none.
     */
    public void setCloseButton(String text, int icon) {
        close.setText(text);
        // An icon of 0 passes no drawable, and the item is shown even when the text is empty.
        close.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        close.setVisibility(View.VISIBLE);
    }

    public void setAction(CharSequence text, View.OnClickListener listener) {
        action.setText(text);
        action.setOnClickListener(listener);
        action.setVisibility(View.VISIBLE);
    }

    public void setWidth(int width) {
        window.setWidth(width);
    }

    /** The distance of the bubble below the top of the game's window. */
    public void setVerticalOffset(int offset) {
        this.offset = offset;
    }

    public void show(Activity activity) {
        window.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, offset);
    }

    public void setCancelable(boolean cancelable) {
        // Only outside touchability changes; focus and background are left as they are.
        window.setOutsideTouchable(cancelable);
    }

    public void dismiss() {
        // The null check makes dismiss a no-op after destroy or before setContentView.
        if (window != null) {
            window.dismiss();
        }
    }

    /**
     * Dismisses and lets go of the views.
     */
    public void destroy() {
        dismiss();
        window = null;
    }
}
