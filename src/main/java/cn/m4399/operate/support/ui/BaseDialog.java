/*
 * A dialog base class driven by a DialogConfig: the constructor applies the theme, the cancelable
 * flag and the owner activity, and onCreate sets up the window, sets the configured layout and
 * then calls a fixed series of empty hooks. The view helpers look views up by id in that layout,
 * so they only work once onCreate has set it. DialogConfig is a fluent holder with package-private
 * fields, which subclasses in this package read through config().
 */
package cn.m4399.operate.support.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.R;

/**
 * Dialog base: takes layout, width, theme, animation and cancelable flag from a DialogConfig,
 * sets the layout in onCreate and then runs the view hooks that subclasses override.
 */
public class BaseDialog extends Dialog {
    /**
     * Theme and cancelable are taken in the constructor, while layout, width and animation are
     * read only when onCreate runs, so changing those three on the config before the dialog is
     * created still takes effect.
     */
    private final DialogConfig config;

    public BaseDialog(@NonNull Context context, DialogConfig config) {
        // Theme 0 falls back to the library's base dialog style.
        super(context, config.theme != 0 ? config.theme : R.style.m4399_Theme_Dialog_Base);
        this.config = config;
        setCancelable(config.cancelable);
        // The owner activity is set only for an Activity context; for other contexts it stays
        // unset.
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
    }

    DialogConfig config() {
        return config;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is configured first and the hooks come last, in the order below, each once
        // per onCreate, so they can find views in the layout.
        initWindow();
        // Layout 0 sets no content; until a hook sets its own view, findViewById returns null and
        // the helpers below throw.
        if (config.layout != 0) {
            setContentView(config.layout);
        }
        // The hooks run after the subclass constructor, so they see its fields.
        setupViews();
        setupActions();
        initView();
        onSetupViews();
        bindContent();
        bindViews();
        bindButtons();
        initData();
    }

    /**
     * Overridable; a subclass that replaces it loses the configured width and animation unless it
     * calls setupDefaultWindow itself.
     */
    protected void initWindow() {
        setupDefaultWindow();
    }

    /**
     * Width from the config (pixels or MATCH_PARENT; 0 keeps the theme's) and its animation.
     */
    protected void setupDefaultWindow() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        // Any nonzero width is applied: 600 gives a 600-pixel window, and MATCH_PARENT is -1, so
        // it also passes this test.
        if (config.width != 0) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = config.width;
            window.setAttributes(params);
        }
        // A window animation style resource; 0 keeps the theme's animations.
        if (config.animation != 0) {
            window.setWindowAnimations(config.animation);
        }
    }

    /**
     * Empty hooks that onCreate calls in the order they are declared here; subclasses override
     * only those they need.
     */
    protected void setupViews() {
    }

    protected void setupActions() {
    }

    protected void initView() {
    }

    protected void onSetupViews() {
    }

    protected void bindContent() {
    }

    protected void bindViews() {
    }

    protected void bindButtons() {
    }

    protected void initData() {
    }

    /**
     * Throws when the id isn't in the layout (findViewById gives null) or when it names a view
     * that isn't a TextView.
     */
    public void setText(int viewId, CharSequence text) {
        ((TextView) findViewById(viewId)).setText(text);
    }

    public void setTextRes(int viewId, int stringRes) {
        ((TextView) findViewById(viewId)).setText(stringRes);
    }

    /**
     * Every click helper below forwards here; a missing id throws, as in setText.
     */
    public void setClick(int viewId, View.OnClickListener listener) {
        findViewById(viewId).setOnClickListener(listener);
    }

    public void setOnClick(int viewId, View.OnClickListener listener) {
        setClick(viewId, listener);
    }

    public void setClickListener(int viewId, View.OnClickListener listener) {
        setClick(viewId, listener);
    }

    public void bindClick(int viewId, View.OnClickListener listener) {
        setClick(viewId, listener);
    }

    public void addButton(int viewId, View.OnClickListener listener) {
        setClick(viewId, listener);
    }

    /**
     * false uses GONE, so the hidden view also gives up its space in the layout.
     */
    public void setVisible(int viewId, boolean visible) {
        findViewById(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setViewVisible(int viewId, boolean visible) {
        setVisible(viewId, visible);
    }

    /**
     * What a dialog shows: layout, window and the title, message and buttons that CommonDialog
     * binds. Setters come in the short and the set- forms the callers use. A null button label
     * hides that button.
     */
    public static class DialogConfig {
        /**
         * Zero, null or false means unset; BaseDialog itself reads only layout, width, theme,
         * animation and cancelable.
         */
        int layout;
        int width;
        int theme;
        int animation;
        /**
         * Cancelable unless set otherwise.
         */
        boolean cancelable = true;
        /**
         * Each text has a CharSequence field and a resource field set by different overloads, so
         * setting one doesn't clear the other.
         */
        CharSequence title;
        int titleRes;
        CharSequence message;
        int messageRes;
        CharSequence positiveText;
        int positiveRes;
        /**
         * One listener per button is shared by both text forms, so the last positive(...) call
         * decides the listener.
         */
        DialogInterface.OnClickListener positiveListener;
        CharSequence negativeText;
        int negativeRes;
        DialogInterface.OnClickListener negativeListener;
        String url;

        public DialogConfig layout(int layout) {
            this.layout = layout;
            return this;
        }

        public DialogConfig setLayout(int layout) {
            return layout(layout);
        }

        public DialogConfig setContentLayout(int layout) {
            return layout(layout);
        }

        public DialogConfig width(int width) {
            this.width = width;
            return this;
        }

        public DialogConfig setWidth(int width) {
            return width(width);
        }

        public DialogConfig theme(int theme) {
            this.theme = theme;
            return this;
        }

        public DialogConfig setTheme(int theme) {
            return theme(theme);
        }

        public DialogConfig animation(int animation) {
            this.animation = animation;
            return this;
        }

        public DialogConfig setAnimation(int animation) {
            return animation(animation);
        }

        public DialogConfig cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DialogConfig setCancelable(boolean cancelable) {
            return cancelable(cancelable);
        }

        public DialogConfig title(CharSequence title) {
            this.title = title;
            return this;
        }

        public DialogConfig title(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public DialogConfig setTitle(CharSequence title) {
            return title(title);
        }

        public DialogConfig setTitle(int titleRes) {
            return title(titleRes);
        }

        public DialogConfig message(CharSequence message) {
            this.message = message;
            return this;
        }

        public DialogConfig message(int messageRes) {
            this.messageRes = messageRes;
            return this;
        }

        public DialogConfig setMessage(CharSequence message) {
            return message(message);
        }

        public DialogConfig positive(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public DialogConfig positive(int textRes, DialogInterface.OnClickListener listener) {
            positiveRes = textRes;
            positiveListener = listener;
            return this;
        }

        public DialogConfig positiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return positive(text, listener);
        }

        public DialogConfig positiveButton(int textRes, DialogInterface.OnClickListener listener) {
            return positive(textRes, listener);
        }

        public DialogConfig setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return positive(text, listener);
        }

        public DialogConfig setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
            return positive(textRes, listener);
        }

        public DialogConfig setPositive(CharSequence text, DialogInterface.OnClickListener listener) {
            return positive(text, listener);
        }

        public DialogConfig setPositive(int textRes, DialogInterface.OnClickListener listener) {
            return positive(textRes, listener);
        }

        /**
         * The one button of a dialog: the positive one.
         */
        public DialogConfig setSingleButton(int textRes, DialogInterface.OnClickListener listener) {
            return positive(textRes, listener);
        }

        public DialogConfig negative(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public DialogConfig negative(int textRes, DialogInterface.OnClickListener listener) {
            negativeRes = textRes;
            negativeListener = listener;
            return this;
        }

        public DialogConfig setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return negative(text, listener);
        }

        public DialogConfig setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
            return negative(textRes, listener);
        }

        public DialogConfig setNegative(CharSequence text, DialogInterface.OnClickListener listener) {
            return negative(text, listener);
        }

        public DialogConfig setNegative(int textRes, DialogInterface.OnClickListener listener) {
            return negative(textRes, listener);
        }

        /**
         * The page a WebViewDialog loads in place of its url argument.
         */
        public DialogConfig setUrl(String url) {
            this.url = url;
            return this;
        }
    }
}
