/*
 * Chains setup calls on a navigation bar found under root; each setter looks its view up in root
 * and returns this. setRightButtons inflates the right items into the right container before
 * looking up each button, so the button ids are looked up after the inflated items are already
 * under root.
 */
package cn.m4399.operate.support.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.R;

/**
 * Fills the navigation bar inside root: its title (m4399_navigation_title), back item
 * (m4399_nav_return) and right items, inflated into m4399_navigation_right.
 */
public class ToolbarBuilder {
    private final View root;

    public ToolbarBuilder(View root) {
        this.root = root;
    }

    public ToolbarBuilder setTitle(int titleRes) {
        ((TextView) root.findViewById(R.id.m4399_navigation_title)).setText(titleRes);
        return this;
    }

    public ToolbarBuilder setOnBackListener(View.OnClickListener listener) {
        root.findViewById(R.id.m4399_nav_return).setOnClickListener(listener);
        return this;
    }

    public ToolbarBuilder setRightButtons(int layoutRes, ToolbarButton... buttons) {
        ViewGroup right = root.findViewById(R.id.m4399_navigation_right);
        // attachToRoot true adds the inflated items to the right container, so calling this twice
        // adds them twice.
        LayoutInflater.from(root.getContext()).inflate(layoutRes, right, true);
        for (ToolbarButton button : buttons) {
            root.findViewById(button.viewId).setOnClickListener(button.listener);
        }
        return this;
    }

    /**
     * The right items from layoutRes, and the back listener.
     */
    public ToolbarBuilder build(int layoutRes, View.OnClickListener backListener) {
        // No buttons are passed here, so the inflated right items get no listeners from this call.
        setRightButtons(layoutRes);
        return setOnBackListener(backListener);
    }

    public static class ToolbarButton {
        final int viewId;
        final View.OnClickListener listener;

        public ToolbarButton(int viewId, View.OnClickListener listener) {
            this.viewId = viewId;
            this.listener = listener;
        }
    }
}
